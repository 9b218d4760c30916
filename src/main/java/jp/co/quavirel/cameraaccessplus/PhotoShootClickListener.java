/*
 * Takes a photo on the remote camera when its controller is ready, choosing between a shutter
 * countdown and an immediate trigger by camera model, and disables controls afterwards.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;
import android.widget.ImageButton;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Photo shoot button: triggers photo capture with optional self-timer.
 */
final class PhotoShootClickListener implements View.OnClickListener {
    final MainActivity activity;

    PhotoShootClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        RemoteController controller = RemoteController.getInstance();
        // With no controller or an uninitialized one the click does nothing at all, not even the
        // recMode change.
        if (controller == null || !controller.isInitialized()) {
            return;
        }
        activity.recMode = 2;
        // Only models 86 and 27 use the self-timer countdown
        if (activity.cameraModel == 86
                || activity.cameraModel == 27) {
            // Called even when selfTimerSeconds is 0.
            controller.startShutterCountdown(activity.selfTimerSeconds);
            // A positive timer disables the clicked view and the photo button, shows the cancel
            // icon on the timer button and starts the local countdown; 0 seconds just disables the
            // record buttons.
            if (activity.selfTimerSeconds > 0) {
                v.setEnabled(false);
                ImageButton photoBtn = (ImageButton) activity.rootView.findViewById(R.id.photo_btn);
                if (photoBtn != null) {
                    photoBtn.setEnabled(false);
                }
                activity.setTimerButtonIcon(R.drawable.timer_btn_cancel);
                activity.startSelfTimerCountdown();
            } else {
                activity.disableRecButtons();
            }
            return;
        }
        // Every other model triggers right away, with recMode already set to 2.
        controller.triggerRecord();
        activity.disableRecButtons();
    }
}
