/*
 * Ignores the clicked view and leaves it to MainActivity.toggleSoundOperation to decide whether
 * sound operation starts or stops.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Click listener toggling the sound operation.
 */
final class SoundOperationClickListener implements View.OnClickListener {
    final MainActivity activity;

    SoundOperationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleSoundOperation();
    }
}
