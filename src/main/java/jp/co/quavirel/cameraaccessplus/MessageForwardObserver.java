/*
 * Observer that copies each non-null Message it is notified with, points the copy at its handler
 * and sends it, leaving the original untouched.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Observer;

public final class MessageForwardObserver implements Observer {
	Handler handler = null;
	public MessageForwardObserver(Handler handler) {
		this.handler = handler;
	}

	@Override
    public void update(Observable observable, Object data) {
        if (data != null) {
        	Message msg = Message.obtain((Message)data);
        	msg.setTarget(handler);
        	msg.sendToTarget();
        }
    }

}
