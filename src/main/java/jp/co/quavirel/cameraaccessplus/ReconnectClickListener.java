/*
 * Sends each click to MainActivity.toggleCameraRec without reading the view, the same action
 * ControlClickListener performs.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Click listener calling toggleCameraRec.
 */
final class ReconnectClickListener implements View.OnClickListener {
    final MainActivity activity;

    ReconnectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleCameraRec();
    }
}
