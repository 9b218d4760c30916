package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quavirel.cameraaccess.RemoteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pan, and touch AE / brightness, on the live view. */
@RunWith(RobolectricTestRunner.class)
public class PanTouchAeTest {

	/**
	 * Builds a single-pointer event at view-local x, y with zero times and meta state, dispatches
	 * it, then recycles it because obtain takes events from a pool.
	 */
	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static MainActivity live(ActivityController<MainActivity> controller) throws Exception {
		MainActivity main = controller.get();
		// The remote controller must finish initialising within 10 seconds.
		assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
		// MainLayoutListener adds the pan cursor once the layout is done
		assertTrue(LiveView.await(() -> main.panCursor != null, 5000));
		return main;
	}

	/** A cursor view's colour at a point (0 where nothing is drawn). */
	static int cursorPixel(View overlay, int x, int y) {
		// The bitmap starts fully transparent, so 0 means the view drew nothing at that point.
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	static boolean click(MainActivity main, int id) {
		// Only a visible control is clicked; false means it was hidden or had no click listener.
		return main.findViewById(id).getVisibility() == View.VISIBLE && main.findViewById(id).performClick();
	}

	@Test
	public void holdingPanControlPansTheCameraAndShowsTheCursor() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = live(controller);
			AtomicInteger ppos = new AtomicInteger();
			// Messages with what 9 carry the pan position as a Number, kept in ppos.
			Observer pan = (o, arg) -> {
				if (((Message) arg).what == 9) {
					ppos.set(((Number) ((Message) arg).obj).intValue());
				}
			};
			RemoteController.getInstance().addObserver(pan);
			View left1 = main.findViewById(R.id.pan_left1_btn);
			touch(left1, MotionEvent.ACTION_DOWN, 5, 5);
			// With long tap on, holding left1 sends l1run and sets cursor direction 2.
			assertTrue(camera.received("/api/cam/ctrlop?pan=l1run", 3000));
			assertEquals(2, main.panCursor.direction);
			// the camera keeps panning while the control is held, and the poll brings its position
			assertTrue(LiveView.await(() -> ppos.get() <= -10, 5000));
			// the cursor is drawn at the held side, at the video's mid-height
			assertEquals(180, main.panCursor.getHeight());
			// x is the bitmap's centre past the cursor's offset; y 90 is half the 180-pixel
			// height.
			assertTrue(cursorPixel(main.panCursor, main.panCursor.offset + main.panCursor.bitmap.getWidth() / 2, 90) != 0);
			touch(left1, MotionEvent.ACTION_UP, 5, 5);
			// Release sends stop, after which the cursor resets its direction to -1 and drops its
			// bitmap.
			assertTrue(camera.received("/api/cam/ctrlop?pan=stop", 3000));
			assertTrue(LiveView.await(() -> main.panCursor.direction == -1 && main.panCursor.bitmap == null, 3000));
			int stopped = ppos.get();
			// 1.5 seconds later the polled position must not have moved.
			Thread.sleep(1500);
			assertEquals(stopped, ppos.get());
			RemoteController.getInstance().removeObserver(pan);
			LiveView.close(controller);
		}
	}

	/** Touch AE goes with a model 27 camera when a model 17 one is picked next; without long tap each pan control sends its step move. */
	@Test
	public void panStepsWithoutLongTapAndNoTouchAeAfterChangingToModel17() throws Exception {
		try (CameraStandIn first = new CameraStandIn(0, "Cam1", 27, 3); CameraStandIn camera = new CameraStandIn(1, "Cam2", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(first);
			MainActivity main = live(controller);
			// The model 27 camera shows the touch AE start button.
			assertEquals(View.VISIBLE, main.findViewById(R.id.tracking_start_btn).getVisibility());
			// Back, confirmed in its dialog, sets pendingReload; the activity is then restarted
			// and camera 1 is picked.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(LiveView.await(() -> main.pendingReload, 5000));
			controller.pause().stop().restart().start().resume();
			LiveView.pick(main, camera);
			live(controller);
			// With long tap off, each press is a one-step move.
			PreferenceManager.getDefaultSharedPreferences(main).edit()
					.putBoolean("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP", false).commit();
			int[] ids = { R.id.pan_left2_btn, R.id.pan_left1_btn, R.id.pan_right1_btn, R.id.pan_right2_btn };
			String[] moves = { "left2", "left1", "right1", "right2" };
			for (int i = 0; i < ids.length; i++) {
				View control = main.findViewById(ids[i]);
				touch(control, MotionEvent.ACTION_DOWN, 5, 5);
				assertTrue(moves[i], camera.received("/api/cam/ctrlop?pan=" + moves[i], 3000));
				// Directions run from 1 for left2 to 4 for right2.
				assertEquals(i + 1, main.panCursor.direction);
				touch(control, MotionEvent.ACTION_CANCEL, 5, 5);
			}
			// The wait lets late commands arrive before counting.
			Thread.sleep(1000);
			List<String> pans = camera.commands.stream().filter(c -> c.contains("pan=")).toList();
			assertEquals(List.of("left2", "left1", "right1", "right2"),
					pans.stream().map(c -> c.substring(c.indexOf("pan=") + 4)).filter(c -> !c.equals("stop")).toList());
			// Eight pan commands with four moves left once stop is filtered out means each press
			// also sent exactly one stop.
			assertEquals(8, pans.size());
			// After the switch to model 17 there is no touch overlay and the tracking start button
			// is hidden, so clicking it returns false.
			assertNull(main.touchOverlay);
			assertFalse(click(main, R.id.tracking_start_btn));
			LiveView.close(controller);
		}
	}

	@Test
	public void tapOnVideoSendsPointAndBrightnessToCamera() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 27, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = live(controller);
			TouchAeCursorView overlay = main.touchOverlay;
			View video = main.findViewById(R.id.video_frame);
			// The overlay matches the 320 by 180 video.
			assertEquals(320, overlay.getWidth());
			assertEquals(180, overlay.getHeight());
			assertTrue(click(main, R.id.tracking_start_btn));
			// Starting touch AE sends no point (-1, -1) and brightness 0.
			assertTrue(camera.received("/ae?xtgt=-1&ytgt=-1&s025=0", 3000));
			assertTrue(click(main, R.id.step_up_btn));
			assertEquals("1", ((TextView) main.findViewById(R.id.ae_param_text)).getText().toString());
			touch(video, MotionEvent.ACTION_DOWN, 80, 135);
			touch(video, MotionEvent.ACTION_UP, 80, 135);
			// Coordinates go out in thousandths of the video size: 80 of 320 is 250 and 135 of 180
			// is 750; s025 is the brightness 1 set above.
			assertTrue(camera.received("/ae?xtgt=250&ytgt=750&s025=1", 3000));
			// The tapped point is drawn in 0xFFFFEB3B, and nothing is drawn elsewhere.
			assertEquals(0xFFFFEB3B, cursorPixel(overlay, 80, 135));
			assertEquals(0, cursorPixel(overlay, 200, 40));
			assertTrue(click(main, R.id.tracking_stop_btn));
			// Stopping sends no point with s025 -100 and erases the cursor.
			assertTrue(camera.received("/ae?xtgt=-1&ytgt=-1&s025=-100", 3000));
			assertEquals(0, cursorPixel(overlay, 80, 135));
			assertTrue(main.findViewById(R.id.tracking_start_btn).getVisibility() == View.VISIBLE);
			assertTrue(main.findViewById(R.id.ae_param_text).getVisibility() != View.VISIBLE);
			// touch AE off: a tap sends nothing more
			int sent = camera.commands.size();
			touch(video, MotionEvent.ACTION_DOWN, 80, 135);
			// Half a second gives any command time to arrive.
			Thread.sleep(500);
			assertEquals(sent, camera.commands.size());
			LiveView.close(controller);
		}
	}

	/** Step up/down stop at the bounds the camera reports in its tae values. */
	@Test
	public void brightnessStepsStayWithinCameraBounds() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 27, 3, "--ae-range=-2,3")) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = live(controller);
			// aeMax 3 shows the range from the camera's tae values has been read.
			assertTrue(LiveView.await(() -> main.aeMax == 3, 5000));
			assertTrue(click(main, R.id.tracking_start_btn));
			TextView text = (TextView) main.findViewById(R.id.ae_param_text);
			for (int i = 0; i < 5; i++) {
				click(main, R.id.step_up_btn);
			}
			// Five steps up from 0 stop at 3.
			assertEquals("3", text.getText().toString());
			for (int i = 0; i < 7; i++) {
				click(main, R.id.step_down_btn);
			}
			// 3 minus 7 steps would be -4, so the last two presses are held at -2.
			assertEquals("-2", text.getText().toString());
			touch(main.findViewById(R.id.video_frame), MotionEvent.ACTION_DOWN, 160, 90);
			// A press alone at the centre, 160 of 320 and 90 of 180, sends 500, 500 with the
			// current brightness -2.
			assertTrue(camera.received("/ae?xtgt=500&ytgt=500&s025=-2", 3000));
			LiveView.close(controller);
		}
	}
}
