package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * Passes every message unchanged to PreferenceActivity.handleCameraStateMessage on this handler's looper thread.
 */
final class ForwardingHandler extends Handler {
	final PreferenceActivity activity;

	ForwardingHandler(PreferenceActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
		PreferenceActivity.handleCameraStateMessage(activity, message);
	}
}
