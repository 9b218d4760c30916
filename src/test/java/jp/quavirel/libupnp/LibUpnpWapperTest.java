/*
 * Feeds search callbacks into the LibUpnpWapper singleton while no handler is set, then polls the
 * queued messages. It checks which reports are dropped (what -1), which become refreshes (2) and
 * which become camera-list entries (1), and which DeviceStreamInfo fields each carries.
 */
package jp.quavirel.libupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the search reports become: the messages of the camera list, with model and phone-recording flag. */
@RunWith(RobolectricTestRunner.class)
public class LibUpnpWapperTest {
	static final String PLAIN = "uuid:00000000-0000-0000-0001-000000000001";
	/**
	 * With no stream type, this UDN alone makes the model 27.
	 */
	static final String MODEL27 = "uuid:00000000-0000-0000-0002-000000000002";

	/** Reports one answer while no handler is set, so it is queued for pollMessage. */
	static Message report(String location, String name, String udn, String type, boolean alive) {
		LibUpnpWapper wapper = LibUpnpWapper.getInstance();
		wapper.callBackGetLiveStreamingInfo(location, name, udn, "http://c/live.m3u8", "http://c/icon.png",
				"http://c", type, "http://c/camid", alive, 3);
		return wapper.pollMessage();
	}

	static void assertCamera(Message msg, int model, int mobileRec) {
		DeviceStreamInfo dev = (DeviceStreamInfo) msg.obj;
		assertEquals(1, msg.what);
		assertEquals(model, dev.deviceType);
		assertEquals(mobileRec, dev.appVer2);
	}

	@Test
	public void answersBecomeListMessages() {
		jp.co.quavirel.cameraaccessplus.StartTest.agreed();
		LibUpnpWapper.release();
		// A report with a location but no name, and not alive, gives what -1.
		assertEquals(-1, report("http://c/dev.xml", null, PLAIN, "01101", false).what);

		// A report with a name but no location becomes a refresh carrying only the UDN and
		// cacheControl.
		Message refresh = report(null, "Cam", PLAIN, null, false);
		assertEquals(2, refresh.what);
		DeviceStreamInfo dev = (DeviceStreamInfo) refresh.obj;
		assertEquals(PLAIN, dev.deviceId);
		assertEquals(3000, dev.cacheControl);

		Message found = report("http://c/dev.xml", "Cam", PLAIN, "01102", false);
		dev = (DeviceStreamInfo) found.obj;
		assertEquals("Cam", dev.deviceName);
		assertEquals(PLAIN, dev.deviceId);
		assertEquals("http://c/live.m3u8", dev.playlistUrl);
		assertEquals("http://c/icon.png", dev.iconUrl);
		assertEquals("http://c", dev.webApiUrl);
		assertEquals(3000, dev.cacheControl);
		// Each report queued one message and each was polled, so the queue is now empty.
		assertNull(LibUpnpWapper.getInstance().pollMessage());
	}

	/** The stream type's codec ("01" 17, "02" 27) wins over the UDN; its third character is the flag. */
	@Test
	public void modelAndPhoneRecordingFlag() {
		jp.co.quavirel.cameraaccessplus.StartTest.agreed();
		LibUpnpWapper.release();
		// In "01102", codec "02" gives model 27 and the third character '1' gives flag 1.
		assertCamera(report("http://c/dev.xml", "Cam", PLAIN, "01102", false), 27, 1);
		// Codec "01" overrides MODEL27's UDN and gives 17, with flag 0.
		assertCamera(report("http://c/dev.xml", "Cam", MODEL27, "01001", false), 17, 0);
		assertCamera(report("http://c/dev.xml", "Cam", MODEL27, null, false), 27, 0);
		// The unknown codec "99" leaves 17, and the non-digit 'x' gives flag -1.
		assertCamera(report("http://c/dev.xml", "Cam", PLAIN, "01x99", false), 17, -1);
		// An alive report with no location is still listed as a camera.
		assertCamera(report(null, "Cam", PLAIN, "01101", true), 17, 1);
	}
}
