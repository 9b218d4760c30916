/*
 * Turns Touch AE off: clears the flag, tap time and touch point, hides any touch overlay, sends
 * brightness -100 and position -1,-1 to a ready camera, then refreshes Touch AE visibility.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Touch AE button: disables Touch AE.
 */
final class TrackingStopClickListener implements View.OnClickListener {
    final MainActivity activity;

    TrackingStopClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.touchAeEnabled = false;
        activity.touchTapTime = 0L;
        activity.touchPoint.set(-1, -1);
        if (activity.touchOverlay != null) {
            activity.touchOverlay.hide();
        }
        RemoteController controller = RemoteController.getInstance();
        if (controller != null && controller.isInitialized()) {
            // Skipped without a ready controller, though the local state above is still reset.
            controller.setBrightness(-100);
            controller.updatePosition(-1, -1);
        }
        activity.updateTouchAeVisibility();
    }
}
