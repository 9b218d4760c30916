/*
 * Tests the login for watching from outside home against a Python sign-in script run as a separate
 * process. InputIDActivity takes the camera ID and password, and the pairing it starts is under
 * way while InputIDActivity.remoteSession is set. startLogin and awaitResult split a login into
 * its start and its result, so a test can act while the pairing runs. Tests that start the script
 * stop it in a finally block, and a test that restarts it with other options stops the old one
 * first.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Watching from outside home, signing in with the camera's ID and password. */
@RunWith(RobolectricTestRunner.class)
public class OutsideLoginTest {
	static final String ID = "123456789012";
	static final String PW = "secret";

	/** Runs stubs/signin.py holding the one account, whose camera is camera stand-in 0. */
	private static Process signIn(String... more) throws Exception {
		// The script gets the one account's ID and password plus a URL; more appends options such
		// as --https-port.
		List<String> cmd = new ArrayList<>(List.of("python3", "stubs/signin.py", "--id", ID, "--pw", PW,
				"--url", "http://127.0.0.1:18080/"));
		Collections.addAll(cmd, more);
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// stderr is merged into stdout, so the first line must be exactly "signin ready"; anything
		// else, an error included, stops the process and fails the test.
		if (!"signin ready".equals(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine())) {
			stop(process);
			throw new IllegalStateException("sign-in stand-in did not start");
		}
		return process;
	}

	/**
	 * waitFor after destroy makes sure the old process has exited before a test starts the next
	 * one.
	 */
	private static void stop(Process process) throws Exception {
		process.destroy();
		process.waitFor();
	}

	private static void type(InputIDActivity screen, String id, String pw) {
		((EditText) screen.findViewById(R.id.camera_id_txt)).setText(id);
		((EditText) screen.findViewById(R.id.camera_pass_txt)).setText(pw);
	}

	/** Types the credentials, presses connect and OK on the WWAN warning; the pairing then runs. */
	private static void startLogin(InputIDActivity screen, String id, String pw) {
		type(screen, id, pw);
		screen.findViewById(R.id.input_id_conectiing_btn).performClick();
		// Connecting first asks to confirm the WWAN warning; the pairing starts only after its
		// positive button.
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.MSG_OUT_CONNECT_WWAN), message(warning));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper runs only until the pairing has started, so its result is still to come.
		for (int i = 0; i < 10 && InputIDActivity.remoteSession == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// After at most ten tasks the pairing must have set remoteSession.
		assertNotNull(InputIDActivity.remoteSession);
	}

	/** Lets the pairing's result reach the screen. */
	private static void awaitResult() throws InterruptedException {
		// remoteSession returns to null when the pairing ends; up to 15 seconds are allowed.
		assertTrue(LiveView.await(() -> InputIDActivity.remoteSession == null, 15000));
	}

	private static String message(AlertDialog dialog) {
		// The message is read only from a dialog that is still showing.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The error the screen shows after a login with these credentials. */
	private static String loginError(InputIDActivity screen, String id, String pw) throws Exception {
		startLogin(screen, id, pw);
		awaitResult();
		// A failed login leaves the screen open with its error dialog on top.
		assertFalse(screen.isFinishing());
		return message((AlertDialog) ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void loginFromTheStartWatchesTheCamera() throws Exception {
		Process server = signIn();
		try (CameraStandIn camera = new CameraStandIn(0, "OutCam", 17, 3)) {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			File files = main.getExternalFilesDir(null);
			// Robolectric's StatFs answers for these two folders once they are registered; each
			// gets 100000 as its total, free and available blocks.
			ShadowStatFs.registerStats(new File(files, main.getString(R.string.app_name)), 100000, 100000, 100000);
			ShadowStatFs.registerStats(new File(main.getCacheDir(), "tmp"), 100000, 100000, 100000);
			SelectingWatchingModeActivity choice = StartTest.openModeChoice(main);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling lets the accepted dialog's click be handled before the outside button is
			// pressed.
			ShadowLooper.idleMainLooper();
			choice.findViewById(R.id.top_home_out_btn).performClick();
			StartTest.returnResult(main, choice);
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			InputIDActivity login = Robolectric.buildActivity(InputIDActivity.class, next.intent).setup().get();

			startLogin(login, ID, PW);
			awaitResult();
			// Success finishes the login screen; its result then makes MainActivity play the
			// camera's live playlist with the typed credentials and the camera's name as title.
			assertTrue(login.isFinishing());
			StartTest.returnResult(main, login);
			assertEquals(camera.base() + "/live/playlist.m3u8", main.playlistUrl);
			assertEquals(ID, main.streamingId);
			assertEquals(PW, main.streamingPass);
			assertEquals("OutCam", main.getTitle().toString());
			assertTrue(main.playing);
			LiveView.close(controller);
		} finally {
			stop(server);
		}
	}

	@Test
	public void eachFailureShowsItsMessageUntilDismissed() throws Exception {
		StartTest.agreed();
		Process server = signIn();
		try {
			ActivityController<InputIDActivity> first = Robolectric.buildActivity(InputIDActivity.class).setup();
			InputIDActivity screen = first.get();
			// A wrong password, with the result held back so Back can be pressed while the pairing
			// runs.
			startLogin(screen, ID, "wrong");
			// Back while the login runs does nothing.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(screen.isFinishing());
			awaitResult();
			assertFalse(screen.isFinishing());
			AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The wrong password shows the account error.
			assertEquals(screen.getString(R.string.MSG_PAIRING_ERR_ACOUNT), message(error));

			// Reopened before the message was dismissed, the screen shows it again; once dismissed, no more.
			first.pause().stop().destroy();
			// A new screen built after the first one is destroyed must show the same undismissed
			// error.
			ActivityController<InputIDActivity> second = Robolectric.buildActivity(InputIDActivity.class).setup();
			AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(screen.getString(R.string.MSG_PAIRING_ERR_ACOUNT), message(again));
			again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			second.pause().stop().destroy();
			screen = Robolectric.buildActivity(InputIDActivity.class).setup().get();
			// After dismissal, a new screen opens no dialog, so the latest dialog is still the
			// dismissed one.
			assertSame(again, ShadowAlertDialog.getLatestDialog());

			// Signed in, but the camera does not answer its device description.
			assertEquals(screen.getString(R.string.MSG_PAIRING_ERR_CONNECT), loginError(screen, ID, PW));
			stop(server);
			// Each restart changes the script's ports by option: --https-port 0 must give
			// ERR_SERVER, and adding --http-port 0 must give ERR_NETWORK.
			server = signIn("--https-port", "0");
			assertEquals(screen.getString(R.string.MSG_PAIRING_ERR_SERVER), loginError(screen, ID, PW));
			stop(server);
			server = signIn("--https-port", "0", "--http-port", "0");
			assertEquals(screen.getString(R.string.MSG_PAIRING_ERR_NETWORK), loginError(screen, ID, PW));
		} finally {
			stop(server);
		}
	}

	@Test
	public void connectNeedsBothFieldsAndRememberKeepsThePassword() {
		StartTest.agreed();
		ActivityController<InputIDActivity> controller = Robolectric.buildActivity(InputIDActivity.class).setup();
		InputIDActivity screen = controller.get();
		// Connect stays disabled while either field is empty.
		assertFalse(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
		type(screen, ID, "");
		assertFalse(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
		type(screen, "", PW);
		assertFalse(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
		type(screen, ID, PW);
		assertTrue(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
		((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
		// Destroying the screen with remember checked stores both fields.
		controller.pause().stop().destroy();

		// Stored inverted and in Base64, as earlier versions stored it.
		byte[] inverted = PW.getBytes();
		// Each byte is bitwise inverted before Base64; for example 's', 0x73, is stored as 0x8C.
		for (int i = 0; i < inverted.length; i++) {
			inverted[i] = (byte) ~inverted[i];
		}
		// The stored password is kept under LC_PREFERENCE_CAMERA_ID2.
		assertEquals(Base64.encodeToString(inverted, Base64.DEFAULT),
				PreferenceManager.getDefaultSharedPreferences(screen).getString("LC_PREFERENCE_CAMERA_ID2", null));
		controller = Robolectric.buildActivity(InputIDActivity.class).setup();
		screen = controller.get();
		// Reopened, the screen has both fields filled, which enables connect.
		assertEquals(ID, ((EditText) screen.findViewById(R.id.camera_id_txt)).getText().toString());
		assertEquals(PW, ((EditText) screen.findViewById(R.id.camera_pass_txt)).getText().toString());
		assertTrue(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
		((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(false);
		// Unchecking remember before leaving drops the stored password but keeps the ID.
		controller.pause().stop().destroy();

		screen = Robolectric.buildActivity(InputIDActivity.class).setup().get();
		assertEquals(ID, ((EditText) screen.findViewById(R.id.camera_id_txt)).getText().toString());
		assertEquals("", ((EditText) screen.findViewById(R.id.camera_pass_txt)).getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox1)).isChecked());
		assertFalse(screen.findViewById(R.id.input_id_conectiing_btn).isEnabled());
	}
}
