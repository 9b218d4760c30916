package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore.Video;
import android.view.View;

import java.io.File;

import jp.quavirel.cameraaccess.RemoteController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Recording the camera's stream on the phone from the live view. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecordingTest {

	/**
	 * Builds a battery-changed broadcast whose scale is always 100, so the level reads as a
	 * percentage and plugged 0 means running on battery. For example, battery(4, 0) is 4%
	 * unplugged, which the first test expects to stop a recording.
	 */
	static Intent battery(int level, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	/**
	 * Gives the activity's own messageDialog text only while that dialog is showing, else an empty
	 * string. Await lambdas can then compare it with equals without a null check, and a dismissed
	 * dialog no longer matches.
	 */
	static String shownMessage(MainActivity main) {
		return main.messageDialog != null && main.messageDialog.isShowing() ? LiveViewTest.message(main.messageDialog) : "";
	}

	/**
	 * Runs before every test here; the 3000 ms that the player is told is the duration the first
	 * test expects in the inserted row.
	 */
	@Before
	public void mediaStore() {
		// Robolectric has no decoder: MediaStoreInsertThread's player is told the file's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
		// The app registers its file by path (_data), as the media store before scoped storage took it;
		// Robolectric's fake store refuses that, so the resolver records the row without a provider.
		ShadowContentResolver.registerProviderInternal("media", null);
	}

	@Test
	public void recordsTheStreamAndStopsOnEjectAndLowBattery() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3, "--mobile-rec", "1")) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			RemoteController rc = RemoteController.getInstance();
			// The button is pressed only once the controller reports itself initialized, which the
			// test waits up to 10 s for.
			assertTrue(LiveView.await(rc::isInitialized, 10000));
			View button = main.findViewById(R.id.rec_device_btn);
			button.performClick();
			assertTrue(rc.isRecording());
			File dir = new File(rc.getRecordingDirectory());
			// Polls until exactly one file exists and has grown to at least 3 * 16 * 188 bytes, so
			// stream data has really been written before recording is stopped.
			assertTrue(LiveView.await(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() >= 3 * 16 * 188, 10000));
			File file = dir.listFiles()[0];
			// The name must be eight digits, an underscore, six digits and the .mp4 extension.
			assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.mp4"));
			button.performClick();
			assertFalse(rc.isRecording());
			// The media-store insert happens some time after the stop, so the test polls the
			// shadow resolver's recorded inserts instead of checking at once.
			assertTrue(LiveView.await(() -> !shadowOf(main.getContentResolver()).getInsertStatements().isEmpty(), 5000));
			ContentValues row = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
			assertEquals(file.getPath(), row.getAsString(Video.VideoColumns.DATA));
			// The stored size must equal the file's final length on disk, so the row is written
			// only after the file is complete.
			assertEquals(file.length(), (long) row.getAsLong(Video.VideoColumns.SIZE));
			assertEquals(3000L, (long) row.getAsLong(Video.VideoColumns.DURATION));

			// The medium that holds the recording folder is ejected.
			button.performClick();
			assertTrue(rc.isRecording());
			// The eject names the external storage root as a file Uri, the medium the existing
			// comment says holds the recording folder.
			main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(Environment.getExternalStorageDirectory())));
			assertTrue(LiveView.await(() -> !rc.isRecording()
					&& main.getString(R.string.MSG_MOBLE_SAVE_ERR).equals(shownMessage(main)), 5000));
			// Dismissed so that the next check does not still see the save-error message.
			main.messageDialog.dismiss();

			// The battery runs low while unplugged.
			button.performClick();
			assertTrue(rc.isRecording());
			main.sendBroadcast(battery(4, 0));
			assertTrue(LiveView.await(() -> !rc.isRecording()
					&& main.getString(R.string.MSG_MOBLE_LITTLE_BATTERY).equals(shownMessage(main)), 5000));
			// A full, plugged-in reading is sent before closing, so 4% unplugged is not the last
			// battery state the app received.
			main.sendBroadcast(battery(100, BatteryManager.BATTERY_PLUGGED_AC));
			LiveView.close(controller);
		}
	}

	@Test
	public void ejectStopsOnlyForTheMediumHoldingTheFolder() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3, "--mobile-rec", "1")) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			RemoteController rc = RemoteController.getInstance();
			assertTrue(LiveView.await(rc::isInitialized, 10000));
			main.findViewById(R.id.rec_device_btn).performClick();
			Uri other = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getParentFile(), "usb"));
			main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, other));
			// The condition is always false, so this simply waits 500 ms to give the receiver time
			// to act on the eject of the other medium.
			LiveView.await(() -> false, 500);
			assertTrue(rc.isRecording());
			// A medium that is not the recording one is unmounted with no effect asserted; only
			// the eject that follows must stop recording.
			main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, other));
			// The same medium, named with a closing separator.
			main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse(Uri.fromFile(Environment.getExternalStorageDirectory()) + "/")));
			assertTrue(LiveView.await(() -> !rc.isRecording()
					&& main.getString(R.string.MSG_MOBLE_SAVE_ERR).equals(shownMessage(main)), 5000));
			LiveView.close(controller);
		}
	}

	@Test
	public void tooLittleSpaceRefusesOrStopsTheRecording() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3, "--mobile-rec", "1")) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			RemoteController rc = RemoteController.getInstance();
			assertTrue(LiveView.await(rc::isInitialized, 10000));
			String dir = rc.getRecordingDirectory();
			// Converts 100 MB into ShadowStatFs blocks; for example, with 4096-byte blocks this is
			// 25600.
			int blocksOf100MB = 100 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
			// 200000 blocks in total with one block less than 100 MB free and available, so
			// pressing record must be refused with the capacity message.
			ShadowStatFs.registerStats(dir, 200000, blocksOf100MB - 1, blocksOf100MB - 1);
			main.findViewById(R.id.rec_device_btn).performClick();
			assertFalse(rc.isRecording());
			assertEquals(main.getString(R.string.MSG_MOBLE_CAPA_ERR), shownMessage(main));
			main.messageDialog.dismiss();
			// Exactly 100 MB free lets recording start, so the limit is strict: refused only below
			// 100 MB.
			ShadowStatFs.registerStats(dir, 200000, blocksOf100MB, blocksOf100MB);
			main.findViewById(R.id.rec_device_btn).performClick();
			assertTrue(rc.isRecording());
			// The space runs short while recording: the next second's report stops it.
			ShadowStatFs.registerStats(dir, 200000, blocksOf100MB - 1, blocksOf100MB - 1);
			assertTrue(LiveView.await(() -> !rc.isRecording()
					&& main.getString(R.string.MSG_MOBLE_CAPA_ERR).equals(shownMessage(main)), 5000));
			LiveView.close(controller);
		}
	}
}
