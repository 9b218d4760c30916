/*
 * Hands every message it receives to MainActivity.handleExceptionMessage and does no processing of
 * its own.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * run on ui-thread
 */
final class MainMessageHandler extends Handler {
    final MainActivity activity;

    MainMessageHandler(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void handleMessage(Message msg) {
		activity.handleExceptionMessage(msg);
	}
}
