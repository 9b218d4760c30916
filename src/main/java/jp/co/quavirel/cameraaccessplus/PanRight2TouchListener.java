/*
 * Forwards every touch on its view to MainActivity.handlePanTouch with that view's id, the same
 * call the other pan listeners make.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.MotionEvent;
import android.view.View;

final class PanRight2TouchListener implements View.OnTouchListener {
	final MainActivity activity;

	PanRight2TouchListener(MainActivity activity) { this.activity = activity; }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		activity.handlePanTouch(event, v.getId());
		// Returns false so the touch is not consumed.
		return false;
	}
}
