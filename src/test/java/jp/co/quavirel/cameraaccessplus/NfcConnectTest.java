package jp.co.quavirel.cameraaccessplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.quavirel.cameraaccessplus.nfc.NfcScanActivity;
import jp.co.quavirel.cameraaccessplus.wifi.WifiHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** Connecting by an NFC tap, and the browser-preview camera list it opens. */
@RunWith(RobolectricTestRunner.class)
public class NfcConnectTest {
	static final String TAG = "http://?_st=1&_ng=0&_ssid=CameraNet&_nkey=key%%2B1&_wtime=%s&_cip=127.0.0.1:%d"
			+ "&mn=Cam%%201&_rev=01.01&pdt=dvc";

	static NdefMessage uri(String uri) {
		return new NdefMessage(new NdefRecord[] { NdefRecord.createUri(uri) });
	}

	/**
	 * The application's WifiManager; its shadow holds the scan results, configured networks and
	 * connection info that every helper and test here reads and changes.
	 */
	static WifiManager wifi() {
		return (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService("wifi");
	}

	/** The camera's access point is in range; it lets the phone on once it enables CameraNet with the tag's key. */
	static void cameraInRange() {
		// A WPA2-PSK entry named CameraNet is what the app finds in range; setScanResults replaces
		// any earlier list.
		ScanResult ap = new ScanResult();
		ap.SSID = "CameraNet";
		ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wifi()).setScanResults(List.of(ap));
	}

	/**
	 * The enabled-network pair accessPoint last answered; it is compared by identity, so one
	 * enable is joined only once even though await calls accessPoint on every round.
	 */
	static Pair<Integer, Boolean> answered;
	/** The camera's network lets the phone on but gives it no address. */
	static boolean noAddress;

	/**
	 * When the app's latest enabled network is CameraNet with the key exactly as the tag wrote it,
	 * joins the phone through CameraStandIn.joinWifi and marks that network id connected with a
	 * COMPLETED supplicant state. Any other network or key is left unanswered, which is how a
	 * wrong SSID ends without a connection.
	 */
	static void accessPoint() throws Exception {
		Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
		WifiConfiguration net = enabled == null ? null : shadowOf(wifi()).getWifiConfiguration(enabled.first);
		// WifiConfiguration keeps SSID and key in double quotes, hence the quoted comparisons;
		// key%2B1 means the app must pass the key without decoding it.
		if (enabled != answered && net != null && "\"CameraNet\"".equals(net.SSID) && "\"key%2B1\"".equals(net.preSharedKey)) {
			answered = enabled;
			CameraStandIn.joinWifi(org.robolectric.RuntimeEnvironment.getApplication());
			shadowOf(wifi().getConnectionInfo()).setNetworkId(enabled.first);
			shadowOf(wifi().getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
			// Cleared after the join, so the phone holds the network but has no address.
			if (noAddress) {
				shadowOf(wifi().getConnectionInfo()).setInetAddress(null);
			}
		}
	}

	/**
	 * Polls the condition every 50 ms for up to 20 seconds, then fails with "timed out". Each
	 * round first lets accessPoint answer a pending join, then drains the main looper so work the
	 * app posted there is handled before the next check.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			accessPoint();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The phone reads a tag: NFC delivers NDEF_DISCOVERED to MainActivity, which opens NfcScanActivity. */
	static NfcScanActivity tap(MainActivity[] main, NfcTagStandIn tag) {
		Tag discoveredTag = tag.tag();
		// The intent carries the tag, its id and the tag's message, as NFC discovery delivers
		// them.
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, discoveredTag)
				.putExtra(NfcAdapter.EXTRA_ID, discoveredTag.getId())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag.message });
		// setup takes MainActivity through create, start and resume, during which it must start
		// the scan screen for a result with request code 105; main[0] hands MainActivity back to
		// the caller for the later result.
		main[0] = Robolectric.buildActivity(MainActivity.class, discovered).setup().get();
		ShadowActivity.IntentForResult scan = shadowOf(main[0]).getNextStartedActivityForResult();
		assertEquals(105, scan.requestCode);
		// The scan screen is built from the intent MainActivity sent, then taken through the
		// licence dialog if it shows.
		return agree(Robolectric.buildActivity(NfcScanActivity.class, scan.intent).setup().get());
	}

	/** Agrees to the licence through the app's dialog, when it is asked. */
	static NfcScanActivity agree(NfcScanActivity scan) {
		// The dialog appears only while license_agreement is unset; after the positive click the
		// looper is idled so the agreement is handled before the scan goes on.
		if (!PreferenceManager.getDefaultSharedPreferences(scan).getBoolean("license_agreement", false)) {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(scan.getString(R.string.MSG_LICENSE_AGREEMENT),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		return scan;
	}

	/** The tapped tag outlives a test in MainActivity's statics; later tests start without it. */
	@After
	public void forgetTheTag() {
		MainActivity.nfcTag = null;
		MainActivity.nfcTagId = null;
		// noAddress is set only by the failure test and must not carry into the others.
		noAddress = false;
	}

	/**
	 * Text of the scan screen's summary view, where outcomes and error messages appear.
	 */
	static String summary(Activity scan) {
		return ((TextView) scan.findViewById(R.id.nfc_summary)).getText().toString();
	}

	@Test
	public void tapOnAHomeCameraJoinsItsWifiAndWatchesAtHome() throws Exception {
		cameraInRange();
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 3)) {
			NfcTagStandIn tag = new NfcTagStandIn(uri(String.format(TAG, "10000", camera.httpPort)));
			MainActivity[] main = new MainActivity[1];
			NfcScanActivity scan = tap(main, tag);
			// Agreeing inside tap must have stored license_agreement.
			assertTrue(PreferenceManager.getDefaultSharedPreferences(scan).getBoolean("license_agreement", false));
			// After a successful connection to a camera like this one, the screen is expected to
			// finish on its own.
			await(scan::isFinishing);
			// The tag's record is expected to be rewritten: aid=a01-ca is added before _rev and
			// pdt changes from dvc to ca, while the other fields stay as tapped.
			assertEquals("://?_st=1&_ng=0&_ssid=CameraNet&_nkey=key%2B1&_wtime=10000&_cip=127.0.0.1:" + camera.httpPort
					+ "&mn=Cam%201&aid=a01-ca&_rev=01.01&pdt=ca", tag.message.getRecords()[0].toUri().toString());
			assertEquals("\"CameraNet\"", wifi().getConnectionInfo().getSSID());
			StartTest.returnResult(main[0], scan);
			// Once the scan's result is returned to MainActivity, mode 2 is expected and
			// DeviceListActivity must be the next screen started for a result.
			assertEquals(2, StateHolder.getInstance().getMode());
			ShadowActivity.IntentForResult list = shadowOf(main[0]).getNextStartedActivityForResult();
			assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		}
	}

	@Test
	public void tapOnAnOutsideCameraSavesItsId() throws Exception {
		cameraInRange();
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 4, "--camid", "123456789012")) {
			MainActivity[] main = new MainActivity[1];
			NfcScanActivity scan = tap(main, new NfcTagStandIn(uri(String.format(TAG, "10000", camera.httpPort))));
			// This flow does not finish the screen; it ends when the Wi-Fi switch layout shows,
			// with the first completion message in the summary.
			await(() -> scan.findViewById(R.id.nfc_wifi_switch_layout).getVisibility() == View.VISIBLE);
			assertTrue(summary(scan).startsWith(scan.getString(R.string.MSG_NFC_COMP1)));
			assertEquals("123456789012", PreferenceManager.getDefaultSharedPreferences(scan).getString("LC_PREFERENCE_CAMERA_ID", null));
			// Back returns WATCHING_MODE 3, and MainActivity then opens InputIDActivity for the ID
			// login.
			scan.findViewById(R.id.nfc_back_btn).performClick();
			assertEquals(3, shadowOf(scan).getResultIntent().getIntExtra("WATCHING_MODE", 0));
			StartTest.returnResult(main[0], scan);
			assertEquals(InputIDActivity.class.getName(),
					shadowOf(main[0]).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}

	/** Turned while it shows the outcome, the screen closes; opened again without the tag, it shows that outcome. */
	@Test
	public void aTurnedScreenKeepsItsOutcome() throws Exception {
		cameraInRange();
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 4, "--camid", "123456789012")) {
			// This intent has only an id; the first screen gets a copy with the tag added, so the
			// second screen below starts without a tag.
			Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] { 1 });
			ActivityController<NfcScanActivity> screen = Robolectric.buildActivity(NfcScanActivity.class, new Intent(discovered)
					.putExtra(NfcAdapter.EXTRA_TAG, new NfcTagStandIn(uri(String.format(TAG, "10000", camera.httpPort))).tag())).setup();
			agree(screen.get());
			await(() -> screen.get().findViewById(R.id.nfc_wifi_switch_layout).getVisibility() == View.VISIBLE);
			// Recreating while the outcome shows must finish the screen instead of rerunning the
			// scan.
			screen.recreate();
			assertTrue(screen.get().isFinishing());
			screen.pause().stop().destroy();
			// Built from the tag-less intent, the new screen must still show the completed outcome
			// kept from the first one.
			NfcScanActivity again = Robolectric.buildActivity(NfcScanActivity.class, discovered).setup().get();
			assertTrue(summary(again).startsWith(again.getString(R.string.MSG_NFC_COMP1)));
		}
	}

	@Test
	public void browserPreviewListsTheTappedCameraAndReturnsItsUrl() throws Exception {
		cameraInRange();
		try (CameraStandIn camera = new CameraStandIn(0, "Cam 1*", 17, 2)) {
			MainActivity[] main = new MainActivity[1];
			NfcScanActivity scan = tap(main, new NfcTagStandIn(uri(String.format(TAG, "10000", camera.httpPort))));
			await(scan::isFinishing);
			StartTest.returnResult(main[0], scan);
			ShadowActivity.IntentForResult open = shadowOf(main[0]).getNextStartedActivityForResult();
			// After the NFC connection, MainActivity opens the browser preview list with request
			// code 103.
			assertEquals(103, open.requestCode);
			BrowserPreviewDeviceListActivity preview = Robolectric
					.buildActivity(BrowserPreviewDeviceListActivity.class, open.intent).setup().get();
			ListView list = (ListView) preview.findViewById(R.id.devicelist);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Camera stand-in Model 17", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

			// Off the camera's Wi-Fi the update finds no camera; back on it, the camera answers as listed.
			View footer = preview.findViewById(R.id.list_footer), none = preview.findViewById(R.id.msg_no_camcorder);
			// A blank connection info takes the phone off the camera's network before the update.
			shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
			shadowOf(preview).clickMenuItem(R.id.MENU_UPDATE);
			await(() -> none.getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, footer.getVisibility());
			// Rejoining needs the access point back in the scan results as well as joinWifi.
			cameraInRange();
			CameraStandIn.joinWifi(preview);
			shadowOf(preview).clickMenuItem(R.id.MENU_UPDATE);
			await(() -> footer.getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, none.getVisibility());

			shadowOf(list).performItemClick(0);
			// The camera name "Cam 1*" appears in the URL as Cam%201%2A, the space as %20 and the
			// asterisk as %2A.
			assertEquals("http://Cam%201%2A.example/", shadowOf(preview).getResultIntent().getStringExtra("CA_NFCSCAN_BROWSERPREVIEW_URL"));
			StartTest.returnResult(main[0], preview);
			// Once the preview's result reaches MainActivity, it opens that URL with ACTION_VIEW.
			Intent view = shadowOf(main[0]).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://Cam%201%2A.example/", view.getDataString());
		}
	}

	/** Each failure of the tag, the Wi-Fi join or the camera shows its message. */
	@Test
	public void tagWifiAndCameraFailuresShowTheirMessages() throws Exception {
		cameraInRange();
		try (CameraStandIn camera = new CameraStandIn(0, "Cam1", 17, 4, "--camid-res", "busy")) {
			// _wtime 1500 replaces the 10000 used elsewhere; every failing tag below is this one
			// with one field changed.
			String good = String.format(TAG, "1500", camera.httpPort);
			NdefMessage[] tags = { null, uri(good.replace("&mn=Cam%201", "")), uri(good.replace("1500", "soon")),
					uri(good.replace("01.01", "01.02")), uri(good.replace("_st=1", "_st=0")),
					uri(good.replace("CameraNet", "OtherNet")), uri(good.replace(":" + camera.httpPort, ":18099")), uri(good),
					uri(good.replace("_rev=01.01", "mn=Cam%201")), uri(good) };
			int[] messages = { R.string.MSG_NFC_ERR_CONNECT, R.string.MSG_NFC_ERR_INFO, R.string.MSG_NFC_ERR_INFO,
					R.string.MSG_NFC_ERR_SUPPORT, R.string.MSG_NFC_ERR_MODE, R.string.MSG_NFC_ERR_WIFI,
					R.string.MSG_NFC_ERR_INFO, R.string.MSG_NFC_ERR_FAIL, R.string.MSG_NFC_ERR_SUPPORT,
					R.string.MSG_NFC_ERR_WIFI };
			for (int i = 0; i < tags.length; i++) {
				// Last, the camera's network lets the phone on but gives it no address: the join times out.
				noAddress = i == tags.length - 1;
				if (noAddress) {
					// The previous round's connection is cleared, so this join starts from a phone
					// not yet on CameraNet.
					shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
				}
				// Read from the tag itself: the intent carries no messages.
				Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
						.putExtra(NfcAdapter.EXTRA_TAG, new NfcTagStandIn(tags[i]).tag()).putExtra(NfcAdapter.EXTRA_ID, new byte[] { 1 });
				// The licence dialog shows only in the first round, since the agreement is stored.
				NfcScanActivity scan = agree(Robolectric.buildActivity(NfcScanActivity.class, discovered).setup().get());
				View back = scan.findViewById(R.id.nfc_back_btn);
				// Every attempt here fails, and the back button appearing marks that its outcome
				// is shown.
				await(() -> back.getVisibility() == View.VISIBLE);
				// The index in the assertion message tells which tag failed.
				assertEquals("tag " + i, scan.getString(messages[i]), summary(scan));
			}
		}
	}

	/** The phone's network is kept; a saved configuration is reused, or replaced by one with the new key. */
	@Test
	public void connectNetworkKeepsReusesOrReplaces() throws Exception {
		StartTest.agreed();
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"CameraNet\"";
		saved.preSharedKey = "\"old\"";
		// A saved CameraNet configuration with the old key; added is an out-parameter that
		// connectNetwork sets to whether it created a configuration.
		int savedId = wifi().addNetwork(saved);
		boolean[] added = { true };
		// With SECURITY_NONE as the last mode, the saved configuration's id comes back and nothing
		// is added, even though the key differs.
		assertEquals(savedId, WifiHelper.connectNetwork(wifi(), "CameraNet", "new", WifiHelper.SECURITY_WPA_WPA2,
				WifiHelper.SECURITY_NONE, added));
		assertFalse(added[0]);
		// SECURITY_REPLACE_EXISTING swaps the saved entry for one with the new key: still one
		// configured network, now enabled.
		int id = WifiHelper.connectNetwork(wifi(), "CameraNet", "new", WifiHelper.SECURITY_WPA_WPA2,
				WifiHelper.SECURITY_REPLACE_EXISTING, added);
		assertTrue(added[0]);
		assertEquals(1, wifi().getConfiguredNetworks().size());
		assertEquals("\"new\"", shadowOf(wifi()).getWifiConfiguration(id).preSharedKey);
		assertTrue(shadowOf(wifi()).isNetworkEnabled(id));

		// Once the phone is connected to that network, even REPLACE_EXISTING with another key
		// keeps the current configuration and adds nothing.
		CameraStandIn.joinWifi(org.robolectric.RuntimeEnvironment.getApplication());
		shadowOf(wifi().getConnectionInfo()).setNetworkId(id);
		assertEquals(id, WifiHelper.connectNetwork(wifi(), "CameraNet", "other", WifiHelper.SECURITY_WPA_WPA2,
				WifiHelper.SECURITY_REPLACE_EXISTING, added));
		assertFalse(added[0]);
		assertEquals(1, wifi().getConfiguredNetworks().size());
	}
}
