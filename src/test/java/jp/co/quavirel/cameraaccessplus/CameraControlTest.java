package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Recording, photos with the self-timer, zoom and crop on the camera from the live view. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

	/** Waits until the camera's rec state has reached the screen. */
	static MainActivity watching(ActivityController<MainActivity> controller) throws Exception {
		MainActivity main = controller.get();
		assertTrue(LiveView.await(() -> "off".equals(main.currentRecState), 10000));
		return main;
	}

	/** Opens the self-timer choice with the timer button and picks one. */
	static void chooseSelfTimer(MainActivity main, int id) {
		main.findViewById(R.id.self_timer_btn).performClick();
		assertTrue(main.selfTimerPopup.isShowing());
		main.selfTimerPopup.getContentView().findViewById(id).performClick();
		assertFalse(main.selfTimerPopup.isShowing());
	}

	/** Every text the countdown shows from now on. */
	static List<String> countsShown(MainActivity main) {
		List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		((TextView) main.findViewById(R.id.self_timer_count)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		return shown;
	}

	static List<String> lastThree(List<String> shown) {
		return new ArrayList<>(shown.subList(shown.size() - 3, shown.size()));
	}

	@Test
	public void recordOnTheCamera() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			try {
				MainActivity main = watching(controller);
				View rec = main.findViewById(R.id.rec_cam_btn);
				View stop = main.findViewById(R.id.rec_cam_pause_btn);
				View timer = main.findViewById(R.id.self_timer_btn);
				TextView count = (TextView) main.findViewById(R.id.self_timer_count);
				List<String> shown = countsShown(main);

				// 2 s self-timer: standby, the countdown second by second, then recording.
				chooseSelfTimer(main, R.id.self_timer_2);
				rec.performClick();
				assertFalse(rec.isEnabled());
				assertTrue(timer.isEnabled());
				assertTrue(LiveView.await(() -> "rec".equals(main.currentRecState) && stop.isEnabled(), 6000));
				assertEquals(List.of("2", "1", "0"), lastThree(shown));
				assertFalse(main.findViewById(R.id.photo_btn).isEnabled());
				stop.performClick();
				assertTrue(LiveView.await(() -> "off".equals(main.currentRecState) && rec.isEnabled(), 5000));

				// A countdown the timer button cancels: the camera leaves standby and does not record.
				chooseSelfTimer(main, R.id.self_timer_5);
				rec.performClick();
				assertTrue(LiveView.await(() -> "stby".equals(main.currentRecState), 3000));
				assertTrue(timer.isEnabled());
				timer.performClick();
				assertTrue(LiveView.await(() -> "off".equals(main.currentRecState) && rec.isEnabled(), 5000));
				assertEquals("5", count.getText().toString());
				assertTrue(timer.isEnabled());

				// Without the self-timer the rec button starts recording and, pressed again, stops it.
				chooseSelfTimer(main, R.id.self_timer_off);
				rec.performClick();
				assertFalse(rec.isEnabled());
				assertTrue(LiveView.await(() -> "rec".equals(main.currentRecState) && rec.isEnabled(), 5000));
				rec.performClick();
				assertTrue(LiveView.await(() -> "off".equals(main.currentRecState) && rec.isEnabled(), 5000));
				assertEquals(List.of("/rec?cmd=ps1", "/rec?cmd=ps2", "/rec?cmd=trig", "/rec?cmd=ps1", "/rec?cmd=ps0",
						"/rec?cmd=ps2", "/rec?cmd=ps2"), camera.commands);
			} finally {
				LiveView.close(controller);
			}
		}
	}

	@Test
	public void photoWithTheSelfTimer() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 27, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			try {
				MainActivity main = watching(controller);
				View photo = main.findViewById(R.id.photo_btn);
				View timer = main.findViewById(R.id.self_timer_btn);
				List<String> shown = countsShown(main);

				chooseSelfTimer(main, R.id.self_timer_2);
				photo.performClick();
				assertFalse(photo.isEnabled());
				assertFalse(main.findViewById(R.id.rec_cam_btn).isEnabled());
				assertTrue(LiveView.await(() -> camera.commands.contains("/rec?cmd=trig") && photo.isEnabled(), 6000));
				assertEquals(List.of("2", "1", "0"), lastThree(shown));

				// Cancelled on the timer button: no photo is taken, and the camera is sent nothing.
				photo.performClick();
				timer.performClick();
				assertTrue(LiveView.await(() -> photo.isEnabled(), 2000));
				LiveView.await(() -> false, 2500);
				assertEquals(List.of("/rec?cmd=trig"), camera.commands);
				assertEquals("2", ((TextView) main.findViewById(R.id.self_timer_count)).getText().toString());
			} finally {
				LiveView.close(controller);
			}
		}
	}

	@Test
	public void zoomStepsAndCropBothWays() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			try {
				MainActivity main = watching(controller);
				SeekBar zoom = (SeekBar) main.findViewById(R.id.seekBar1);
				View tele = main.findViewById(R.id.seekBar_T);

				// The zoom bar follows the step; a second after the zoom button the main bar shows again.
				main.findViewById(R.id.zoom_t1_btn).performClick();
				long pressed = System.currentTimeMillis();
				assertEquals(View.VISIBLE, tele.getVisibility());
				assertEquals(View.INVISIBLE, zoom.getVisibility());
				assertTrue(LiveView.await(() -> zoom.getProgress() == 5, 3000));
				Thread.sleep(Math.max(0, pressed + 1100 - System.currentTimeMillis()));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				assertEquals(View.VISIBLE, zoom.getVisibility());
				assertEquals(View.INVISIBLE, tele.getVisibility());
				// Steps pressed while the first is still being sent all reach the camera, in order.
				main.findViewById(R.id.zoom_t3_btn).performClick();
				main.findViewById(R.id.zoom_w1_btn).performClick();
				main.findViewById(R.id.zoom_t2_btn).performClick();
				assertTrue(LiveView.await(() -> zoom.getProgress() == 25, 5000));

				// The crop control holds the shooting controls until the camera reports the new crop.
				TextView crop = (TextView) main.findViewById(R.id.crop_btn);
				View rec = main.findViewById(R.id.rec_cam_btn);
				crop.performClick();
				assertFalse(rec.isEnabled());
				assertFalse(main.findViewById(R.id.photo_btn).isEnabled());
				assertTrue(LiveView.await(() -> main.getString(R.string.STR_CROP_MIDDLE).contentEquals(crop.getText()) && rec.isEnabled(), 5000));
				crop.performClick();
				assertTrue(LiveView.await(() -> main.getString(R.string.STR_CROP_WIDE).contentEquals(crop.getText()) && rec.isEnabled(), 5000));
				assertEquals(List.of("/drivelens?zoom=tele1", "/drivelens?zoom=tele3",
						"/drivelens?zoom=wide1", "/drivelens?zoom=tele2", "/crop?set=middle", "/crop?set=wide"), camera.commands);
			} finally {
				LiveView.close(controller);
			}
		}
	}
}
