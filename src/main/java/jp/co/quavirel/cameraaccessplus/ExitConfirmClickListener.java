/*
 * Confirming exit first clears MainActivity's cached static state, then leaves through
 * exitWithProgress.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * Confirm dialog click listener: clear cached state and exit.
 */
final class ExitConfirmClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitConfirmClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing runs before exiting, so the exit path already sees the reset state.
        MainActivity.clearCachedState();
        activity.exitWithProgress();
    }
}
