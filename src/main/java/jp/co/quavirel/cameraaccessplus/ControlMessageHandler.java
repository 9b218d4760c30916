package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

/**
 * Passes every message unchanged to PreferenceActivity.handleRecordingStatusMessage on this handler's looper thread.
 */
final class ControlMessageHandler extends Handler {
	final PreferenceActivity activity;

	ControlMessageHandler(PreferenceActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message message) {
		PreferenceActivity.handleRecordingStatusMessage(activity, message);
	}
}
