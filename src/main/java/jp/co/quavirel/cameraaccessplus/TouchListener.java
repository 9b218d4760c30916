/*
 * When touch AE is enabled, passes the position of each ACTION_DOWN to
 * MainActivity.setTouchAeRect. Returning false lets the view still handle the touch.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener {
    final MainActivity activity;

    TouchListener(MainActivity activity) {
    	this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
		if (activity.touchAeEnabled) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				activity.setTouchAeRect(event.getX(), event.getY());
			}
		}
		return false;
	}
}
