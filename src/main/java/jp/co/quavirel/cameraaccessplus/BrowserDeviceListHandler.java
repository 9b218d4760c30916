/*
 * Shows or hides the device list, the empty-list message and the list footer from a Handler
 * message whose arg1 equals 1 when the search has completed. Nothing changes once the activity is
 * finishing.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Updates the device list screen when a search finishes.
 */
final class BrowserDeviceListHandler extends Handler {
    final BrowserPreviewDeviceListActivity activity;

    BrowserDeviceListHandler(BrowserPreviewDeviceListActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void handleMessage(Message msg) {
		if (!activity.isFinishing()) {
			// completed then enable UI
			boolean complete = (msg.arg1 == 1);
			if (activity.listView != null)
				activity.listView.setVisibility(complete ? View.VISIBLE : View.INVISIBLE);
			// While the search runs, the no-camera message stays visible. After it completes, the
			// message shows only when the list is empty. The footer appears only for a completed
			// list that is not empty.
			int visibility = ((!complete || (activity.cameraList.size()==0)) ? View.VISIBLE : View.INVISIBLE);
			activity.findViewById(R.id.msg_no_camcorder).setVisibility(visibility);
			visibility = (!complete || activity.cameraList.size() <= 0) ? View.INVISIBLE : View.VISIBLE;
			activity.findViewById(R.id.list_footer).setVisibility(visibility);
		}
	}
}
