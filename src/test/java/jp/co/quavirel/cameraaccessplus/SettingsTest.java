package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.quavirel.cameraaccess.RemoteController;

/** J16: the settings screen, opened from the live view's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Lets a shown dialog reach its window (one frame), and runs what was posted. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The text of the message dialog shown last, or null when none shows. */
	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** MainActivity's MENU_SETTINGS, and the settings screen it asks for. */
	static ActivityController<PreferenceActivity> openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.MENU_SETTINGS);
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(102, open.requestCode);
		return Robolectric.buildActivity(PreferenceActivity.class, open.intent).setup();
	}

	/** The sound screen the settings screen's sound entry opens. */
	static ActivityController<PreferenceActivity> openSoundSettings(ActivityController<PreferenceActivity> settings) {
		ListView list = settings.get().getListView();
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText("Sound operation");
		Intent sound = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals("preference://soundpreference", sound.getDataString());
		settings.pause();
		return Robolectric.buildActivity(PreferenceActivity.class, sound).setup();
	}

	/** Opens a sound choice's dialog from its row; returns the dialog's rows as the adapter makes them. */
	static ListView openChoice(PreferenceActivity sound, int row) {
		ListView list = sound.getListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		frame();
		shadowOf(choice.getListView()).populateItems();
		return choice.getListView();
	}

	static String rowText(PreferenceActivity sound, String key) {
		View row = sound.findPreference(key).getView(null, sound.getListView());
		return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
	}

	@Test
	public void settingsFromTheLiveViewAreKeptAndUsed() {
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		mainController.pause();
		ActivityController<PreferenceActivity> settings = openSettings(main);
		ListView list = settings.get().getListView();
		ToggleButtonPreference thumbnail = (ToggleButtonPreference) settings.get().findPreference("LC_PREFERENCE_IS_THUMBNAILPLAYER");
		assertFalse(thumbnail.isChecked());
		thumbnail.getView(null, list).findViewById(R.id.toggleButton).performClick();
		ToggleButtonPreference pan = (ToggleButtonPreference) settings.get().findPreference("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP");
		pan.getView(null, list).findViewById(R.id.toggleButton).performClick();
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText("Buffering time");
		AlertDialog buffering = ShadowAlertDialog.getLatestAlertDialog();
		frame();
		assertEquals("[5 s, 3 s, 1.5 s, 1 s, 0.5 s]", java.util.Arrays.toString(shadowOf(buffering).getItems()));
		shadowOf(buffering).clickOnItem(4);
		frame();

		ActivityController<PreferenceActivity> sound = openSoundSettings(settings);
		ListView choice = openChoice(sound.get(), 0);
		assertEquals(4, choice.getChildCount());
		assertNotNull(((ImageView) choice.getChildAt(1).findViewById(R.id.item_icon)).getDrawable());
		choice.getChildAt(1).performClick();
		frame();
		assertEquals(main.getString(R.string.STR_SOUND_OPERATION_PHOTO), rowText(sound.get(), "LC_PREFERENCE_SOUND_OPERATION_2"));
		sound.get().onBackPressed();
		sound.pause().stop().destroy();
		settings.resume();
		assertTrue(thumbnail.isChecked());
		settings.get().onBackPressed();
		settings.pause().stop().destroy();

		// MainActivity takes the result and reads what was kept.
		shadowOf(main).receiveResult(settings.get().getIntent(), shadowOf(settings.get()).getResultCode(), null);
		SharedPreferences kept = PreferenceManager.getDefaultSharedPreferences(main);
		assertFalse(kept.getBoolean("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP", true));
		assertEquals("0.5", kept.getString("LC_PREFERENCE_BUFFERING_SIZESETTING", null));
		assertEquals(1, main.thumbnailMode);
		assertEquals(1, main.soundOperation2);
		assertEquals(2, main.soundOperation3);
	}

	@Test
	public void soundChoicesStartAtTheShownOneAndKeepTheirOwnKey() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		ActivityController<PreferenceActivity> soundScreen = openSoundSettings(openSettings(main));
		PreferenceActivity sound = soundScreen.get();
		assertEquals(main.getString(R.string.STR_SOUND_OPERATION_REC_DEVICE), rowText(sound, "LC_PREFERENCE_SOUND_OPERATION_3"));
		ListView choice = openChoice(sound, 1);
		assertTrue(((RadioButton) choice.getChildAt(2).findViewById(R.id.item_radio)).isChecked());
		choice.getChildAt(3).performClick();
		frame();
		SharedPreferences kept = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(3, kept.getInt("LC_PREFERENCE_SOUND_OPERATION_3", -1));
		assertEquals(-1, kept.getInt("LC_PREFERENCE_SOUND_OPERATION_2", -1));
		assertEquals(main.getString(R.string.STR_SOUND_OPERATION_CROP), rowText(sound, "LC_PREFERENCE_SOUND_OPERATION_3"));
		soundScreen.pause();
	}

	@Test
	public void lowPhoneBatteryUnpluggedWarnsOnTheSettingsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		ActivityController<PreferenceActivity> screen = openSettings(main);
		PreferenceActivity settings = screen.get();
		int[][] batteries = { { 5, 100, 0 }, { 4, 100, BatteryManager.BATTERY_PLUGGED_AC }, { 9, 200, 0 } };
		for (int[] battery : batteries) {
			settings.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery[0])
					.putExtra(BatteryManager.EXTRA_SCALE, battery[1]).putExtra(BatteryManager.EXTRA_PLUGGED, battery[2]));
			frame();
			assertEquals(battery == batteries[2] ? settings.getString(R.string.MSG_MOBLE_LITTLE_BATTERY) : null, shownMessage());
		}
		settings.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		frame();
		screen.pause();
	}

	@Test
	public void cameraAndRecordingMessagesOnTheSettingsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		ActivityController<PreferenceActivity> screen = openSettings(main);
		PreferenceActivity settings = screen.get();
		// The camera stops recording by itself: only rec -> off tells it.
		String[] states = { "rec", "stby", "off", "rec", "off" };
		for (int i = 0; i < states.length; i++) {
			PreferenceActivity.handleCameraStateMessage(settings, Message.obtain(null, 0, states[i]));
			assertEquals(i == 4 ? settings.getString(R.string.MSG_REC_STOP) : null, shownMessage());
		}
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Less than 100 MB left where the phone records.
		File dir = new File(settings.getExternalFilesDir(null), "rec");
		assertTrue(dir.mkdirs());
		RemoteController.getInstance().setRecordingDirectory(dir.getPath());
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		PreferenceActivity.handleCameraStateMessage(settings, Message.obtain(null, 16));
		assertNull(shownMessage());
		ShadowStatFs.registerStats(dir, 100000, 20000, 20000);
		PreferenceActivity.handleCameraStateMessage(settings, Message.obtain(null, 16));
		assertEquals(settings.getString(R.string.MSG_MOBLE_CAPA_ERR), shownMessage());

		PreferenceActivity.handleRecordingStatusMessage(settings, Message.obtain(null, 1));
		assertEquals(settings.getString(R.string.MSG_MOBLE_SAVE_LIMIT), shownMessage());
		PreferenceActivity.handleRecordingStatusMessage(settings, Message.obtain(null, 2));
		assertEquals(settings.getString(R.string.MSG_MOBLE_SAVE_ERR), shownMessage());
		// A lost stream is told once.
		PreferenceActivity.handleRecordingStatusMessage(settings, Message.obtain(null, 5));
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.MSG_DISCONNECT), shownMessage());
		PreferenceActivity.handleRecordingStatusMessage(settings, Message.obtain(null, 3));
		assertTrue(lost == ShadowAlertDialog.getLatestAlertDialog() && lost.isShowing());
		screen.pause();
	}
}
