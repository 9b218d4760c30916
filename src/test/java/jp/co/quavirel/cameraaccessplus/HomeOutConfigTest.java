/*
 * Tests HomeOutConfig's pairing, where the phone on home Wi-Fi asks a CameraStandIn for its camera
 * ID. The first test reaches the screen from MainActivity through the mode choice and starts the
 * search. It recreates the screen mid-search to check that the new screen follows the running
 * search. It then checks that the ID is stored in the default preferences, shown on a reopened
 * screen, and offered on the outside-home login screen. The second test covers three failures, no
 * Wi-Fi, no camera, and a refused answer, each leaving a retry button and nothing stored. The
 * helpers read views and send the back key.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Fetching the camera ID at home for watching from outside (HomeOutConfig, CameraIdFetchThread). */
@RunWith(RobolectricTestRunner.class)
public class HomeOutConfigTest {

	/**
	 * Sleeps 100 ms and runs due main-looper tasks up to 150 times, about 15 s, then asserts
	 * itself instead of returning a result.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static boolean backKey(Activity screen) {
		// Only a key-down is sent; isFinishing then tells whether the screen accepted back.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return screen.isFinishing();
	}

	@Test
	public void setUpFromTheStartFetchesAndKeepsTheCameraId() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SelectingWatchingModeActivity choice = StartTest.openModeChoice(main);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		choice.findViewById(R.id.top_home_out_config_btn).performClick();
		// The intent is kept so that the same screen can be built again twice below.
		Intent started = shadowOf(choice).getNextStartedActivityForResult().intent;
		ActivityController<HomeOutConfig> first = Robolectric.buildActivity(HomeOutConfig.class, started).setup();
		HomeOutConfig config = first.get();
		assertEquals(main.getString(R.string.MSG_OUT_SETTING_GUIDE), text(config, R.id.pairing_sammary));

		CameraStandIn.joinWifi(config);
		// --camid sets the ID the camera reports, which the screen and preferences must end up
		// with.
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 4, "--camid", "123456789012")) {
			config.findViewById(R.id.pairing_btn).performClick();
			assertTrue(shown(config, R.id.pairing_progress));
			assertFalse(shown(config, R.id.pairing_btn));
			assertEquals(main.getString(R.string.MSG_OUT_SETTING_PORG), text(config, R.id.pairing_sammary));
			assertFalse("Back is ignored while pairing", backKey(config));

			// The screen is left and opened again while the search runs: the new one follows the same search.
			first.pause().stop().destroy();
			// Built from the same intent while the search is still running.
			HomeOutConfig again = Robolectric.buildActivity(HomeOutConfig.class, started).setup().get();
			assertTrue(shown(again, R.id.pairing_progress));
			waitFor(() -> shown(again, R.id.pairing_id));
			assertEquals("123456789012", text(again, R.id.pairing_id));
			assertEquals(main.getString(R.string.MSG_OUT_SETTING_END), text(again, R.id.pairing_sammary));
			assertEquals(main.getString(R.string.STR_END), text(again, R.id.pairing_btn));
			assertFalse(shown(again, R.id.pairing_progress));
			// The ID is stored under LC_PREFERENCE_CAMERA_ID in the default preferences.
			assertEquals("123456789012",
					PreferenceManager.getDefaultSharedPreferences(main).getString("LC_PREFERENCE_CAMERA_ID", null));
		}

		// The camera process is already closed, so the ID shown here has to come from what was
		// stored.
		HomeOutConfig reopened = Robolectric.buildActivity(HomeOutConfig.class, started).setup().get();
		assertEquals("123456789012", text(reopened, R.id.pairing_id));
		assertEquals(main.getString(R.string.MSG_OUT_SETTING_END), text(reopened, R.id.pairing_sammary));
		assertTrue("Back closes once pairing is over", backKey(reopened));
		// The result is handed back to the mode choice, after which no stream restart is pending.
		shadowOf(choice).receiveResult(started, shadowOf(reopened).getResultCode(), shadowOf(reopened).getResultIntent());
		assertFalse(MainActivity.streamingRestart);

		// The outside-home login screen offers the fetched ID.
		choice.findViewById(R.id.top_home_out_btn).performClick();
		StartTest.returnResult(main, choice);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// The login screen's ID field is filled with the stored ID.
		InputIDActivity input = Robolectric.buildActivity(InputIDActivity.class, login.intent).setup().get();
		assertEquals("123456789012", text(input, R.id.camera_id_txt));
	}

	@Test
	public void failuresShowTheirMessageAndOfferARetry() throws Exception {
		StartTest.agreed();
		HomeOutConfig config = Robolectric.buildActivity(HomeOutConfig.class).setup().get();
		View start = config.findViewById(R.id.pairing_btn);
		String retry = config.getString(R.string.STR_START);

		// Not on Wi-Fi: there is no local address to search from.
		start.performClick();
		assertEquals(config.getString(R.string.MSG_OUT_SETTING_ERR_NOT_FOUND), text(config, R.id.pairing_sammary));

		// On Wi-Fi, but no camera answers.
		CameraStandIn.joinWifi(config);
		start.performClick();
		assertTrue(shown(config, R.id.pairing_progress));
		// The start button shows again once the search has ended.
		waitFor(() -> shown(config, R.id.pairing_btn));
		assertEquals(config.getString(R.string.MSG_OUT_SETTING_ERR_NOT_FOUND), text(config, R.id.pairing_sammary));
		assertEquals(retry, text(config, R.id.pairing_btn));
		assertFalse(shown(config, R.id.pairing_id));

		// A camera whose camid answer is not ok.
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 4, "--camid-res", "ng")) {
			start.performClick();
			assertTrue(shown(config, R.id.pairing_progress));
			waitFor(() -> shown(config, R.id.pairing_btn));
		}
		// The fail message stays after the camera process is closed.
		assertEquals(config.getString(R.string.MSG_OUT_SETTING_ERR_FAIL), text(config, R.id.pairing_sammary));
		assertEquals(retry, text(config, R.id.pairing_btn));
		assertFalse(shown(config, R.id.pairing_id));
		// A failed fetch stores nothing.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(config).getString("LC_PREFERENCE_CAMERA_ID", null));
		assertTrue("Back closes after a failure", backKey(config));
	}
}
