package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import jp.quavirel.cameraaccess.RemoteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The warnings while watching show when their condition is met, and not otherwise. */
@RunWith(RobolectricTestRunner.class)
public class WarningsTest {

	private static void pressOk(AlertDialog dialog) {
		// Idles the main looper after the click so the work the button's handler posts has run
		// before the test checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void leavingTheAppLocksWatchingAndComingBackReconnects() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
			// Opening the settings is not leaving the app: watching goes on, no lock afterwards.
			shadowOf(main).clickMenuItem(R.id.MENU_SETTINGS);
			Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
			// Stopping while the settings screen is open must keep the controller initialized.
			controller.pause().stop();
			assertTrue(RemoteController.getInstance().isInitialized());
			shadowOf(main).receiveResult(settings, -1, null);
			controller.restart().start().resume();
			// Returning from the settings shows no lock dialog.
			assertNull(main.resumeDialog);
			controller.pause().stop();
			// A stop with no screen opened counts as leaving the app; the controller must be torn
			// down within 5 s.
			assertTrue(LiveView.await(() -> !RemoteController.getInstance().isInitialized(), 5000));
			controller.restart().start().resume();
			AlertDialog lock = main.resumeDialog;
			assertEquals(main.getString(R.string.MSG_BACKGROUND_ROCK), LiveViewTest.message(lock));
			// OK on the lock dialog leads to the camera list, so watching starts again from there.
			pressOk(lock);
			Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
			LiveView.close(controller);
		}
	}

	@Test
	public void wifiLeavingTheCameraNetworkIsReported() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			CameraStandIn.joinWifi(org.robolectric.RuntimeEnvironment.getApplication());
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
			Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			main.sendBroadcast(changed);
			ShadowLooper.idleMainLooper();
			assertNull(main.streamErrorDialog);
			WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The SSID is set with surrounding quotes, in the form WifiManager reports it; the
			// same broadcast must now show the disconnect error.
			shadowOf(wifi.getConnectionInfo()).setSSID("\"OtherNet\"");
			main.sendBroadcast(changed);
			assertTrue(LiveView.await(() -> main.streamErrorDialog != null, 3000));
			assertEquals(main.getString(R.string.MSG_DISCONNECT), LiveViewTest.message(main.streamErrorDialog));
			LiveView.close(controller);
		}
	}

	@Test
	public void backAsksBeforeLeavingTheLiveView() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(main.getString(R.string.MSG_EXIT_CONFIRM), LiveViewTest.message(confirm));
			// The negative button cancels leaving, and the stream must still be playing.
			confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(main.playing);
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			pressOk((AlertDialog) ShadowAlertDialog.getLatestDialog());
			// After OK the test waits for pendingReload, then checks that playback has stopped and
			// the controller is torn down.
			assertTrue(LiveView.await(() -> main.pendingReload, 5000));
			assertFalse(main.playing);
			assertFalse(RemoteController.getInstance().isInitialized());
			// A full round through stop and restart must then ask for the watching-mode choice
			// again.
			controller.pause().stop().restart().start().resume();
			assertEquals(SelectingWatchingModeActivity.class.getName(),
					shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
			LiveView.close(controller);
		}
	}
}
