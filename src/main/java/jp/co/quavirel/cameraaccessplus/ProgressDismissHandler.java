/*
 * On any message, hides the wait progress, dismisses any stream error dialog, clears the wait
 * state and resets the thumbnail, fullscreen and orientation fields, then sends the task to the
 * back or finishes the activity.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handler that hides the wait progress, then moves the task to the back or finishes the activity.
 */
final class ProgressDismissHandler implements Handler.Callback {
    final MainActivity activity;

    ProgressDismissHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        View wait = activity.rootView.findViewById(R.id.main_wait_progress_layout);
        if (wait != null) {
            wait.setVisibility(View.INVISIBLE);
        }
        if (activity.streamErrorDialog != null) {
            activity.streamErrorDialog.dismiss();
        }
        // Nulled in both cases, so later checks never see a dismissed dialog.
        activity.streamErrorDialog = null;
        MainActivity.clearWaitState(activity);
        MainActivity.updateThumbnailMode(activity, activity.thumbnailMode);
        activity.setFullscreen(true);
        activity.isLandscape = false;
        // A resumed activity stays alive in the background with pendingReload set for its return;
        // otherwise it is finished.
        if (activity.resumed) {
            activity.pendingReload = true;
            activity.moveTaskToBack(true);
        } else {
            activity.finish();
        }
        return false;
    }
}
