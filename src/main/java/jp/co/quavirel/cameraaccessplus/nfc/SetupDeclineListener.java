package jp.co.quavirel.cameraaccessplus.nfc;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 利用契約不同意
 * 
 * 
 */
final class SetupDeclineListener implements DialogInterface.OnClickListener {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    SetupDeclineListener(final NfcScanActivity activity) {
        this.activity = activity;
    }
    
    
    /**
     * 
     * 契約不同意
     * 
     * 
     * @param dialog ダイアログ
     * @param which 押下ボタン
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // 画面を終了する
        activity.setResult(Activity.RESULT_OK, null);
        // Unlike the other exits, no WATCHING_MODE extra is returned.
        activity.finish();
    }
}
