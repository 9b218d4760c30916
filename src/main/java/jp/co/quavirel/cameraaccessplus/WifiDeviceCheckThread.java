/*
 * Background check whether the phone is still on the chosen camera's Wi-Fi. The result goes to the
 * activity handler as what 0, with arg1 1 on success and 0 otherwise. The current SSID must equal
 * the stored one, bare or wrapped in quotes. When a device info URL is set, the camera must also
 * answer with res "ok" and mode 2. Its friendly name, built into a URL, must also match a
 * deviceUrl in the activity's camera list.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import java.net.URLEncoder;

import jp.quavirel.cameraaccess.RemoteController;
import jp.quavirel.libupnp.DeviceStreamInfo;

import org.json.JSONObject;

final class WifiDeviceCheckThread extends Thread {
	final BrowserPreviewDeviceListActivity activity;

	WifiDeviceCheckThread(BrowserPreviewDeviceListActivity activity) {
		this.activity = activity;
	}

	/**
	 * WIFIが接続可能であるかを確認し、カメラから選択されたカメラのPATHINFOが返ってくるか確認する.
	 */
	@Override
	public void run() {
		boolean reconnectResult = false;
		WifiManager wifiMan = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String wifissid = wifiInfo == null ? null : wifiInfo.getSSID();
		// 接続中SSIDの確認
		if(wifissid != null && activity.ssid != null && (wifissid.equals(activity.ssid) || wifissid.equals("\"" + activity.ssid + "\""))) {
			// URLが未設定の場合はSSIDの一致のみで判定する
			reconnectResult = true;
			if(activity.devInfoUrl != null) {
				byte[] response = null;
				// The web call runs under activity.lock, so it cannot overlap other code holding
				// the same lock.
				synchronized(activity.lock) {
					response = RemoteController.sendWebApiCommand(activity.devInfoUrl);
				}
				reconnectResult = false;
				if(response != null) {
					try {
						JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
						String res = jsonObject.getString("res");
						int camMode = (Integer)jsonObject.get("mode");
						final String DLNA_PATH_SUFFIX = ".example/";
						// The friendly name is URL-encoded with spaces as %20 and * as %2A, so
						// "Cam 1" becomes "Cam%201".
						String fromCamName = "http://" + URLEncoder.encode(jsonObject.getString("friendlyName"), "UTF-8").replace("+","%20").replace("*", "%2A") + DLNA_PATH_SUFFIX;
						boolean existsDevice = false;
						if (camMode == 2) {
							for(int i=0; i<activity.cameraList.size(); i++) {
								DeviceStreamInfo deviceInfo = (DeviceStreamInfo)activity.cameraList.get(i);
								if(deviceInfo.deviceUrl.equals(fromCamName)) {
									existsDevice = true;
									break;
								}
							}
						}
						if(res.equals("ok") && camMode == 2 && existsDevice) {
							reconnectResult = true;
						}
					} catch(Exception e) {
					}
				}
			}
		}
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = reconnectResult ? 1 : 0;
		activity.handler.sendMessage(msg);
	}
}
