package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Claps picked up by the microphone choose sound-operation row 2 or 3, which is applied to the camera. */
@RunWith(RobolectricTestRunner.class)
public class SoundOperationTest {

	/** The microphone: each read lasts 250 ms and peaks at the next queued amplitude, else at the quiet one. */
	static final class Mic implements ShadowAudioRecord.AudioRecordSource {
		final BlockingQueue<Integer> peaks = new LinkedBlockingQueue<>();
		final int quiet;

		Mic(int quiet) {
			this.quiet = quiet;
		}

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return 0;
			}
			Integer peak = peaks.poll();
			Arrays.fill(buffer, offset, offset + size, (short) 0);
			buffer[offset + size / 2] = (short) (peak == null ? quiet : peak);
			return size;
		}

		void bursts(int n, int peak) {
			for (int i = 0; i < n; i++) {
				peaks.add(peak);
				peaks.add(quiet);
			}
		}
	}

	/** Runs the main looper, its clock following real time, until the condition holds (at most ms). */
	static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void twoOrThreeClapsApplyTheirRowToTheCamera() throws Exception {
		Mic mic = new Mic(30); // -60.8 dB, shown as -60
		ShadowAudioRecord.setSource(mic);
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("LC_PREFERENCE_SOUND_OPERATION_3", 1).commit();
			assertTrue(LiveView.await(() -> "off".equals(main.currentRecState), 10000));
			main.findViewById(R.id.sound_operation_btn).performClick();
			assertEquals(View.VISIBLE, main.findViewById(R.id.sound_operation_panel).getVisibility());
			TextView row3 = (TextView) main.findViewById(R.id.sound_operation_contents_3);
			assertEquals(main.getString(R.string.STR_SOUND_OPERATION_PHOTO), row3.getText().toString());
			ProgressBar level = (ProgressBar) main.findViewById(R.id.sound_level_bar);
			View counter = main.findViewById(R.id.sound_detecting_counter);

			// 6554 (-14.0 dB, shown as -13) is below a threshold of -10 dB: nothing counts.
			((SeekBar) main.findViewById(R.id.sound_threshold_bar)).setProgress(MainActivity.SOUND_LEVEL_RANGE - 10);
			mic.bursts(3, 6554);
			assertTrue(until(() -> level.getSecondaryProgress() == MainActivity.SOUND_LEVEL_RANGE - 13, 3000));
			assertFalse(until(() -> counter.getVisibility() == View.VISIBLE, 3000));
			assertEquals(60, level.getSecondaryProgress()); // -60 dB of 0 to -120 dB

			// Over a threshold of -20 dB, three sounds blink row 3 and take a photo.
			((SeekBar) main.findViewById(R.id.sound_threshold_bar)).setProgress(MainActivity.SOUND_LEVEL_RANGE - 20);
			mic.bursts(3, 6554);
			assertTrue(until(() -> "3".equals(((TextView) counter).getText().toString()), 3000));
			int normal = row3.getCurrentTextColor();
			int[] changes = { 0, normal };
			assertTrue(until(() -> {
				if (row3.getCurrentTextColor() != changes[1]) {
					changes[0]++;
					changes[1] = row3.getCurrentTextColor();
				}
				return camera.commands.contains("/rec?cmd=trig");
			}, 5000));
			assertEquals(6, changes[0]);
			assertEquals(normal, row3.getCurrentTextColor());
			assertFalse(camera.commands.contains("/rec?cmd=ps2"));

			// Two sounds start recording on the camera (row 2's default).
			mic.bursts(2, 6554);
			assertTrue(until(() -> camera.commands.contains("/rec?cmd=ps2"), 6000));
			assertTrue(LiveView.await(() -> "rec".equalsIgnoreCase(main.currentRecState), 5000));
			main.findViewById(R.id.sound_operation_stop_btn).performClick();
			assertFalse(main.soundOperationActive);
			LiveView.close(controller);
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}
}
