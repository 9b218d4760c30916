/*
 * Handles the final success message of a scan, which StreamResultListener.onSuccess forwards. It
 * clears every shared worker reference and records msg.what as the screen's code. It then either
 * finishes the screen with a result Intent or, for code 1, saves a camera ID and stays open on the
 * completion view. The Intent's NFC_BOOT_OPTION and WATCHING_MODE extras tell the caller which
 * branch ran.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Button;

import jp.co.quavirel.cameraaccessplus.R;

/**
 * 起動オプション判定ハンドラ
 * 
 * 
 */
final class BootOptionHandler extends Handler {
    
    /** 画面 */
    final NfcScanActivity activity;
    
    
    /**
     * コンストラクタ
     * 
     * 
     * @param activity 画面
     */
    BootOptionHandler(final NfcScanActivity activity) {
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

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());

        activity.errorCode = msg.what;

        // Nulling all four references makes the screen count as idle, so the back key and home
        // button can finish it again.
        NfcScanActivity.configTask = null;
        NfcScanActivity.cameraConnection = null;
        NfcScanActivity.streamThread = null;
        NfcScanActivity.cameraIdThread = null;
        Intent data = new Intent();
        // 起動オプションに受信した結果コードを設定する
        data.putExtra("NFC_BOOT_OPTION", msg.what);
        // Code 2 finishes with WATCHING_MODE 0 and code 0 with WATCHING_MODE 2. Any code other
        // than 0, 1 or 2 finishes with only NFC_BOOT_OPTION set.
        if (msg.what == 2) {
            data.putExtra("WATCHING_MODE",
                    0);
            data.putExtra("NFC_BOOT_OPTION",
                    2);
            // ブラウザプレビューURLを保持する
            sp.edit()
                    .putString("CA_NFCSCAN_BROWSERPREVIEW_URL",
                            (String)msg.obj).commit();
        } else if (msg.what == 0) {
            data.putExtra("WATCHING_MODE",
                    2);
            data.putExtra("NFC_BOOT_OPTION", 0);
        } else if (msg.what == 1) {
            String id = (String)msg.obj;
            // IDを保持する
            if (id != null && sp != null) {
                sp.edit().putString("LC_PREFERENCE_CAMERA_ID", id).commit();
            }

            activity.showResult(1);

            Button button = (Button) activity.findViewById(R.id.nfc_back_btn);
            button.setText(R.string.STR_NFC_DECISION);
            // Returning skips finishWithResult, so for code 1 the screen stays open on the result
            // view.
            return;
        }

        activity.finishWithResult(data);
    }
}
