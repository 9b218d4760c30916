/*
 * Tests DeviceListActivity in two ways: real discovery of CameraStandIn processes over the
 * network, and messages posted straight to its handler. pass sleeps real time in 100 ms slices and
 * advances the main looper's clock by the same amount. Timers posted on the main looper therefore
 * keep pace with answers from the camera processes. waitFor repeats pass until a condition holds.
 * The first test goes from MainActivity through the mode choice to the list. It checks the empty
 * state, rows, refresh, expiry, and the extras handed back to MainActivity. The second test checks
 * expiry with handcrafted reports.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quavirel.libupnp.DeviceStreamInfo;

/** Find the cameras at home and pick one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/** Lets real time pass, moving the main looper's clock along with it. */
	static void pass(long millis) throws InterruptedException {
		// Rounds up to whole slices: 1500 gives 15 slices, 150 gives 2, and 0 gives none.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets time pass until the condition holds, at most 15 s. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 150 rounds of pass(100), about 15 s; the condition is tested before each round,
		// so one that already holds costs no time.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			pass(100);
		}
		// Returns the result instead of asserting, so callers wrap it in assertTrue.
		return condition.getAsBoolean();
	}

	static Set<String> rowNames(DeviceListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.devicelist);
		Set<String> names = new HashSet<>();
		// Each row is built through the adapter with no convertView and read as a TextView; as a
		// Set this ignores order and collapses duplicates, so row counts are checked through
		// deviceList separately.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			names.add(((TextView) view.getAdapter().getView(i, null, view)).getText().toString());
		}
		return names;
	}

	static boolean iconsLoaded(DeviceListActivity list) {
		for (Object o : list.deviceList) {
			// A null icon counts as not yet loaded; an empty list counts as loaded.
			if (((DeviceStreamInfo) o).icon == null) {
				return false;
			}
		}
		return true;
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void findTwoCamerasAndPickOne() throws Exception {
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		SelectingWatchingModeActivity choice = StartTest.openModeChoice(main);
		// The agreement dialog is accepted before home is chosen, as on first start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		choice.findViewById(R.id.top_home_btn).performClick();
		// Hands the choice's result to main, which must then start DeviceListActivity for result,
		// as the next assertion checks.
		StartTest.returnResult(main, choice);
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), next.intent.getComponent().getClassName());

		// Wi-Fi has to be joined before the list is set up, so that its search can find a local
		// address.
		CameraStandIn.joinWifi(main);
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, next.intent).setup();
		DeviceListActivity list = controller.get();
		try {
			// No camera answers: the list stays empty with its message.
			pass(1500);
			assertEquals(0, list.deviceList.size());
			assertEquals(View.VISIBLE, visibility(list, R.id.msg_no_camcorder));

			// Both processes are started with --max-age 3, which the 4000 ms pass below outlasts;
			// Garden also gets --mobile-rec 0, read back later as MOBILEREC_PERMISSION.
			try (CameraStandIn living = new CameraStandIn(0, "Living room", 17, 3, "--max-age", "3");
					CameraStandIn garden = new CameraStandIn(1, "Garden", 27, 3, "--max-age", "3", "--mobile-rec", "0")) {
				// Both rows must appear and both icons must load, up to about 15 s.
				assertTrue(waitFor(() -> list.deviceList.size() == 2 && iconsLoaded(list)));
				assertEquals(Set.of("Living room", "Garden"), rowNames(list));
				assertEquals(View.INVISIBLE, visibility(list, R.id.msg_no_camcorder));
				assertEquals(View.VISIBLE, visibility(list, R.id.list_footer));
				// Their answers keep coming: past their cache time each still has one row.
				pass(4000);
				assertEquals(Set.of("Living room", "Garden"), rowNames(list));
				assertEquals(2, list.deviceList.size());

				// The update menu empties the list at once; the search then fills it again.
				shadowOf(list).clickMenuItem(R.id.MENU_UPDATE);
				assertEquals(0, list.deviceList.size());
				assertEquals(View.VISIBLE, visibility(list, R.id.msg_no_camcorder));
				assertTrue(waitFor(() -> list.deviceList.size() == 2));

				// A camera that stops answering is dropped after its cache time.
				living.close();
				// Living room stops answering, and its 3 s cache time runs out well inside
				// waitFor's 15 s.
				assertTrue(waitFor(() -> list.deviceList.size() == 1));
				assertEquals(Set.of("Garden"), rowNames(list));
				assertEquals(View.INVISIBLE, visibility(list, R.id.msg_no_camcorder));

				// Row 0 is Garden, the only row left.
				shadowOf((ListView) list.findViewById(R.id.devicelist)).performItemClick(0);
				assertTrue(list.isFinishing());
				Intent picked = shadowOf(list).getResultIntent();
				assertEquals("Garden", picked.getStringExtra("FRIENDLY_NAME"));
				assertEquals(garden.base() + "/live/playlist.m3u8", picked.getStringExtra("PLAYLIST_URL"));
				assertEquals(garden.base(), picked.getStringExtra("WEBAPI_URL"));
				assertEquals(27, picked.getIntExtra("CAMERA_MODEL", -1));
				assertEquals(0, picked.getIntExtra("MOBILEREC_PERMISSION", -1));
				// The list is destroyed before its result reaches main.
				controller.pause().stop().destroy();

				// Main takes the picked camera's playlist URL and model from the returned extras.
				StartTest.returnResult(main, list);
				assertEquals(garden.base() + "/live/playlist.m3u8", main.playlistUrl);
				assertEquals(27, main.cameraModel);
				LiveView.close(mainController);
			}
		} finally {
			// Destroys the list only if the body did not get that far.
			if (!list.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/**
	 * Builds a handler message whose DeviceStreamInfo uses the udn as both id and name, with the
	 * given answer time and cache time in ms.
	 */
	static Message report(int what, String udn, long receivedTime, long cacheControl) {
		DeviceStreamInfo dev = new DeviceStreamInfo();
		dev.deviceId = udn;
		dev.deviceName = udn;
		dev.receivedTime = receivedTime;
		dev.cacheControl = cacheControl;
		Message msg = new Message();
		msg.what = what;
		msg.obj = dev;
		return msg;
	}

	/** A refresh takes the new cache time; an entry expires once that has passed since its last answer. */
	@Test
	public void refreshedCacheTimeDecidesExpiry() {
		StartTest.agreed();
		// Without Wi-Fi no search starts, so only these messages reach the list.
		ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		DeviceListActivity list = controller.get();
		// Answer times are offsets from this moment.
		long now = System.currentTimeMillis();
		// uuid:a answered 5 s ago with a 1 s cache time, then a second report for uuid:a gives 60
		// s; uuid:b answered 70 s ago with 60 s.
		list.handler.sendMessage(report(1, "uuid:a", now - 5000, 1000));
		list.handler.sendMessage(report(2, "uuid:a", now - 5000, 60000));
		list.handler.sendMessage(report(1, "uuid:b", now - 70000, 60000));
		list.handler.obtainMessage(3, "uuid:a").sendToTarget();
		list.handler.obtainMessage(3, "uuid:b").sendToTarget();
		// Runs every queued message in order; a is kept because 5 s is under its new 60 s, and b
		// is dropped because 70 s is over 60 s.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.deviceList.size());
		assertEquals("uuid:a", ((DeviceStreamInfo) list.deviceList.get(0)).deviceId);
		assertEquals(View.INVISIBLE, visibility(list, R.id.msg_no_camcorder));

		// Now a's last answer is 70 s old against 60 s, so the next check drops it and the list is
		// empty.
		list.handler.sendMessage(report(2, "uuid:a", now - 70000, 60000));
		list.handler.obtainMessage(3, "uuid:a").sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.deviceList.size());
		assertEquals(View.VISIBLE, visibility(list, R.id.msg_no_camcorder));
		// With no rows the footer is hidden as well as the message being shown.
		assertEquals(View.INVISIBLE, visibility(list, R.id.list_footer));
		controller.pause().stop().destroy();
	}
}
