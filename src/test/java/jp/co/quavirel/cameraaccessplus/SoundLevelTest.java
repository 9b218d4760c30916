package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone's level (BluetoothScoAudioMonitor) and the counting of loud sounds (VolumeSoundListener). */
@RunWith(RobolectricTestRunner.class)
public class SoundLevelTest {

	@Test
	public void levelIsThePeakOfTheWholeReadInDecibels() throws Exception {
		StartTest.agreed();
		short[] peaks = { 0, 3277, -32768 };
		int[] reads = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				Arrays.fill(buffer, offset, offset + size, (short) 0);
				// The peak is in the read's last tenth of a second.
				buffer[offset + size - 1] = peaks[Math.min(reads[0]++, peaks.length - 1)];
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		List<Float> levels = Collections.synchronizedList(new ArrayList<Float>());
		BluetoothScoAudioMonitor monitor = new BluetoothScoAudioMonitor(Robolectric.buildActivity(MainActivity.class).get());
		monitor.setLevelListener(levels::add);
		try {
			monitor.start();
			long end = System.currentTimeMillis() + 5000;
			while (levels.size() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			monitor.stop();
		} finally {
			ShadowAudioRecord.clearSource();
		}
		assertEquals(-120f, levels.get(0), 0.01f);
		assertEquals(-20f, levels.get(1), 0.01f);
		assertEquals(0f, levels.get(2), 0.01f);
	}

	/** A loud sound of the given length, then quiet. */
	static void sound(VolumeSoundListener listener, long ms) throws InterruptedException {
		listener.onLevel(-5);
		Thread.sleep(ms);
		listener.onLevel(-60);
	}

	/** The counts the listener told the screen (what:count), after waiting ms. */
	static List<String> reported(List<String> ui, long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> copy = new ArrayList<>(ui);
		ui.clear();
		return copy;
	}

	@Test
	public void soundsAreCountedByLengthUpToThreeAndReportedAfterASecondOfQuiet() throws Exception {
		StartTest.agreed();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		List<String> ui = new ArrayList<>();
		main.uiHandler = new Handler(Looper.getMainLooper(), m -> m.what == 0 || !ui.add(m.what + ":" + m.arg1));
		main.soundLevel.threshold = -20;
		VolumeSoundListener listener = new VolumeSoundListener(main);
		// Too short a sound does not count; the count is reported once a second passes without a sound.
		sound(listener, 0);
		sound(listener, 300);
		sound(listener, 300);
		assertEquals(Arrays.asList("1:1", "1:2"), reported(ui, 700));
		assertEquals(Arrays.asList("2:2"), reported(ui, 600));

		// A sound over a second ends the counting at once with a count past three.
		sound(listener, 1100);
		assertEquals(Arrays.asList("2:4"), reported(ui, 200));

		// So does a fourth sound.
		for (int i = 0; i < 4; i++) {
			sound(listener, 300);
		}
		assertEquals(Arrays.asList("1:1", "1:2", "1:3", "2:4"), reported(ui, 200));
		main.soundLevelTimer.cancel();
	}
}
