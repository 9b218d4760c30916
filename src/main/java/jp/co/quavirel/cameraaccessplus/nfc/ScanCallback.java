/*
 * Receives a fetch outcome as either an error or a success Message.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.os.Message;

interface ScanCallback {
    void onError(Message message);

    void onSuccess(Message message);
}
