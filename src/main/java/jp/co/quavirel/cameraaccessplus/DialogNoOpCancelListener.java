/*
 * Cancelling a dialog with this listener triggers no further action; neither the dialog nor the
 * stored activity is read.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Generic no-op cancel listener.
 */
final class DialogNoOpCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    DialogNoOpCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // no-op
    }
}
