/*
 * Drives an NFC setup in three chained stages. NfcConfigTask reads and rewrites the tag,
 * WifiConnector joins the camera's network, and CameraInfoFetcher queries the camera; each stage's
 * listener starts the next, and the chain ends in BootOptionHandler or ErrorResultHandler. The
 * running stages live in static volatile fields so they outlive a destroyed screen, while the
 * listeners and handlers belong to each instance. onDestroy detaches them and saves errorCode to
 * preferences; startConfig reattaches them and restores the code. While any stage reference is
 * non-null, the back key and home button do not finish the screen, and on finishing the caller
 * receives a WATCHING_MODE extra.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.quavirel.cameraaccessplus.CameraIdFetchThread;
import jp.co.quavirel.cameraaccessplus.DisplayUtils;
import jp.co.quavirel.cameraaccessplus.MessageForwardObserver;
import jp.co.quavirel.cameraaccessplus.R;
import jp.co.quavirel.cameraaccessplus.wifi.WifiConnectListener;
import jp.co.quavirel.cameraaccessplus.wifi.WifiConnector;
import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

/**
 * NFC読み取りアクティビティ
 */
public class NfcScanActivity extends Activity  {

    /** NFC設定スレッド */
    volatile static NfcConfigTask configTask = null;
    /** カメラWi-Fi接続処理 */
    volatile static WifiConnector cameraConnection = null;
    /** カメラID取得スレッド */
    volatile static CameraIdFetchThread cameraIdThread = null;
    /** ストリーミングIDチェックスレッド */
    volatile static CameraInfoFetcher streamThread = null;
    /** カメラID検索結果 (cleared when CameraInfoFetcher starts a search) */
    volatile static String searchResult = null;

    /** 現在表示しているNFC受信状態 */
    int errorCode = -1;
    /** カメラID検索の待機回数 (set when CameraInfoFetcher starts a search) */
    int waitCount = 0;

    /** NDEFタグオブジェクト */
    Tag tag = null;
    /** タグID */
    byte[] tagId = null;

    /** NDEFメッセージ */
    Parcelable[] ndefMessages = null;
    /** インテント */
    Intent launchIntent = null;

    /** エラー用ハンドラ */
    Handler errorHandler = new ErrorResultHandler(this);
    /** 起動方法判定ハンドラ */
    Handler bootHandler = new BootOptionHandler(this);
    /** 待機画面表示ハンドラ */
    Handler progressHandler = new ProgressHandler(this);

    /** NFC設定処理リスナー */
    ConfigListener configListener = new CameraConnectListener(this);
    /** Wi-Fi接続リスナー */
    WifiConnectListener connectionListener = new CameraConnectionAdapter(this);
    /** カメラ状態判定リスナー */
    ScanCallback monitorListener = new StreamResultListener(this);
    /** 状態通知用ハンドラ */
    Handler callbackHandler = new Handler(new ScanMessageHandler(this));
    /**
     * Attached to cameraIdThread in startConfig and detached in onDestroy, so status messages
     * reach callbackHandler only while this instance is alive.
     */
    MessageForwardObserver statusReceiver = new MessageForwardObserver(callbackHandler);
    
    
    /**
     * 
     * 結果画面の表示
     * 
     * 
     * @param result 表示する結果コード
     */
    void showResult(int result) {
        // エラーメッセージ表示
        TextView messageView = (TextView)findViewById(R.id.nfc_summary);
        //戻りボタン表示
        findViewById(R.id.nfc_back_btn).setVisibility(View.VISIBLE);
        //接続プログレスバー非表示
        findViewById(R.id.nfc_progress).setVisibility(View.INVISIBLE);

        // Code 1 is the success view with the Wi-Fi switch layout, and each known error code picks
        // a message, with -7 and -3 sharing one. Any other value, including -1 and the 10 or 30
        // stored by the connection listeners, leaves the text empty.
        if ( result == 1 ){
            //WFi切替ボタン
            Resources rs = getResources();
            messageView.setText( rs.getString( R.string.MSG_NFC_COMP1 )+"\n\n\n" + rs.getString( R.string.MSG_NFC_COMP2 ) );
            findViewById(R.id.nfc_wifi_switch_layout).setVisibility(View.VISIBLE);
        }else{
            //WFi切替ボタン非表示
            findViewById(R.id.nfc_wifi_switch_layout).setVisibility(View.GONE);

            if ( result == -1 ){
                messageView.setText(R.string.MSG_NFC_ERR_CONNECT);
            }
            else if ( result == -5 ){
                messageView.setText(R.string.MSG_NFC_ERR_MODE);
            }
            else if ( result == -8 ){
                messageView.setText(R.string.MSG_NFC_ERR_SUPPORT);
            }
            else if ( result == -2 ){
                messageView.setText( R.string.MSG_NFC_ERR_WIFI);
            }
            else if ( result == -7 || result == -3 ){
                messageView.setText(R.string.MSG_NFC_ERR_INFO);
            }
            else if ( result == -6 ){
                messageView.setText( R.string.MSG_NFC_ERR_NOT_FOUND);
            }
            else if ( result == -4 ){
                messageView.setText( R.string.MSG_NFC_ERR_FAIL);
            }
            else {
                messageView.setText("");
            }

        }
       
    }

    
    /**
     * 
     * ハンドラにメッセージを送信する
     * 
     * 
     * @param handler メッセージ送信先のハンドラ
     * @param msg 送信するメッセージ
     */
    final synchronized void postMessage(final Handler handler, final Message msg) {
        // Synchronized with the block in onDestroy that nulls the handlers, so a message posted
        // after destruction is dropped here instead of reaching a dead screen.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
    
    
    /**
     * 
     * 待機画面の表示
     * 
     * 
     * @param withWifiWarn 端末のWi-Fi接続切替の告知を行う
     */
    void showProgress(boolean withWifiWarn) {
        //画面にプログレスバー表示
        findViewById(R.id.nfc_progress).setVisibility(View.VISIBLE);
        //WFi切替(ネットワーク)ボタン非表示
        findViewById(R.id.nfc_wifi_switch_layout).setVisibility(View.GONE);
        //戻りボタン非表示
        findViewById(R.id.nfc_back_btn).setVisibility(View.INVISIBLE);
        //待ちメッセージ
        TextView messageView = (TextView)findViewById(R.id.nfc_summary);
        // True from ProgressHandler, and from the restore path once the tag stage is over; it adds
        // the second processing line.
        if ( withWifiWarn ) {
            Resources rs = getResources();
            messageView.setText( rs.getString( R.string.MSG_NFC_PROCESSING )+"\n" +  rs.getString( R.string.MSG_NFC_PROCESSING_2 ) );
        }
        else {
            messageView.setText(R.string.MSG_NFC_PROCESSING);
        }

    }

    
    /**
     * 
     * 保存済みエラーコードのクリア
     * 
     * 
     */
    private void clearSavedError() {
        // Removes only the saved code. commit writes at once, so a restore that follows reads the
        // removed state.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //保存されている状態を削除する
        if (sp != null)
            sp.edit().remove("CA_NFCSCAN_SAVED_ERRORCODE").commit();
    }

    
    /**
     * 
     * 設定処理の開始、または処理状態の復元
     * 
     * 
     */
    final void startConfig() {
        // タグ情報があれば設定処理を開始する
        if (tagId != null && tag != null) {
            // A new tag replaces any earlier run: the old listeners are detached and the connector
            // cancelled, so results from the previous tag no longer reach this screen.
            if (configTask != null) {
                configTask.setListener(null);
            }
            // ndefMessages may be null; the task then reads the message from the tag itself.
            configTask = new NfcConfigTask(tag, tagId, ndefMessages);
            if (cameraConnection != null) {
                cameraConnection.setListener(null);
                cameraConnection.cancel();
            }
            cameraConnection = null;
            if (streamThread != null) {
                streamThread.setListener(null);
                streamThread = null;
            }
            if (cameraIdThread != null) {
                cameraIdThread = null;
            }
            // The listener is attached before start, and setListener would replay an earlier
            // result anyway, so no outcome is missed.
            configTask.setListener(configListener);
            configTask.start();
            showProgress(false);

            // The saved code belongs to an earlier screen; it is removed now and written again by
            // this screen's onDestroy.
            clearSavedError();
        } else {
            // 動作中の処理にリスナーを再設定する
            if (configTask != null) {
                // Reached when the intent carried no tag or tag ID. setListener replays any result
                // the task produced while no screen was attached.
                configTask.setListener(configListener);
            }
            if (cameraConnection != null) {
                cameraConnection.setListener(connectionListener);
            }
            if (streamThread != null) {
                streamThread.setListener(monitorListener);
            }
            if (cameraIdThread != null) {
                cameraIdThread.attachObserver(statusReceiver);
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // 前回の状態を読み出す
            if (sp != null) {
                // The code saved by the previous instance's onDestroy, or -1 when none is saved.
                errorCode = sp.getInt("CA_NFCSCAN_SAVED_ERRORCODE",
                        -1);
            }
            //保存されているエラーはクリア
            clearSavedError();

            // Activity復帰時
            if (configTask == null && cameraConnection == null
                    && streamThread == null && cameraIdThread == null) {
                // With every stage finished, the screen shows the outcome the previous instance
                // reached. Otherwise the Wi-Fi line appears only once the tag stage is over.
                showResult(errorCode);
            } else {
                // 接続処理中の場合
                showProgress(configTask == null);
            }
        }
    }

    
    /**
     * 
     * Activity終了
     * 
     * 
     * @param data 結果データ
     */
    final void finishWithResult(final Intent data) {
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    
    /**
     * 
     * キー入力
     * 
     * 
     * @param event 処理するキーイベント
     * 
     * @return 処理済みの場合true
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean ret = true;
        // Back key-down events are always consumed and finish the screen only when idle; all other
        // events go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // 接続処理が動いていなければ終了
                if (configTask == null && cameraConnection == null
                        && streamThread == null && cameraIdThread == null) {
                    Intent data = new Intent();
                    // WATCHING_MODE 1 is the same value used for the home button and for
                    // onCreate's early finishes.
                    data.putExtra("WATCHING_MODE", 1);
                    finishWithResult(data);
                }
                return ret;
            default:
                break;
            }
        }
        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    
    /**
     * 
     * アクティビティ作成
     * 
     * 
     * @param savedInstanceState 状態復元用BUNDLE
     * 
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_scan_view);
        // A screen recreated from saved state does not resume; it finishes at once with the
        // plain-exit result, keeping the outcome saved before it for onDestroy to save again.
        if (savedInstanceState != null) {
            errorCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("CA_NFCSCAN_SAVED_ERRORCODE", -1);
            Intent data = new Intent();
            data.putExtra("WATCHING_MODE",
                    1);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

        // HONEYCOMB以降ではActionBarのHOMEボタンを無効にする
        if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
        }

        // Its label switches between the decision and return strings, set by BootOptionHandler and
        // ErrorResultHandler.
        Button button = (Button)findViewById(R.id.nfc_back_btn);
        if ( button != null ){
            button.setOnClickListener( new WifiSwitchClickListener(this));
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The disconnect choice defaults to checked when none was ever saved; onPause stores the
        // current choice.
        if ( sp.getBoolean( "LC_NFC_WIFI_DISCCONECT", true )){
            ((RadioButton)findViewById( R.id.nfc_wifi_disconnect )).setChecked(true);
        }
        else{
            ((RadioButton)findViewById( R.id.nfc_wifi_no_disconnect )).setChecked(true);
        }

        // Intentが渡されてこなかった場合は終了する
        Intent intent = getIntent();
        // Without an intent the screen finishes at once with WATCHING_MODE 1, and nothing is
        // scanned.
        if (intent == null) {
            Intent data = new Intent();
            data.putExtra("WATCHING_MODE",
                    1);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        } else {
            // Intentが有効であれば処理開始
            Bundle bundle = intent.getExtras();
            // The NFC extras may be absent. Then tagId or tag is null, and startConfig takes its
            // restore path instead of starting a scan.
            tagId = bundle.getByteArray(NfcAdapter.EXTRA_ID);
            tag = bundle.getParcelable(NfcAdapter.EXTRA_TAG);
            ndefMessages = bundle
                    .getParcelableArray(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }

        boolean agree = false;
        if (sp != null) {
            agree = sp.getBoolean("license_agreement", false);
        }
        // 合意していないユーザの場合
        if (!agree) {
            // Without a stored agreement, the dialog's listeners handle the next step. startConfig
            // runs here only when agreement was already saved.
            AlertDialog.Builder agreeDialog = new AlertDialog.Builder((Activity)this);
            agreeDialog.setMessage(R.string.MSG_LICENSE_AGREEMENT);
            agreeDialog.setPositiveButton(R.string.STR_AGREE, new LicenseAgreementListener(this));
            agreeDialog.setNegativeButton(R.string.STR_NOT_AGREE, new SetupDeclineListener(this));
            agreeDialog.setOnCancelListener(new LicenseCancelListener(this));
            AlertDialog dialog = agreeDialog.create();
            dialog.show();

        }
        else {
            startConfig();
        }
    }

    
    /**
     * 
     * アクティビティ破棄
     * 
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running stages keep going after this screen is gone. Detaching the listeners stops them
        // calling into it, and a later instance's startConfig reattaches them.
        if (configTask != null) {
            configTask.setListener(null);
        }
        if (cameraConnection != null) {
            cameraConnection.setListener(null);
        }
        if (streamThread != null) {
            streamThread.setListener(null);
        }
        if (cameraIdThread != null) {
            cameraIdThread.detachObserver(statusReceiver);
        }
        // Uses the same lock as postMessage, so posts racing with destruction see either a live
        // handler or null.
        synchronized (this) {
            errorHandler = null;
            bootHandler = null;
            callbackHandler = null;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 状態を保存しておく
        if (sp != null) {
            // Saved for startConfig's restore path or for a recreated screen's onCreate to pick
            // up.
            sp.edit().putInt("CA_NFCSCAN_SAVED_ERRORCODE", errorCode).commit();
        }
    }

    
    /**
     * 
     * メニュー選択イベント
     * 
     * 
     * @param item 選択されたメニュー
     * 
     * @return 呼び出し結果
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // 処理中でなければ終了
            if (configTask == null && cameraConnection == null && streamThread == null
                    && cameraIdThread == null) {
                Intent data = new Intent();
                data.putExtra("WATCHING_MODE",
                        1);
                finishWithResult(data);
            }
        // Control falls through here after the home check, so super runs for every item, including
        // home.
        default:
            break;
        }
        ret = super.onOptionsItemSelected(item);
        return ret;
    }


    
    /**
     * 
     * アクティビティ一時停止
     * 
     */
    @Override
    public void onPause(){
        super.onPause();
        
        RadioButton button = (RadioButton)findViewById(R.id.nfc_wifi_disconnect);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Saved on every pause so the next onCreate restores the same radio choice.
        sp.edit().putBoolean( "LC_NFC_WIFI_DISCCONECT", button.isChecked()).commit();

    }

    
    /**
     * 
     * アクティビティ開始
     * 
     */
    @Override
    public void onResume(){
        super.onResume();
    }
}
