/*
 * Shows the waiting view with the Wi-Fi line on the handler's thread whenever any message arrives.
 * CameraConnectListener sends to it from the tag task's thread, where views cannot be touched
 * directly.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.os.Handler;
import android.os.Message;

/**
 * 進行状況画面メッセージ
 * 
 * 
 */
final class ProgressHandler extends Handler {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    ProgressHandler(final NfcScanActivity activity) {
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
        activity.showProgress(true);
    }
}
