package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * Hands every message to activity.handleExceptionMessage on this handler's looper thread.
 */
final class PreferenceMessageHandler extends Handler {
	final PreferenceActivity activity;
	
	PreferenceMessageHandler(PreferenceActivity activity) {
		this.activity = activity;
	}
	
	public final void handleMessage(Message message) {
		activity.handleExceptionMessage(message);
	}
}
