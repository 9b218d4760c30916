/*
 * Drives the settings screen reached from the live view's menu. Each helper opens the next screen
 * by taking the intent the previous activity started, building it with Robolectric, and pausing
 * the activity left behind. frame() advances the main looper by 100 ms so dialogs reach their
 * window and posted work runs. The tests check that choices land in default shared preferences and
 * reach MainActivity through the activity result. They also check that a sound choice's dialog
 * starts at the shown value, and that battery, camera-recording, space and disconnection messages
 * appear on the settings screen. Each test resumes the live view before closing it.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.quavirel.cameraaccess.RemoteController;

/** The settings screen, opened from the live view's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Lets a shown dialog reach its window (one frame), and runs what was posted. */
	static void frame() {
		// idleFor moves the looper's clock on by 100 ms and runs every message due in that span,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The text of the message dialog the screen shows last, or null when it shows none. */
	static String shownMessage(Activity screen) {
		// Dialogs are walked in the order they were shown, and the last one still showing wins, so
		// an older message hidden beneath a newer one is not reported.
		String shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs whose context wraps this screen count, so a dialog shown by the live
			// view behind it is ignored.
			if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
				shown = shadowOf((AlertDialog) dialog).getMessage().toString();
			}
		}
		return shown;
	}

	/** The live view of the camera stand-in (from the app's start), and the settings screen its menu opens. */
	static ActivityController<PreferenceActivity> openSettings(ActivityController<MainActivity> live) throws Exception {
		MainActivity main = live.get();
		// The settings menu item is clicked only after the controller is initialized, which is
		// waited for up to 10 s.
		assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
		shadowOf(main).clickMenuItem(R.id.MENU_SETTINGS);
		// The live view is paused as it would be when the settings screen covers it; every test
		// later resumes it before closing.
		live.pause();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// The settings screen must be started for a result with request code 102, the result the
		// first test hands back to MainActivity.
		assertEquals(102, open.requestCode);
		return Robolectric.buildActivity(PreferenceActivity.class, open.intent).setup();
	}

	/** The sound screen the settings screen's sound entry opens. */
	static ActivityController<PreferenceActivity> openSoundSettings(ActivityController<PreferenceActivity> settings) {
		ListView list = settings.get().getListView();
		// populateItems creates the list's row views so a row can be found by its text.
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText("Sound operation");
		Intent sound = shadowOf(settings.get()).getNextStartedActivity();
		// The sound screen is the same PreferenceActivity class, told apart only by this data
		// string on its intent.
		assertEquals("preference://soundpreference", sound.getDataString());
		settings.pause();
		return Robolectric.buildActivity(PreferenceActivity.class, sound).setup();
	}

	/** Opens a sound choice's dialog from its row; returns the dialog's rows as the adapter makes them. */
	static ListView openChoice(PreferenceActivity sound, int row) {
		ListView list = sound.getListView();
		shadowOf(list).populateItems();
		// Clicks the row's own child view, with position and id both equal to the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		frame();
		// Rows of the choice dialog exist only after the dialog has had one frame and its list is
		// populated.
		shadowOf(choice.getListView()).populateItems();
		return choice.getListView();
	}

	static String rowText(PreferenceActivity sound, String key) {
		// The row view is built fresh from the preference, so the text read is what the preference
		// would show now.
		View row = sound.findPreference(key).getView(null, sound.getListView());
		return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void settingsFromTheLiveViewAreKeptAndUsed() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> live = LiveView.watch(camera);
			MainActivity main = live.get();
			ActivityController<PreferenceActivity> settings = openSettings(live);
			ListView list = settings.get().getListView();
			ToggleButtonPreference thumbnail = (ToggleButtonPreference) settings.get().findPreference("LC_PREFERENCE_IS_THUMBNAILPLAYER");
			assertFalse(thumbnail.isChecked());
			// Clicking the toggle inside the row's view changes the preference; the thumbnail
			// setting starts unchecked and must end checked.
			thumbnail.getView(null, list).findViewById(R.id.toggleButton).performClick();
			ToggleButtonPreference pan = (ToggleButtonPreference) settings.get().findPreference("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP");
			// Clicked once; the stored value must afterwards be false.
			pan.getView(null, list).findViewById(R.id.toggleButton).performClick();
			shadowOf(list).populateItems();
			shadowOf(list).clickFirstItemContainingText("Buffering time");
			AlertDialog buffering = ShadowAlertDialog.getLatestAlertDialog();
			frame();
			assertEquals("[5 s, 3 s, 1.5 s, 1 s, 0.5 s]", java.util.Arrays.toString(shadowOf(buffering).getItems()));
			// Picks the fifth entry, "0.5 s", which must be stored as the string "0.5".
			shadowOf(buffering).clickOnItem(4);
			frame();

			ActivityController<PreferenceActivity> sound = openSoundSettings(settings);
			ListView choice = openChoice(sound.get(), 0);
			// The choice dialog for sound row 0 has four rows; the second one must carry an icon.
			assertEquals(4, choice.getChildCount());
			assertNotNull(((ImageView) choice.getChildAt(1).findViewById(R.id.item_icon)).getDrawable());
			choice.getChildAt(1).performClick();
			frame();
			// Choosing the second entry in row 0's dialog is stored under the OPERATION_2 key and
			// shown as the photo operation.
			assertEquals(main.getString(R.string.STR_SOUND_OPERATION_PHOTO), rowText(sound.get(), "LC_PREFERENCE_SOUND_OPERATION_2"));
			sound.get().onBackPressed();
			sound.pause().stop().destroy();
			// Resuming the settings screen after the sound screen is destroyed must keep the
			// thumbnail toggle's checked state.
			settings.resume();
			assertTrue(thumbnail.isChecked());
			settings.get().onBackPressed();
			settings.pause().stop().destroy();

			// The live view takes the result: the sound operations apply now, the player settings to the next stream.
			shadowOf(main).receiveResult(settings.get().getIntent(), shadowOf(settings.get()).getResultCode(), null);
			live.resume();
			SharedPreferences kept = PreferenceManager.getDefaultSharedPreferences(main);
			assertTrue(kept.getBoolean("LC_PREFERENCE_IS_THUMBNAILPLAYER", false));
			assertFalse(kept.getBoolean("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP", true));
			assertEquals("0.5", kept.getString("LC_PREFERENCE_BUFFERING_SIZESETTING", null));
			// Row 2 takes the chosen value 1; row 3 keeps 2, the value the next test finds checked
			// when nothing is stored.
			assertEquals(1, main.soundOperation2);
			assertEquals(2, main.soundOperation3);
			// Taking the result must leave the stream playing.
			assertTrue(main.playing);
			LiveView.close(live);
		}
	}

	@Test
	public void soundChoicesStartAtTheShownOneAndKeepTheirOwnKey() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> live = LiveView.watch(camera);
			ActivityController<PreferenceActivity> soundScreen = openSoundSettings(openSettings(live));
			PreferenceActivity sound = soundScreen.get();
			assertEquals(sound.getString(R.string.STR_SOUND_OPERATION_REC_DEVICE), rowText(sound, "LC_PREFERENCE_SOUND_OPERATION_3"));
			ListView choice = openChoice(sound, 1);
			// With nothing stored for row 3, the third radio button is checked, matching the shown
			// recording text.
			assertTrue(((RadioButton) choice.getChildAt(2).findViewById(R.id.item_radio)).isChecked());
			choice.getChildAt(3).performClick();
			frame();
			SharedPreferences kept = PreferenceManager.getDefaultSharedPreferences(sound);
			// Choosing the fourth entry stores 3 under row 3's key only; row 2's key stays absent,
			// so the default -1 comes back.
			assertEquals(3, kept.getInt("LC_PREFERENCE_SOUND_OPERATION_3", -1));
			assertEquals(-1, kept.getInt("LC_PREFERENCE_SOUND_OPERATION_2", -1));
			assertEquals(sound.getString(R.string.STR_SOUND_OPERATION_CROP), rowText(sound, "LC_PREFERENCE_SOUND_OPERATION_3"));
			sound.onBackPressed();
			soundScreen.pause();
			live.resume();
			LiveView.close(live);
		}
	}

	@Test
	public void lowPhoneBatteryUnpluggedWarnsOnTheSettingsScreen() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> live = LiveView.watch(camera);
			ActivityController<PreferenceActivity> screen = openSettings(live);
			PreferenceActivity settings = screen.get();
			// Each triple is level, scale and plugged. 5/100 unplugged (5%) and 4/100 on AC give
			// no warning, while 9/200 unplugged (4.5%) must warn, so the level is read against its
			// scale.
			int[][] batteries = { { 5, 100, 0 }, { 4, 100, BatteryManager.BATTERY_PLUGGED_AC }, { 9, 200, 0 } };
			for (int[] battery : batteries) {
				settings.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery[0])
						.putExtra(BatteryManager.EXTRA_SCALE, battery[1]).putExtra(BatteryManager.EXTRA_PLUGGED, battery[2]));
				frame();
				// Only the last entry must show the low-battery message; the earlier ones must
				// show no dialog at all.
				assertEquals(battery == batteries[2] ? settings.getString(R.string.MSG_MOBLE_LITTLE_BATTERY) : null, shownMessage(settings));
			}
			// Leaves a full, plugged-in reading so that the low reading is not the last one
			// received.
			settings.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
					.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
			frame();
			settings.onBackPressed();
			screen.pause();
			live.resume();
			LiveView.close(live);
		}
	}

	@Test
	public void cameraAndRecordingMessagesOnTheSettingsScreen() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3, "--mobile-rec", "1")) {
			ActivityController<MainActivity> live = LiveView.watch(camera);
			RemoteController rc = RemoteController.getInstance();
			assertTrue(LiveView.await(rc::isInitialized, 10000));
			// Phone recording is started on the live view first, so the settings screen later
			// receives that recording's space report.
			live.get().findViewById(R.id.rec_device_btn).performClick();
			assertTrue(rc.isRecording());
			ActivityController<PreferenceActivity> screen = openSettings(live);
			PreferenceActivity settings = screen.get();
			// The camera's own recording starts and stops on the camera: only rec -> off tells it.
			URL press = new URL(camera.base() + "/rec?cmd=ps2");
			press.openStream().close();
			// The camera state is polled through the settings screen's camRecState field.
			assertTrue(LiveView.await(() -> "rec".equals(settings.camRecState), 5000));
			assertNull(shownMessage(settings));
			press.openStream().close();
			assertTrue(LiveView.await(() -> settings.getString(R.string.MSG_REC_STOP).equals(shownMessage(settings)), 5000));
			// Less than 100 MB left where the phone records: the recording's next report tells it.
			int blocksOf100MB = 100 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
			// One block short of 100 MB in the recording directory.
			ShadowStatFs.registerStats(rc.getRecordingDirectory(), 200000, blocksOf100MB - 1, blocksOf100MB - 1);
			assertTrue(LiveView.await(() -> settings.getString(R.string.MSG_MOBLE_CAPA_ERR).equals(shownMessage(settings)), 5000));
			// The camera is lost.
			camera.close();
			assertTrue(LiveView.await(() -> settings.getString(R.string.MSG_DISCONNECT).equals(shownMessage(settings)), 15000));
			screen.pause();
			live.resume();
			LiveView.close(live);
		}
	}
}
