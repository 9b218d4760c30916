package jp.co.quavirel.cameraaccessplus;

import android.content.pm.ActivityInfo;

/**
 * Switches the requested orientation to user-controlled, once.
 */
final class UserOrientationRunnable implements Runnable {
    final MainActivity activity;

    UserOrientationRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // userOrientationSet guards this, so only the first run changes the requested
        // orientation.
        if (!activity.userOrientationSet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            // Set after the change; later runs leave the orientation alone.
            activity.userOrientationSet = true;
        }
    }
}
