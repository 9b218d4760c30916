/*
 * Runs on its own thread to read connection details from an NFC tag and then rewrite that tag. It
 * takes the first record of the first NDEF message as a URI and parses the ampersand-separated
 * items after "://?". It checks state, completeness, revision and product type, stores the SSID,
 * key, camera IP, name and wait time, and writes a modified URI back to the tag. Every outcome
 * reaches the listener and is also kept in status or done, so a listener attached later through
 * setListener still receives it. The getters and the parsing block share the object's lock.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * NFCタグから接続情報を読み取り、タグを書き換えるスレッド
 */
public final class NfcConfigTask implements Runnable {

    /** 処理結果通知用リスナー */
    ConfigListener listener = null;



    /** NFCタグ */
    Tag tag = null;
    /** TagID */
    byte[] tagId = null;
    /** NDEFMessage列 */
    Parcelable[] ndefMessages = null;

    /** 処理を行うスレッド */
    Thread worker = null;

    //以下、接続に使用する情報
    /** 接続先SSID */
    String ssid = null;
    /** 接続キー */
    String networkKey = null;
    /** カメラのIPアドレス */
    String cameraIp = null;
    /** カメラの名称 */
    String cameraName = null;
    /** Wi-Fi接続時の猶予時間 */
    long waitTime = 0;

    /** エラー状態 */
    int status = -1;

    /** 処理完了フラグ */
    boolean done = false;


    /**
     * コンストラクタ
     * 
     * @param tag タグ
     * @param tagId タグID
     * @param ndefMessages タグに記録されたメッセージ
     */
    public NfcConfigTask(final Tag tag, final byte[] tagId,
            final Parcelable[] ndefMessages) {
        this.tag = tag;
        this.tagId = tagId;
        this.ndefMessages = ndefMessages;
    }


    /**
     * 
     * エラー報告
     * 
     * 
     * @param code エラーコード
     */
    private synchronized void reportStatus(final int code) {
        // The listener runs on the calling thread while this lock is held. A listener that calls
        // setListener(null), as CameraConnectListener does, re-enters the same lock without
        // blocking.
        if (listener != null) {
            listener.onError(code);
        }
        this.status = code;
    }

    
    /**
     * 
     * 完了報告
     * 
     * 
     */
    private synchronized void notifyComplete() {
        if (listener != null) {
            listener.onComplete();
        }
        done = true;
    }

    
    /**
     * 
     * SSID取得
     * 
     * @return SSID
     */
    public synchronized String getSsid() {
        return this.ssid;
    }

    
    /**
     * 
     * リスナー設定
     * 
     * 
     * @param listener 設定リスナー
     */
    public synchronized void setListener(
            final ConfigListener listener) {
        this.listener = listener;
        // すでにエラーが通知されている場合や完了している場合もすぐに分かるように
        // 最新の状態を送出しておく
        if (listener != null) {
            // status stays -1 until an error, so a listener attached after the task finished still
            // receives the stored error or completion at once, on the caller's thread.
            if (status >= 0) {
                listener.onError(status);
            }
            if (done) {
                listener.onComplete();
            }
        }
    }
    
    
    /**
     * 
     * ネットワークキー取得
     * 
     * 
     * @return ネットワークキー
     */
    public synchronized String getNetworkKey() {
        return this.networkKey;
    }
    
    
    /**
     * 
     * IPアドレス取得
     * 
     * @return IPアドレス
     */
    public synchronized String getCameraIp() {
        return this.cameraIp;
    }
    
    
    /**
     * 
     * カメラ名取得
     * 
     * @return カメラ名
     */
    public synchronized String getCameraName() {
        return this.cameraName;
    }
    
    
    /**
     * 
     * 猶予時間取得
     * 
     * 
     * @return 猶予時間
     */
    public synchronized long getWaitTime() {
        return this.waitTime;
    }
    
    
    /**
     * 
     * 処理スレッド開始
     * @return 常にtrue
     */
    public boolean start() {
        // run executes on this new thread, so listener callbacks from it arrive off the UI thread.
        worker = new Thread(this);
        worker.start();
        return true;
    }

    
    /* NDEFデータから接続情報を取得し、タグを書き換える */
    @Override
    public final void run() {
        // NDEFメッセージ取得
        NdefMessage message = null;
        // Messages delivered with the intent are preferred; only when none came does it read from
        // the tag itself.
        if (ndefMessages != null && ndefMessages.length > 0) {
            message = (NdefMessage)ndefMessages[0];
        } else {
            message = NdefHelper.readMessage(tag);
        }
        // メッセージが無ければエラー
        if (message == null) {
            reportStatus(1);
            return;
        }

        Uri uri = NdefHelper.toUri(message.getRecords()[0]);

        if (uri == null) {
            reportStatus(1);
            return;
        }

        String uriStr = uri.toString();

        // 接続情報存在チェック
        int offset = uriStr.indexOf("://?");
        if (offset == -1) {
            reportStatus(2);
            return;
        }

        String info = uriStr.substring(offset + 4);
        // A limit of 0 drops trailing empty strings, so a trailing "&" adds no item.
        String[] datas = info.split("&", 0);

        boolean st = false;
        boolean ng = false;
        
        int itemIndex;

        //状態チェック
        for (itemIndex = 0; itemIndex < datas.length; itemIndex++) {
            // When a key repeats, its last occurrence decides. A missing _st or _ng leaves the
            // flag false and ends with code 4.
            if (datas[itemIndex].startsWith("_st=")) {
                st = datas[itemIndex].equals("_st=1");
            }
            if (datas[itemIndex].startsWith("_ng=")) {
                ng = datas[itemIndex].equals("_ng=0");
            }
        }
        if (!st || !ng) {
            reportStatus(4);
            return;
        }
        String revision = null;
        String productType = null;
        int property = 0;
        // Held while the fields are assigned, so the synchronized getters never see a half-filled
        // set from another thread.
        synchronized (this) {
            for (itemIndex = 0; itemIndex < datas.length; itemIndex++) {
                if (datas[itemIndex].startsWith("_ssid=")) {
                    // Each prefix is cut off by its length, here 6 for "_ssid=". The SSID and
                    // camera name are URL-decoded; the key and IP are taken as written.
                    this.ssid = datas[itemIndex].substring(6,
                            datas[itemIndex].length());
                    try {
                        this.ssid = URLDecoder.decode(ssid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // デコードせずそのまま使う
                    }
                    property++;
                }
                if (datas[itemIndex].startsWith("_nkey=")) {
                    this.networkKey = datas[itemIndex].substring(6,
                            datas[itemIndex].length());
                    property++;
                }
                if (datas[itemIndex].startsWith("_wtime=")) {
                    try {
                        // A non-numeric wait time leaves waitTime at 0 and adds nothing to
                        // property, so the seven-item check below fails with code 2.
                        this.waitTime = Long.valueOf(datas[itemIndex].substring(
                                7, datas[itemIndex].length()));
                        property++;
                    } catch (NumberFormatException e) {
                        // 猶予時間は処理継続・デフォルトとする
                    }
                }
                if (datas[itemIndex].startsWith("_cip=")) {
                    this.cameraIp = datas[itemIndex].substring(5,
                            datas[itemIndex].length());
                    property++;
                }
                if (datas[itemIndex].startsWith("mn=")) {
                    this.cameraName = datas[itemIndex].substring(3,
                            datas[itemIndex].length());
                    try {
                        this.cameraName = URLDecoder.decode(this.cameraName,
                                "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // デコードせずそのまま使う
                    }
                    property++;
                }
                if (datas[itemIndex].startsWith("_rev=")) {
                    revision = datas[itemIndex].substring(5,
                            datas[itemIndex].length());
                    property++;
                }
                if (datas[itemIndex].startsWith("pdt=")) {
                    productType = datas[itemIndex].substring(4,
                            datas[itemIndex].length());
                    property++;
                }
            }
        }

        // 必要なデータが全部あるか？
        if (property < 7) {
            reportStatus(2);
            return;
        }
        
        //リビジョンチェック
        if ( !"01.01".equals(revision)){
            reportStatus(3);
            return;
        }

        //プロダクト種別
        if ( !"dvc".equals(productType)){
            reportStatus(3);
            return;
        }

        StringBuffer rewriteUrl = new StringBuffer(187);

        // Example: items [_st=1, pdt=dvc, mn=A] become "://?_st=1&pdt=ca&mn=A&aid=a01-ca". The
        // first item is preceded by "?", the rest by "&", and no scheme is written.
        rewriteUrl.append("://");
        //pdtを変更(dvc->ca) + aid追加
        for (itemIndex = 0; itemIndex < datas.length; itemIndex++) {
            if (itemIndex == 0) {
                rewriteUrl.append("?");
            } else {
                rewriteUrl.append("&");
            }
            //機種種別をCameraAccessに変更
            if ( datas[itemIndex].startsWith("pdt=")){
                rewriteUrl.append("pdt=ca");
            }else{
                rewriteUrl.append(datas[itemIndex]);
            }
            
            //AID追加
            if ( datas[itemIndex].startsWith("mn")){
                rewriteUrl.append("&aid=a01-ca");
            }
        }

        NdefRecord record = NdefRecord.createUri(Uri.parse(rewriteUrl
                .toString()));
        NdefMessage rewriteMessage = new NdefMessage(
                new NdefRecord[] {
                    record
                });

        // A failed write reports code 1, the same code as a missing or unreadable message.
        if (!NdefHelper.writeMessage(tag, rewriteMessage)) {
            // 書き込み失敗
            reportStatus(1);
            return;
        }

        // 完了報告
        notifyComplete();
        return;
    }

}
