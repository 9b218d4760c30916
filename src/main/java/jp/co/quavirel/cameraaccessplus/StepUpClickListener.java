/*
 * Raises the remote camera's brightness one step per click, up to activity.aeMax, and refreshes
 * the AE parameter text.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Step up button: Brightness +1.
 */
final class StepUpClickListener implements View.OnClickListener {
    final MainActivity activity;

    StepUpClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RemoteController controller = RemoteController.getInstance();
        // Returns without effect when the controller is absent or uninitialized.
        if (controller == null || !controller.isInitialized()) {
            return;
        }
        int brightness = controller.getBrightness();
        // With aeMax 3 and brightness 2 a click sets 3, and the next click is ignored, so
        // brightness never passes aeMax here.
        if (brightness < activity.aeMax) {
            // The tap time is recorded only when brightness actually changes.
            activity.touchTapTime = System.currentTimeMillis();
            brightness++;
            controller.setBrightness(brightness);
            activity.updateAeParamText();
        }
    }
}
