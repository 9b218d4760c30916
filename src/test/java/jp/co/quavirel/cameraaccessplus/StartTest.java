/*
 * Covers MainActivity's start. It asks for the watching-mode choice screen, over which the licence
 * agreement dialog appears, and an agreement is kept under "license_agreement". Each mode button
 * finishes the choice or starts a screen; the test hands the result back to MainActivity with
 * receiveResult and idles the main looper. The test then checks the mode kept in StateHolder and
 * which screen MainActivity requests next, with its request code. agreed() replays the start with
 * Agree for other tests that need the agreement in place.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence agreement and the choice of how to watch, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Opens the watching-mode choice as MainActivity asks for it. */
	static SelectingWatchingModeActivity openModeChoice(MainActivity main) {
		// MainActivity must have started the mode choice for a result; the choice is then built
		// from that same intent.
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectingWatchingModeActivity.class.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SelectingWatchingModeActivity.class, next.intent).setup().get();
	}

	/** MainActivity's start, its watching-mode choice and the agreement's own Agree, where every test begins. */
	public static void agreed() {
		// Other tests call this first so the agreement is already given before they begin.
		openModeChoice(Robolectric.buildActivity(MainActivity.class).setup().get());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the Agree click posted, so the agreement is kept before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Hands the finished screen's result back to MainActivity. */
	static void returnResult(MainActivity main, Activity screen) {
		ShadowActivity shadow = shadowOf(screen);
		// The request intent names the finished screen's class; the result code and data are those
		// the screen set before finishing.
		shadowOf(main).receiveResult(new Intent(main, screen.getClass()), shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void agreementThenEachWatchingMode() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SelectingWatchingModeActivity choice = openModeChoice(main);
		AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The agreement shows over the choice screen as soon as MainActivity starts.
		assertTrue(agreement.isShowing());
		assertEquals(main.getString(R.string.MSG_LICENSE_AGREEMENT),
				((TextView) agreement.findViewById(android.R.id.message)).getText().toString());
		agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Agreeing keeps true under "license_agreement" in the default shared preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("license_agreement", false));

		choice.findViewById(R.id.top_home_btn).performClick();
		assertTrue(choice.isFinishing());
		// The home button ends the choice with mode 2, after which the camera list is requested
		// with code 101.
		returnResult(main, choice);
		assertEquals(2, StateHolder.getInstance().getMode());
		ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		assertEquals(101, list.requestCode);

		// Back from the camera list returns WATCHING_MODE 1: the choice opens again, without the agreement.
		Intent back = new Intent().putExtra("WATCHING_MODE", 1);
		shadowOf(main).receiveResult(list.intent, Activity.RESULT_OK, back);
		choice = openModeChoice(main);
		// The latest dialog is still the first agreement, so no new agreement was shown once it
		// had been agreed.
		assertSame(agreement, ShadowAlertDialog.getLatestDialog());
		choice.findViewById(R.id.top_home_out_btn).performClick();
		returnResult(main, choice);
		// The outside-home button gives mode 3 and leads to the login screen, requested with code
		// 104.
		assertEquals(3, StateHolder.getInstance().getMode());
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(InputIDActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(104, login.requestCode);

		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, back);
		choice = openModeChoice(main);
		choice.findViewById(R.id.top_home_out_config_btn).performClick();
		// The outside-home settings button starts HomeOutConfig from the choice screen itself, not
		// through MainActivity.
		assertEquals(HomeOutConfig.class.getName(),
				shadowOf(choice).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Opening the outside-home settings also sets MainActivity's static streamingRestart flag.
		assertTrue(MainActivity.streamingRestart);
	}

	@Test
	public void notAgreeingClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SelectingWatchingModeActivity choice = openModeChoice(main);
		AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		agreement.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining finishes the choice screen and keeps no agreement; the result handed back then
		// finishes MainActivity too.
		assertTrue(choice.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("license_agreement", false));
		returnResult(main, choice);
		assertTrue(main.isFinishing());
	}
}
