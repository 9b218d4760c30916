/*
 * Sends triggerRecord to an initialized remote camera and disables the clicked button; without a
 * ready controller nothing is sent and the button stays enabled.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Stop capture button: stops capture.
 */
final class StopCaptureClickListener implements View.OnClickListener {
    final MainActivity activity;

    StopCaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RemoteController controller = RemoteController.getInstance();
        if (controller == null || !controller.isInitialized()) {
            return;
        }
        controller.triggerRecord();
        // Disabled only after the trigger is sent, and not re-enabled here.
        v.setEnabled(false);
    }
}
