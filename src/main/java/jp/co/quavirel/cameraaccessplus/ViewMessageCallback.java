/*
 * Forwards each message to MainActivity.handleViewMessage and returns false, so the owning
 * Handler's handleMessage still runs afterwards.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * runs on main-thread
 */
final class ViewMessageCallback implements Handler.Callback {
    final MainActivity activity;

    ViewMessageCallback(MainActivity activity) {
    	this.activity = activity;
    }
    
	@Override
	public final boolean handleMessage(Message msg) {
		activity.handleViewMessage(msg);
		return false;
	}
}
