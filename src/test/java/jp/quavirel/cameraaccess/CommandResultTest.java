/*
 * Checks that triggerRecord and sendRecordMode2 together notify the controller's observers with
 * codes 15 and 20, both with arg1 -1, when nothing answers at the camera address.
 */
package jp.quavirel.cameraaccess;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The record and trigger commands report a result even when the camera does not answer. */
@RunWith(RobolectricTestRunner.class)
public class CommandResultTest {

	@Test
	public void unansweredCommandsStillReport() throws Exception {
		jp.co.quavirel.cameraaccessplus.StartTest.agreed();
		RemoteController controller = RemoteController.getInstance();
		List<String> results = Collections.synchronizedList(new ArrayList<String>());
		// Records each notification as "what:arg1"; the list is synchronized because notifications
		// may arrive from other threads.
		Observer observer = (o, arg) -> results.add(((Message) arg).what + ":" + ((Message) arg).arg1);
		controller.addObserver(observer);
		// Nothing listens on port 1 of this machine.
		controller.setBaseUrl("http://127.0.0.1:1");
		controller.triggerRecord();
		controller.sendRecordMode2();
		// Waits up to ten seconds, in 50 ms steps, for both results.
		long end = System.currentTimeMillis() + 10000;
		while (results.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		controller.removeObserver(observer);
		// Sorting makes the check independent of which reply arrives first.
		Collections.sort(results);
		assertEquals(List.of("15:-1", "20:-1"), results);
	}
}
