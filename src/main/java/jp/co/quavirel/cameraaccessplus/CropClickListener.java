/*
 * On click, advances the crop mode through cycleCropMode, then disables the record, pause, photo
 * and timer buttons looked up from rootView.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Calls cycleCropMode and disables the record, pause, photo and timer buttons.
 */
final class CropClickListener implements View.OnClickListener {
    final MainActivity activity;

    CropClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The crop change comes first; the buttons disabled afterwards are not re-enabled here, so
        // other code must turn them back on.
        activity.cycleCropMode();
        View recCam = activity.rootView.findViewById(R.id.rec_cam_btn);
        // Each lookup is null-checked, so a layout without one of these buttons is skipped instead
        // of throwing.
        if (recCam != null) {
            recCam.setEnabled(false);
        }
        View pauseBtn = activity.rootView.findViewById(R.id.rec_cam_pause_btn);
        if (pauseBtn != null) {
            pauseBtn.setEnabled(false);
        }
        View photoBtn = activity.rootView.findViewById(R.id.photo_btn);
        if (photoBtn != null) {
            photoBtn.setEnabled(false);
        }
        activity.setTimerButtonEnabled(false);
    }
}
