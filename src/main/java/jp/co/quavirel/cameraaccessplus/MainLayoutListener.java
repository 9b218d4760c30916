/*
 * Global-layout callback that waits until the display metrics match the activity's orientation,
 * then unregisters itself and, if the video size is known, lays the screen out for that
 * orientation. In portrait it also adds the pan control. For camera models 86 and 27 it also
 * creates a video shadow for the thumbnail or stream view and adds a touch overlay.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Lays out the screen once the display matches the orientation.
 */
final class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;

    MainLayoutListener(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void onGlobalLayout() {
		// check appropriate dimension
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A layout pass that arrives before rotation finishes reports the old width and height.
		// Returning here keeps the listener registered for a later pass.
		if((activity.isLandscape && metrics.widthPixels < metrics.heightPixels) ||
				(!activity.isLandscape && metrics.widthPixels > metrics.heightPixels)) {
			return;
		}
		// invalidate
		Window w = activity.getWindow();
		View decorView = w.getDecorView();
		ViewGroup main = (ViewGroup)decorView.findViewById(android.R.id.content);
		// removeOnGlobalLayoutListener exists only from API 16, so older releases use the
		// deprecated name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			main.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		// video size not known yet
		if(activity.videoWidth == 0 || activity.videoWidth == 0) {
			return;
		}
		activity.layoutForOrientation();
		// add components
		if(!activity.isLandscape && (activity.cameraModel == 86 || activity.cameraModel == 27)) {
			// thumbnailMode 1 picks the thumbnail view; any other value picks the stream view.
			if(activity.thumbnailMode == 1) {
				activity.createVideoShadow(MainActivity.thumbnailView);
			}
			else {
				activity.createVideoShadow(MainActivity.streamView);
			}
			activity.addVideoTouchOverlay();
		}
		if(!activity.isLandscape) {
			activity.addPanControlView();
		}
	}

}
