package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import jp.quavirel.cameraaccess.RemoteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J4: watching a camera live; its polled state reaches the live view and follows its changes. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	@Test
	public void cameraStateReachesTheLiveView() throws Exception {
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 27, 3)) {
			ActivityController<MainActivity> controller = LiveView.watch(camera);
			MainActivity main = controller.get();
			assertTrue(LiveView.await(() -> RemoteController.getInstance().isInitialized(), 10000));
			assertTrue(LiveView.await(() -> "off".equals(main.currentRecState), 5000));
			assertEquals(12, main.aeMax);
			SeekBar zoom = (SeekBar) main.findViewById(R.id.seekBar1);
			int before = zoom.getProgress();
			main.findViewById(R.id.zoom_t3_btn).performClick();
			assertTrue(LiveView.await(() -> zoom.getProgress() == before + 15, 5000));
			TextView crop = (TextView) main.findViewById(R.id.crop_btn);
			main.findViewById(R.id.crop_btn).performClick();
			assertTrue(LiveView.await(() -> "Middle".contentEquals(crop.getText()), 5000));
			LiveView.close(controller);
		}
	}
}
