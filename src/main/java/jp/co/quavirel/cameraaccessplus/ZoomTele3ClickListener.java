/*
 * Passes each click to MainActivity.handleZoomButton with zoom_t3_btn's id, letting the shared
 * handler tell this button from the others.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

/**
 * Zoom button: zoom tele level 3.
 */
final class ZoomTele3ClickListener implements View.OnClickListener {
    final MainActivity activity;

    ZoomTele3ClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.handleZoomButton(activity, R.id.zoom_t3_btn);
    }
}
