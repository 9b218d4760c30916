/*
 * Forwards each message to MainActivity.handlePlayerMessage and returns false, so the owning
 * Handler's handleMessage still runs afterwards.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * run on ui-thread
 */
final class PlayerMessageCallback implements Handler.Callback {
    final MainActivity activity;

    PlayerMessageCallback(MainActivity activity) {
    	this.activity = activity;
    }
    
	@Override
	public final boolean handleMessage(Message msg) {
		activity.handlePlayerMessage(msg);
		return false;
	}
}
