/*
 * Handles the end of a camera ID search. It detaches the activity's status receiver from the
 * search thread and clears the shared thread reference. A found ID goes to the boot handler and a
 * missing one to the error handler as an error code. Wi-Fi networks are then re-enabled and
 * reconnected whatever the outcome.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.os.Handler;
import android.os.Message;

import jp.co.quavirel.cameraaccessplus.wifi.WifiHelper;

final class ScanMessageHandler implements Handler.Callback {
    final NfcScanActivity activity;

    ScanMessageHandler(NfcScanActivity nfcScanActivity) {
        activity=nfcScanActivity;
    }

    @Override
    public final boolean handleMessage(Message message) {
        String cameraId = (String) message.
                obj;
        Message result = Message.obtain();
        if (NfcScanActivity.cameraIdThread != null) {
            NfcScanActivity.cameraIdThread.detachObserver(activity.statusReceiver);
        }
        NfcScanActivity.cameraIdThread = null;
        if (cameraId != null) {
            result.what = 1;
            result.obj = cameraId;
            activity.postMessage(activity.bootHandler, result);
        } else {
            // With no ID, message.what 1 maps to -6 and any other value maps to -4.
            if (message.what == 1) {
                result.what = -6;
            } else {
                result.what = -4;
            }
            activity.postMessage(activity.errorHandler, result);
        }
        WifiHelper.enableWifiNetworks(activity.getApplicationContext());
        WifiHelper.reconnectWifi(activity.getApplicationContext());
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
