/*
 * Any button on the resume dialog, regardless of which, calls MainActivity.dismissResumeDialog;
 * cancelling takes the identical path.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Resume dialog click listener.
 */
final class ResumeDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResumeDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.dismissResumeDialog(activity);
    }
}
