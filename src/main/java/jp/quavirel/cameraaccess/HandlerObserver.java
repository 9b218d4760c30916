/*
 * Forwards each Observable notification to an Android Handler. It copies the Message passed as
 * arg, so the shared original is never queued, and sends the copy.
 */
package jp.quavirel.cameraaccess;

import android.os.Handler;
import android.os.Message;

import java.util.Observable;
import java.util.Observer;

public final class HandlerObserver implements Observer {
    
    private Handler handler;
    
    public HandlerObserver(Handler handler) {
        this.handler = handler;
    }
    
    @Override
	public final void update(final Observable observable, final Object arg) {
    	Message sendMsg = Message.obtain((Message)arg);
    	sendMsg.setTarget(this.handler);
        sendMsg.sendToTarget();
    }

}
