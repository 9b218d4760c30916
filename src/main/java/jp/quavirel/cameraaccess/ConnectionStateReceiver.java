/*
 * Classifies the device's Wi-Fi connection against the target SSID held in WifiState each time a
 * broadcast arrives. It stores the resulting status there and notifies WifiState observers
 * whenever the device is not on the target network. Nothing happens while no target SSID is set.
 * The constructor resets the stored status to 0.
 */
package jp.quavirel.cameraaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import jp.co.quavirel.cameraaccessplus.wifi.WifiHelper;

public class ConnectionStateReceiver extends BroadcastReceiver {

    public ConnectionStateReceiver() {
        WifiState.getInstance().setStatus(0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String targetSSID = WifiState.getInstance().getName();
        if (targetSSID == null) return;
        // The manager is used without a null check, so a Wi-Fi service must exist on the device.
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 0: connected to the target SSID, 1: another network, 2: Wi-Fi off, 3: not connected
        int status;
        if (!manager.isWifiEnabled()) {
            status = 2;
        } else {
            WifiInfo info = manager.getConnectionInfo();
            if (info == null) {
                status = 3;
            } else {
                String SSID = info.getSSID();
                // An IP address of 0 means none is assigned yet, so the link counts as not
                // connected.
                if ((SSID == null) || (info.getIpAddress() == 0)) {
                    status = 3;
                } else {
                    // getSSID may return the name wrapped in double quotes, so both forms match.
                    // For example, target Cam matches Cam or "Cam".
                    if ((SSID.equals(targetSSID)) || SSID.equals("\"" + targetSSID + "\"")) {
                        status = 0;
                    } else {
                        status = 1;
                    }
                }
            }
        }

        WifiState.getInstance().setStatus(status);

        // Configured networks are re-enabled only when not connected at all.
        if (status == 3) {
            WifiHelper.enableConfiguredNetworks(manager);
        }

        // Every non-zero status notifies observers, even when it equals the previous one. Status 0
        // is stored without notifying.
        if (status != 0) {
            WifiState.getInstance().notifyChanged();
        }
    }
}
