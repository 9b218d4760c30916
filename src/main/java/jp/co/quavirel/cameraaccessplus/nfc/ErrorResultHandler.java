/*
 * Ends any stage in failure on the handler's thread. It clears every shared worker reference, sets
 * the back button to its return label, converts the message into a screen code and shows the
 * matching error text via showResult.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import jp.co.quavirel.cameraaccessplus.R;
import jp.co.quavirel.cameraaccessplus.wifi.WifiHelper;

/**
 * 異常終了メッセージハンドラ
 * 
 * 
 */
final class ErrorResultHandler extends Handler {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    ErrorResultHandler(final NfcScanActivity activity) {
        this.activity = activity;
    }

    
    /**
     * 
     * メッセージ受信
     * 
     * 
     * @param msg 受信したメッセージ
     */
    @Override
    public final void handleMessage(final Message msg) {

        // 処理スレッドをクリア
        NfcScanActivity.configTask = null;
        NfcScanActivity.cameraConnection = null;
        NfcScanActivity.streamThread = null;
        NfcScanActivity.cameraIdThread = null;
        // -3 also re-enables the phone's saved Wi-Fi networks.
        if (msg.what == -3) {
            // 端末Wi-Fi設定のネットワークを有効とする
            WifiHelper.enableWifiNetworks(activity
                    .getApplicationContext());
            
        }
        ((Button) activity.findViewById(R.id.nfc_back_btn))
                .setText(R.string.STR_NFC_RETURN);
        
        // For what -1, as CameraConnectListener.onError posts it, arg1 picks the code: 3 gives -8,
        // 4 gives -5, 2 gives -7, and 1 falls to the last branch and keeps -1. Other messages,
        // such as -2 for a Wi-Fi failure, keep their own what.
        if (msg.what == -1
                && msg.arg1 == 3) {
            activity.errorCode = -8;
        }
        else if (msg.what == -1
                && msg.arg1 == 4) {
            activity.errorCode = -5;
        }
        else if (msg.what == -1 && msg.arg1 == 2) {
                activity.errorCode = -7;
            }
        else {
            activity.errorCode = msg.what;
        }
        activity.showResult(activity.errorCode);
    }
}
