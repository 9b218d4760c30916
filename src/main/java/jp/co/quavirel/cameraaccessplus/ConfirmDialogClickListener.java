/*
 * Any button on the confirm dialog, whatever its which value, makes the activity exit through
 * exitWithProgress, the same path as cancelling.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Confirm dialog click listener: exit.
 */
final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ConfirmDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exitWithProgress();
    }
}
