/*
 * Forwards Observable notifications to an Android Handler. Each update becomes a Message sent to
 * that handler, carrying a copy of the Bundle payload when one is given.
 */
package jp.quavirel.cameraaccess;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Observer;

/**
 * Observable relay
 *
 */
public class BundleRelay implements Observer {

	@SuppressWarnings("unused")
	private static final String TAG = BundleRelay.class.getSimpleName();
	@SuppressWarnings("unused")
	private Handler handler = null;
	
	public BundleRelay(Handler inHandler) {
		handler = inHandler;
	}

	@Override
	public void update(Observable server, Object data) {
		Message msg = Message.obtain();
		// The data must be a Bundle or null, or the cast throws ClassCastException. Copying the
		// mappings keeps later changes to the notifier's Bundle out of the queued message.
		if (data != null) {
			Bundle clonedBundle = new Bundle((Bundle) data);
			msg.setData(clonedBundle);
		}
		msg.setTarget(handler);
		msg.sendToTarget();
	}

}
