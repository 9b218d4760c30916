/*
 * Receives the camera query outcome for the activity. It detaches and clears the shared
 * CameraInfoFetcher reference, then forwards the same message to errorHandler on failure or to
 * bootHandler on success.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.os.Message;

/**
 * 
 * カメラストリーム状態監視
 * 
 * 
 */
final class StreamResultListener implements ScanCallback {
    
    /** 画面 */
    final NfcScanActivity activity;

    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    StreamResultListener(final NfcScanActivity activity) {
        this.activity = activity;
    }

    
    /**
     * 
     * エラー発生
     * 
     * 
     * @param msg 通知メッセージ
     */
    @Override
    public final void onError(final Message msg) {

        NfcScanActivity.streamThread.setListener(null);
        NfcScanActivity.streamThread = null;

        // 取得失敗
        activity.postMessage(activity.errorHandler, msg);
    }

    
    /**
     * 
     * 取得成功
     * 
     * 
     * @param msg 取得情報メッセージ
     */
    @Override
    public final void onSuccess(final Message msg) {
        NfcScanActivity.streamThread.setListener(null);
        NfcScanActivity.streamThread = null;

        // The message's what selects BootOptionHandler's branch, and its obj carries the preview
        // URL or the camera ID.
        activity.postMessage(activity.bootHandler, msg);
    }

}
