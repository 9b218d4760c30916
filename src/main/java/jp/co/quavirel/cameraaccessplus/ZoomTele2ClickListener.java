/*
 * Passes each click to MainActivity.handleZoomButton with zoom_t2_btn's id, letting the shared
 * handler tell this button from the others.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Zoom button: zoom tele level 2.
 */
final class ZoomTele2ClickListener implements View.OnClickListener {
    final MainActivity activity;

    ZoomTele2ClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.handleZoomButton(activity, R.id.zoom_t2_btn);
    }
}
