/*
 * Wraps a discovered tag in whichever NDEF access object its technology list offers first, either
 * Ndef or NdefFormatable, never both.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;

/**
 * NDEFタグ
 */
public final class NdefTagHandle {
    
    /** NDEFタグ処理ハンドル */
    Ndef ndef = null;

    /** NDEFフォーマットタグ処理ハンドル */
    NdefFormatable formatable = null;

    /**
     * コンストラクタ
     * 
     * @param tag タグ情報
     */
    private NdefTagHandle(final Tag tag) {
        // タグが対応する技術から処理ハンドルを取得
        String[] methodList = tag.getTechList();
        for (int i = 0; i < methodList.length; i++) {
            String method = methodList[i];
            // The loop stops at the first match, so a tag listing both technologies gets only the
            // one named earlier.
            if (method.equals(Ndef.class.getName())) {
                ndef = Ndef.get(tag);
                break;
            } else if (method.equals(NdefFormatable.class.getName())) {
                formatable = NdefFormatable.get(tag);
                break;
            }
        }
    }


    static NdefTagHandle open(final Tag tag) {
        NdefTagHandle handle = new NdefTagHandle(tag);
        // A tag with neither technology yields null instead of an empty handle, so callers must
        // check the result.
        if (handle.ndef == null && handle.formatable == null) {
            return null;
        }
        return handle;
    }

    
    /**
     * 
     * 切断
     * 
     * @throws IOException
     */
    public void close() throws IOException{
        // At most one field is set, so only that object is closed.
        if (ndef != null) {
            this.ndef.close();
        }
        else if (this.formatable != null) {
            this.formatable.close();
        }
    }
}
