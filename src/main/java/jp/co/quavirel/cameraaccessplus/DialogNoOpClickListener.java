/*
 * Ignores every dialog button click, whatever its which value, so the button has no effect beyond
 * what the dialog itself does.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Generic no-op dialog click listener.
 */
final class DialogNoOpClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DialogNoOpClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op
    }
}
