/*
 * Runs one pairing attempt off the UI thread. It asks a web service for the base URL registered to
 * the user id and password, reads the camera's device description under that URL, and reports the
 * outcome as a what-0 Message. On success arg1 is 0 and obj holds a PairingResult; otherwise arg1
 * is a negative code telling which step failed. Each outcome is sent to observers and stored as
 * lastMessage inside one lock on the notifier. addObserver replays lastMessage under the same
 * lock, so an observer attached before or after the run ends still gets the result.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Observer;

import jp.quavirel.libupnp.DeviceStreamInfo;
import jp.quavirel.libupnp.LibUpnpWapper;

import org.json.JSONObject;

public final class PairingThread extends Thread {
	String userId, password;

	NotifyingObservable notifier;
	Message lastMessage;

	public PairingThread(String userId, String password) {
		this.lastMessage = null;
		this.notifier = new NotifyingObservable(this);
		this.userId = userId;
		this.password = password;
	}

	/**
	 * Any HTTP response, whatever its status, counts as reachable; only an IOException, such as a
	 * timeout, means unreachable. The result separates server failures from network failures.
	 */
	private static boolean isServerReachable() {
		URL url = null;
		try {
			url = new URL("http://update.vendor.example/oem/client/j/feed/version/diagnosis.txt");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url == null) {
			return false;
		}

		HttpURLConnection connect = null;
		try {
			connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(10000);
			connect.setReadTimeout(3000);
			connect.connect();
			connect.getResponseCode();
		} catch (IOException e) {
			if (connect != null) {
				connect.disconnect();
			}
			return false;
		}

		connect.disconnect();
		return true;
	}

	// Encodes a query parameter value; null stays "null" as before
	private static String encodeParam(String value) {
		// URLEncoder escapes reserved characters, so a credential containing & or = stays one
		// query value.
		if (value == null) {
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public final void addObserver(Observer observer) {
		synchronized (notifier) {
			notifier.addObserver(observer);
			// The replay goes through notifyObservers, so every registered observer, not only the
			// new one, receives the stored message again.
			if (lastMessage != null) {
				notifier.notifyObservers(lastMessage);
			}
		}
	}

	public final void removeObserver(Observer observer) {
		synchronized (notifier) {
			notifier.deleteObserver(observer);
		}
	}

	public final void run() {
		String uri = null;
		HttpURLConnection connect;
		BufferedReader reader;
		String response;
		int responseCode;
		DeviceStreamInfo deviceInfo;
		int arg1;
		PairingResult result;
		Message localMessage;
		
		uri = "https://capws.vendor.example/v1/url?id=" + encodeParam(this.userId) + "&pw=" + encodeParam(this.password);

		synchronized (this.notifier) {
			lastMessage = null;
		}

		URL url = null;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url == null) {
			localMessage = Message.obtain();
			synchronized (this.notifier) {
				localMessage.what = 0;
				// This code has no string mapping in PairingResultHandler, so no dialog follows.
				localMessage.arg1 = -1895825408;
				this.notifier.notifyObservers(localMessage);
				this.lastMessage = localMessage;
			}
			return;
		}

		connect = null;
		String deviceUri = null;
		try {
			connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(10000);
			connect.setReadTimeout(3000);
			connect.connect();
			responseCode = connect.getResponseCode();

			reader = null;
			if (responseCode == 200) {
				reader = new BufferedReader(
					new InputStreamReader(connect.getInputStream())
				);
			}

			if (responseCode != 200) {
				connect.disconnect();
				localMessage = Message.obtain();
				synchronized (this.notifier) {
					localMessage.what = 0;
					// A non-200 status is reported with the status itself in arg2.
					localMessage.arg1 = -2147483646;
					localMessage.arg2 = responseCode;
					this.notifier.notifyObservers(localMessage);
					this.lastMessage = localMessage;
				}
				return;
			}

			if (reader == null) {
				connect.disconnect();
				localMessage = Message.obtain();
				synchronized (this.notifier) {
					localMessage.what = 0;
					localMessage.arg1 = -1895825408;
					this.notifier.notifyObservers(localMessage);
					this.lastMessage = localMessage;
				}
				return;
			}
			
			response = null;
			String baseUrl = null;
			try {
				// Only the first line of the body is parsed. If res is OK, url gets a trailing
				// slash when it lacks one and then dev/device.xml appended, so base becomes
				// base/dev/device.xml. A missing line or any JSON error is swallowed and leaves
				// deviceUri null.
				String json = reader.readLine();
				JSONObject jsonObject = new JSONObject(json);
				response = jsonObject.getString("res");
				if (response.equalsIgnoreCase("OK")) {
					baseUrl = jsonObject.getString("url");
					if (!baseUrl.endsWith("/"))
						baseUrl = new StringBuilder(baseUrl).append("/").toString();
					deviceUri = new StringBuilder(baseUrl).append("dev/device.xml")
							.toString();
				}
			} catch (IOException e) {
				// A read that times out or drops goes to the network handling below.
				throw e;
			} catch (Exception e) {
			}

			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			connect.disconnect();
			if (deviceUri == null) {
				localMessage = Message.obtain();
				synchronized (this.notifier) {
					localMessage.what = 0;
					// With no device URI, a res of invalidpass or notfound is reported as the
					// account error code. Anything else, including an unparsable body, is reported
					// as a server error.
					if ((response != null)
							&& ((response.compareTo("invalidpass") == 0) || (response
									.compareTo("notfound") == 0))) {
						arg1 = -2147483643;
					} else {
						arg1 = -2147483645;
					}
					localMessage.arg1 = arg1;

					this.notifier.notifyObservers(localMessage);
					this.lastMessage = localMessage;
				}
				return;
			}

			// The device description must yield a playlist URL; otherwise the connection error
			// code is sent.
			deviceInfo = LibUpnpWapper.getStreamInfo(deviceUri);
			if ((deviceInfo == null) || (deviceInfo.playlistUrl == null)) {
				localMessage = Message.obtain();
				synchronized (this.notifier) {
					localMessage.what = 0;
					localMessage.arg1 = -2147483644;
					this.notifier.notifyObservers(localMessage);
					this.lastMessage = localMessage;
				}
				return;
			}

			result = new PairingResult(this, deviceInfo, baseUrl, this.userId, this.password);
			localMessage = Message.obtain();
			synchronized (this.notifier) {
				localMessage.what = 0;
				localMessage.arg1 = 0;
				localMessage.obj = result;
				this.notifier.notifyObservers(localMessage);
				this.lastMessage = localMessage;
			}
		} catch (UnknownHostException e) {
			// A host name that cannot be resolved is reported as a network error without probing.
			// This catch has to come before the general IOException one.
			if (connect != null) {
				connect.disconnect();
			}
			Message mes = Message.obtain();
			synchronized (this.notifier) {
				mes.what = 0;
				mes.arg1 = -2147483642;
				this.notifier.notifyObservers(mes);
				this.lastMessage = mes;
			}
		} catch (IOException e) {		
			if (connect != null) {
				connect.disconnect();
			}
			// Other I/O failures, including read timeouts, are classed by probing a fixed server.
			// If it is reachable, the server error code is sent; if not, the network error code.
			boolean isReachable = isServerReachable();
			localMessage = Message.obtain();
			synchronized (this.notifier) {
				localMessage.what = 0;
				localMessage.arg1 = -2147483647;
				if (!isReachable)
					localMessage.arg1 = -2147483642;
				this.notifier.notifyObservers(localMessage);
				this.lastMessage = localMessage;
			}
			return;
		}
	}
}
