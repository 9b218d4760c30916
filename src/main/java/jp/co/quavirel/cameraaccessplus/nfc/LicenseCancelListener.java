/*
 * Closes the screen when the licence dialog is dismissed without a choice. It returns RESULT_OK
 * with no result Intent, so the caller gets no WATCHING_MODE extra.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 利用契約キャンセル確認
 * 
 * 
 */
final class LicenseCancelListener implements DialogInterface.OnCancelListener {

    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    LicenseCancelListener(final NfcScanActivity activity) {
        this.activity = activity;
    }
    
    
    /**
     * 
     * キャンセル実行
     * 
     * 
     * @param dialog ダイアログ
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // 画面を終了する
        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }
}
