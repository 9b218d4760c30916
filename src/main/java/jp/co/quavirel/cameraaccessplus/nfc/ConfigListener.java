package jp.co.quavirel.cameraaccessplus.nfc;

/**
 * Each run delivers one of these, either directly or replayed by NfcConfigTask.setListener.
 */
public interface ConfigListener{
    /**
     * 成功
     */
    public void onComplete();
    
    /**
     * エラー通知
     * 
     * @param code 1: 読み取りまたは書き込みの失敗,
     * 2: 接続情報の不足,
     * 3: 非対応のリビジョンまたは製品種別,
     * 4: 非対応の状態
     */
    public void onError(int code);
}
