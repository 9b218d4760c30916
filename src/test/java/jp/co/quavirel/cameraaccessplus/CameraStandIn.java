/*
 * Starts the stubs/camera.py process under python3 for one test and blocks until it prints "camera
 * ready". Its HTTP and SSDP ports come from the index. A daemon thread reads the process output
 * and appends each "command " line's remainder to commands, which tests assert on or poll through
 * received. close stops the process. joinWifi is separate and static: it fakes the phone's Wi-Fi
 * connection through Robolectric shadows so discovery has a local address.
 */
package jp.co.quavirel.cameraaccessplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs stubs/camera.py (the camera stand-in) for a test and collects the commands it receives.
 * SSDP ports 11900 and 11901 are the ones surefire hands upnp_jni in CAMERA_SSDP_PORTS.
 */
final class CameraStandIn implements AutoCloseable {
	/**
	 * 18080 plus the index, so index 0 gives 18080 and index 1 gives 18081; base() builds the URL
	 * from it.
	 */
	final int httpPort;
	/**
	 * Synchronized because the reader thread appends while test threads read; iterating still
	 * needs the list's own lock.
	 */
	final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final Process process;

	CameraStandIn(int index, String name, int model, int mode, String... more) throws Exception {
		httpPort = 18080 + index;
		// The SSDP port is also offset by the index, so two instances built with indexes 0 and 1
		// do not clash.
		List<String> cmd = new ArrayList<>(List.of("python3", "stubs/camera.py", "--http-port", "" + httpPort,
				"--ssdp-port", "" + (11900 + index), "--name", name, "--model", "" + model, "--mode", "" + mode));
		// Extra arguments go to the script verbatim, e.g. "--max-age", "3".
		Collections.addAll(cmd, more);
		// Stderr is merged into stdout, so the single reader sees both streams.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		CountDownLatch ready = new CountDownLatch(1);
		// Reads until the stream ends, which happens once the process exits; read errors just end
		// the thread.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					if (line.equals("camera ready")) {
						ready.countDown();
					} else if (line.startsWith("command ")) {
						// substring(8) drops the 8 characters of "command ", so "command
						// /rec?cmd=trig" is stored as "/rec?cmd=trig".
						commands.add(line.substring(8));
					}
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so a reader that is still running does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		if (!ready.await(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException("camera stand-in did not start");
		}
	}

	String base() {
		return "http://127.0.0.1:" + httpPort;
	}

	/** Waits until the camera has received a command starting with the given text. */
	boolean received(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			// Collections.synchronizedList requires manual locking on the list itself while
			// iterating.
			synchronized (commands) {
				for (String c : commands) {
					if (c.startsWith(prefix)) {
						return true;
					}
				}
			}
			// Polls every 50 ms; the do-while checks at least once even when timeoutMs is 0.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waits up to 10 s for the process to end.
		process.waitFor(10, TimeUnit.SECONDS);
	}

	/** Puts the phone on Wi-Fi "CameraNet" with this machine's real IPv4 address, as LocalAddressFinder needs. */
	static void joinWifi(Context context) throws Exception {
		InetAddress ip = null;
		// Keeps the last IPv4, non-loopback address on an up interface; if there is none, ip stays
		// null.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (nif.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress()) {
					ip = a;
				}
			}
		}
		// The address, SSID and MAC go into a shadow WifiInfo, which becomes the connection info
		// of the application context's WifiManager.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(ip);
		shadowOf(info).setSSID("CameraNet");
		shadowOf(info).setMacAddress("02:00:00:00:00:00");
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(info);
	}
}
