/*
 * Bridges Observable notifications to a Handler. Each non-null argument, which must be a Message,
 * is copied before sending, so the original can be stored and sent to other observers.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Observer;

public final class MessageForwarder implements Observer {
	Handler handler = null;
	
	public MessageForwarder(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void update(Observable o, Object arg) {
		if (arg != null) {
			Message msg = Message.obtain((Message) arg);
			msg.setTarget(handler);
			msg.sendToTarget();
		}
	}
}
