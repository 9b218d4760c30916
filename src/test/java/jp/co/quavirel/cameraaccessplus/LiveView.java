package jp.co.quavirel.cameraaccessplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;
import jp.quavirel.cameraaccess.RemoteController;
import jp.quavirel.libupnp.DeviceStreamInfo;
import jp.quavirel.libupnp.LibUpnpWapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Brings MainActivity from its start to watching a camera stand-in picked from the device list. */
final class LiveView {

	/** Waits, running the main looper, until the condition holds (at most timeoutMs). */
	static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** The extras DeviceClickListener hands back for this camera, read from its own description. */
	static Intent pickedCamera(CameraStandIn camera) {
		DeviceStreamInfo dev = LibUpnpWapper.getStreamInfo(camera.base() + "/dev/device.xml");
		Intent intent = new Intent();
		intent.putExtra("FRIENDLY_NAME", dev.deviceName);
		intent.putExtra("PLAYLIST_URL", dev.playlistUrl);
		intent.putExtra("WEBAPI_URL", dev.webApiUrl);
		intent.putExtra("CAMERA_MODEL", dev.deviceType);
		intent.putExtra("WATCHING_MODE", 2);
		intent.putExtra("MOBILEREC_PERMISSION", dev.appVer2);
		return intent;
	}

	/** MainActivity's start, the agreement, "home", then the camera picked from the list. */
	static ActivityController<MainActivity> watch(CameraStandIn camera) throws Exception {
		// The app's static state lives as long as its process: each test starts a fresh one.
		MainActivity.clearCachedState();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		File files = main.getExternalFilesDir(null);
		ShadowStatFs.registerStats(files, 1000, 1000, 1000);
		ShadowStatFs.registerStats(new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name)),
				100000, 100000, 100000);
		ShadowStatFs.registerStats(new File(main.getCacheDir(), "tmp"), 100000, 100000, 100000);
		pick(main, camera);
		return controller;
	}

	/** The watching-mode choice MainActivity opened (agreed to if asked), "home", then the camera picked from the list. */
	static void pick(MainActivity main, CameraStandIn camera) {
		SelectingWatchingModeActivity choice = StartTest.openModeChoice(main);
		AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (agreement != null && agreement.isShowing()) {
			agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		choice.findViewById(R.id.top_home_btn).performClick();
		StartTest.returnResult(main, choice);
		Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, pickedCamera(camera));
	}

	/** Leaves the live view and waits for the stream to stop. */
	static void close(ActivityController<MainActivity> controller) throws Exception {
		controller.pause().stop().destroy();
		await(() -> !RemoteController.getInstance().isInitialized() && !LiveStreamingRemoteControl.isInitialized(), 5000);
		// The next test's app starts afresh, not back from the background.
		MainActivity.clearCachedState();
		StateHolder.getInstance().setMode(1);
	}
}
