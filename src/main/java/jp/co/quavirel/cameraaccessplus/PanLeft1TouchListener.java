/*
 * Forwards every touch on its view to MainActivity.handlePanTouch with that view's id, the same
 * call the other pan listeners make.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.MotionEvent;
import android.view.View;

final class PanLeft1TouchListener implements View.OnTouchListener {
	final MainActivity activity;

	PanLeft1TouchListener(MainActivity activity) { this.activity = activity; }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed.
		activity.handlePanTouch(event, v.getId());
		return false;
	}
}
