/*
 * Reads and writes NDEF messages on an NFC tag through NdefTagHandle, which exposes the tag's Ndef
 * and formatable technologies. Each operation opens a handle, connects, does one read, write or
 * format, and closes the handle in finally. The connection is therefore released after success and
 * after an IOException or FormatException alike. Failures reach callers only as a null message or
 * a false result, never as a thrown exception.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.io.IOException;

/**
 * NDEFタグの読み書き
 */
final class NdefHelper {

    private NdefHelper() {
    }

    /**
     * 
     * タグからNDEFメッセージを読み出す
     * 
     * @param tag タグ
     * @return 読み出したメッセージ。読めない場合やフォーマット前のタグはnull
     */
    static NdefMessage readMessage(final Tag tag) {
        // A null handle means the tag could not be opened, so the method returns null at once with
        // nothing to close.
        NdefTagHandle handle = NdefTagHandle.open(tag);
        if (handle == null) {
            return null;
        }
        NdefMessage message = null;
        try {
            // An unformatted tag holds no message yet.
            if (handle.ndef != null) {
                handle.ndef.connect();
                message = handle.ndef.getNdefMessage();
            }
        } catch (IOException e) {
            message = null;
        } catch (FormatException e) {
            message = null;
        } finally {
            try {
                // Runs on every path, including the unformatted-tag read, which never connects.
                handle.close();
            } catch (IOException e) {
                // 切断失敗は無視する
            }
        }
        return message;
    }

    /**
     * 
     * レコードをURIに変換する
     * 
     * @param record NDEFレコード
     * @return URI。URIを持たないレコードはnull
     */
    static Uri toUri(final NdefRecord record) {
        return record.toUri();
    }

    /**
     * 
     * タグにNDEFメッセージを書き込む
     * 
     * @param tag タグ
     * @param message 書き込むメッセージ
     * @return 書き込めた場合true
     */
    static boolean writeMessage(final Tag tag, final NdefMessage message) {
        NdefTagHandle handle = NdefTagHandle.open(tag);
        if (handle == null) {
            return false;
        }
        boolean written = false;
        try {
            if (handle.ndef != null) {
                handle.ndef.connect();
                // A read-only tag is not written and gives false, without an exception.
                if (handle.ndef.isWritable()) {
                    handle.ndef.writeNdefMessage(message);
                    written = true;
                }
            } else {
                // An unformatted tag is formatted with the message as its first content.
                handle.formatable.connect();
                handle.formatable.format(message);
                written = true;
            }
        } catch (IOException e) {
            written = false;
        } catch (FormatException e) {
            written = false;
        } finally {
            try {
                handle.close();
            } catch (IOException e) {
                // 切断失敗は無視する
            }
        }
        return written;
    }
}
