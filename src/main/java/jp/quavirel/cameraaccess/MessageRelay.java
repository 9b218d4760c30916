/*
 * Observer that turns each Observable update into a Message for the given Handler, attaching a
 * copy of a Bundle payload if one is passed.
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
public final class MessageRelay implements Observer {

	@SuppressWarnings("unused")
	private Handler handler = null;
	
	public MessageRelay(Handler inHandler) {
		handler = inHandler;
	}

	@Override
	public final void update(Observable server, Object data) {
		Message msg = Message.obtain();
		// Non-Bundle data fails the cast with ClassCastException; null data sends an empty
		// Message.
		if (data != null) {
			Bundle clonedBundle = new Bundle((Bundle) data);
			msg.setData(clonedBundle);
		}
		msg.setTarget(handler);
		msg.sendToTarget();
	}

}
