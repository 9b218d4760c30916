/*
 * Cancelling the resume dialog calls MainActivity.dismissResumeDialog, the same static call its
 * click listener makes, so both paths end alike.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Resume dialog cancel listener.
 */
final class ResumeDialogCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    ResumeDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MainActivity.dismissResumeDialog(activity);
    }
}
