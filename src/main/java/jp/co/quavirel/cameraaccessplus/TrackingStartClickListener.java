/*
 * Turns Touch AE on: sets the flag, hides the clicked button, resets tap time and touch point,
 * sends brightness 0 and the point to a ready camera, then refreshes visibility and AE text.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Touch AE button: enables Touch AE.
 */
final class TrackingStartClickListener implements View.OnClickListener {
    final MainActivity activity;

    TrackingStartClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.touchAeEnabled = true;
        v.setVisibility(View.GONE);
        activity.touchTapTime = 0L;
        // -1,-1 marks no chosen point and is also what the camera receives below.
        activity.touchPoint.set(-1, -1);
        RemoteController controller = RemoteController.getInstance();
        // The UI updates below run even when no ready controller exists.
        if (controller != null && controller.isInitialized()) {
            controller.setBrightness(0);
            controller.updatePosition(activity.touchPoint.x, activity.touchPoint.y);
        }
        activity.updateTouchAeVisibility();
        activity.updateAeParamText();
    }
}
