/*
 * When the confirm dialog is cancelled, such as by the back key, the activity exits through
 * exitWithProgress, exactly as a button click does.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Confirm dialog cancel listener: exit.
 */
final class ConfirmDialogCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    ConfirmDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.exitWithProgress();
    }
}
