package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Click listener toggling the sound operation.
 */
final class StopRecordCopyClickListener implements View.OnClickListener {
    final MainActivity activity;

    StopRecordCopyClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Despite the class name, this toggles the sound operation.
        activity.toggleSoundOperation();
    }
}
