/*
 * Shows the buffering progress views when the delayed timer message set up by BufferingHandler
 * arrives, unless the activity is exiting. The landscape progress view is shown only in landscape.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class BufferingCallback implements Handler.Callback {
    final BufferingHandler owner;

    BufferingCallback(BufferingHandler owner) {
    	this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (!owner.activity.exiting) {
            View v = owner.activity.rootView.findViewById(R.id.main_buffering_progress);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            if (owner.activity.isLandscape) {
                v = owner.activity.rootView.findViewById(R.id.main_buffering_progress_land);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        // Returning false passes the message on to the Handler's own handleMessage.
        return false;
    }
}
