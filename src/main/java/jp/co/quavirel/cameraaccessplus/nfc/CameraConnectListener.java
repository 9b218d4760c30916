/*
 * Receives the tag-reading result from NfcConfigTask and starts the Wi-Fi stage. On success it
 * copies the connection details out of the shared task and saves the camera IP, name and SSID to
 * default preferences. It then builds and starts a WifiConnector wired to the activity's
 * connectionListener and shows the waiting view. On failure it forwards the task's code to the
 * error handler. Callbacks may run on the task's worker thread, so screen updates go through the
 * activity's handlers.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import jp.co.quavirel.cameraaccessplus.wifi.WifiConnector;

/**
 * 
 * NFC設定処理リスナ
 * 
 * 
 */
final class CameraConnectListener implements ConfigListener {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    CameraConnectListener(final NfcScanActivity activity) {
        this.activity = activity;
    }
    
    
    /**
     * 
     * 接続情報取得成功
     * 
     */
    @Override
    public final void onComplete() {
        // Detaching stops the task from calling this listener again; its getters still return the
        // values it parsed.
        NfcScanActivity.configTask.setListener(null);
        // Wi-Fi接続開始
        Message m = Message.obtain();
        String ssid = NfcScanActivity.configTask.getSsid();
        String networkKey = NfcScanActivity.configTask.getNetworkKey();
        String cameraIp = NfcScanActivity.configTask.getCameraIp();
        String cameraName = NfcScanActivity.configTask.getCameraName();

        long waitTime = NfcScanActivity.configTask.getWaitTime();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());
        if (sp != null) {
            sp.edit().putString("CA_NFCSCAN_CAMERA_IP", cameraIp).commit();
            sp.edit().putString("CA_NFCSCAN_CAMERA_NAME", cameraName).commit();
            sp.edit().putString("CA_NFCSCAN_BROWSERPREVIEW_SSID", ssid).commit();
        }

        // The connector is stored before configTask is cleared, so the four shared references are
        // never all null during the handover and the back key stays blocked.
        NfcScanActivity.cameraConnection = new WifiConnector(activity.getApplicationContext(),
                ssid, networkKey);

        // コネクションリスナ設定
        NfcScanActivity.cameraConnection.setListener(activity.connectionListener);

        // タイムアウト設定
        NfcScanActivity.cameraConnection.setTimeout(waitTime);

        // Wi-Fi接続の際に上書きするフラグを設定する
        NfcScanActivity.cameraConnection.setReplaceExisting();

        NfcScanActivity.configTask = null;
        // ウェイト画面表示
        activity.progressHandler.sendEmptyMessage(0);

        // ネットワーク接続
        if (!NfcScanActivity.cameraConnection.start()) {
            // 開始失敗
            m.what = -2;
            activity.postMessage(activity.errorHandler, m);
        }
        else {
            // 10 is kept in errorCode, which onDestroy saves and a later startConfig restores.
            activity.errorCode = 10;
        }
    }
    
    
    /**
     * 
     * 接続情報取得失敗
     * 
     * 
     * @param errCode 障害種別
     */
    @Override
    public final void onError(final int errCode) {
        NfcScanActivity.configTask.setListener(null);
        NfcScanActivity.configTask = null;
        Message m = Message.obtain();
        // ErrorResultHandler turns what -1 into a screen code by arg1; for example arg1 3 gives -8
        // and the unsupported-device message.
        m.what = -1;
        m.arg1 = errCode;
        // 取得失敗
        activity.postMessage(activity.errorHandler, m);
    }
}
