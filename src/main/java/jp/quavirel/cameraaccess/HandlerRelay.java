/*
 * Forwards Observable notifications to an Android Handler as Messages, copying a Bundle payload
 * when present. WifiState accepts only this observer type.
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
public final class HandlerRelay implements Observer {

	@SuppressWarnings("unused")
	private static final String TAG = HandlerRelay.class.getSimpleName();
	@SuppressWarnings("unused")
	private Handler handler = null;
	
	public HandlerRelay(Handler inHandler) {
		handler = inHandler;
	}

	@Override
	public final void update(Observable server, Object data) {
		Message msg = Message.obtain();
		// Data must be a Bundle or null. WifiState.notifyChanged passes no data, so its observers
		// get an empty Message with what 0.
		if (data != null) {
			Bundle clonedBundle = new Bundle((Bundle) data);
			msg.setData(clonedBundle);
		}
		msg.setTarget(handler);
		msg.sendToTarget();
	}

}
