/*
 * Each test starts a CameraStandIn, reaches the live view through LiveView.watch, and waits for
 * state with LiveView.await, which runs the main looper while polling. The tests check four
 * things. Changes made directly on the camera must reach the rec state, zoom bar and crop text. A
 * lost camera must give a single disconnect dialog. Playback on cellular must stop once enough
 * time is counted as played. The thumbnail-player preference must switch which view is shown. Each
 * test ends with LiveView.close.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URL;

import jp.quavirel.cameraaccess.RemoteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Watching a camera live; its polled state reaches the live view and follows its changes. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	@Test
	public void cameraStateReachesTheLiveView() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 27, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			// Remote control must be up before the camera is changed, or the change could come
			// before polling starts.
			assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
			assertTrue(LiveView.await(() -> "off".equals(main.currentRecState), 5000));
			SeekBar zoom = (SeekBar) main.findViewById(R.id.seekBar1);
			TextView crop = (TextView) main.findViewById(R.id.crop_btn);
			// changes made on the camera itself, not through the app, reach the live view
			for (String change : new String[] { "/rec?cmd=ps2", "/drivelens?zoom=tele3", "/crop?set=middle" }) {
				// Sent straight to the camera's HTTP port, so only the app's polling can carry
				// these changes to the screen; the response body is discarded.
				new URL(camera.base() + change).openStream().close();
			}
			// tele3 from the starting zoom gives progress 15, 5 per step, the same scale as tele1
			// giving 5.
			assertTrue(LiveView.await(() -> "rec".equals(main.currentRecState) && zoom.getProgress() == 15
					&& main.getString(R.string.STR_CROP_MIDDLE).contentEquals(crop.getText()), 5000));
			LiveView.close(controller);
		}
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void lostCameraShowsDisconnectOnceAndExits() throws Exception {
		// Not in try-with-resources because the camera is closed partway through.
		CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3);
		ActivityController<MainActivity> controller = LiveView.watch(camera);
		MainActivity main = controller.get();
		assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
		// Killing the process makes the camera stop answering.
		camera.close();
		assertTrue(LiveView.await(() -> main.streamErrorDialog != null, 15000));
		AlertDialog error = main.streamErrorDialog;
		assertEquals(main.getString(R.string.MSG_DISCONNECT), message(error));
		// No other dialog was shown after the disconnect dialog.
		assertSame(error, ShadowAlertDialog.getLatestDialog());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Either the activity finishes or it marks a reload as pending.
		assertTrue(LiveView.await(() -> main.isFinishing() || main.pendingReload, 5000));
		assertFalse(RemoteController.getInstance().isInitialized());
		// Still the same dialog after the button press, so the disconnect is shown only once.
		assertSame(error, ShadowAlertDialog.getLatestDialog());
		LiveView.close(controller);
	}

	@Test
	public void playLimitOnCellularStopsPlayback() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Set before watch, so the app sees a connected mobile network from the start.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			assertTrue(LiveView.await(() -> main.startingTime > 0, 10000));
			// Moves the start 10 minutes earlier, so that the elapsed time passes the limit at the
			// next check without waiting.
			main.startingTime -= 10 * 60 * 1000;
			assertTrue(LiveView.await(() -> main.messageDialog != null, 5000));
			assertEquals(main.getString(R.string.MSG_PLAY_LIMIT_CELLULAR), message(main.messageDialog));
			assertFalse(main.playing);
			LiveView.close(controller);
		}
	}

	@Test
	public void thumbnailPlayerSettingWatchesThroughTheThumbnailPlayer() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			// commit() writes synchronously, so MainActivity reads the preference when it starts.
			android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
					.edit().putBoolean("LC_PREFERENCE_IS_THUMBNAILPLAYER", true).commit();
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			// thumbnailView and streamView are static fields on MainActivity.
			assertEquals(1, main.thumbnailMode);
			assertEquals(android.view.View.VISIBLE, MainActivity.thumbnailView.getVisibility());
			assertEquals(android.view.View.GONE, MainActivity.streamView.getVisibility());
			// The rec state still arrives in thumbnail mode.
			assertTrue(LiveView.await(() -> "off".equals(main.currentRecState), 10000));
			LiveView.close(controller);
		}
	}
}
