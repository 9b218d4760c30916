/*
 * Handles the Wi-Fi connection outcome. Failure clears the connector and reports -2 to the error
 * handler. Success starts a CameraInfoFetcher on the camera IP that CameraConnectListener saved to
 * preferences, and hands control to the activity's monitorListener.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import jp.co.quavirel.cameraaccessplus.wifi.WifiConnectListener;

/**
 * カメラ接続アダプタ
 * 
 * 
 */
final class CameraConnectionAdapter implements WifiConnectListener {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    CameraConnectionAdapter(final NfcScanActivity activity) {
        this.activity = activity;
    }
    
    
    /**
     * 
     * 接続失敗
     * 
     */
    @Override
    public final void onFailure() {

        NfcScanActivity.cameraConnection.setListener(null);
        NfcScanActivity.cameraConnection = null;
        Message m = Message.obtain();
        m.what = -2;
        // 接続失敗
        activity.postMessage(activity.errorHandler, m);
    }

    
    /**
     * 
     * 接続成功
     * 
     */
    @Override
    public final void onSuccess() {

        NfcScanActivity.cameraConnection.setListener(null);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity
                .getApplicationContext());
        // 保存しておいたカメラIPを取得する
        String cameraIp = null;
        if (sp != null) {
            // Null when no IP was saved; it is passed to setHost as is.
            cameraIp = sp.getString("CA_NFCSCAN_CAMERA_IP", null);
        }

        // ストリーミングIDチェックスレッド起動
        NfcScanActivity.streamThread = new CameraInfoFetcher(activity);
        NfcScanActivity.streamThread.setListener(activity.monitorListener);
        NfcScanActivity.streamThread.setHost(cameraIp);
        // The fetcher is stored before the connector is cleared, so the back key never sees all
        // shared references null mid-handover.
        NfcScanActivity.cameraConnection = null;

        NfcScanActivity.streamThread.start();
        activity.errorCode = 30;
    }
}
