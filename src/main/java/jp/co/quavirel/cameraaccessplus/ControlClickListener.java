/*
 * Forwards each click to MainActivity.toggleCameraRec without reading the clicked view;
 * ReconnectClickListener does exactly the same.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Click listener calling toggleCameraRec.
 */
final class ControlClickListener implements View.OnClickListener {
    final MainActivity activity;

    ControlClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleCameraRec();
    }
}
