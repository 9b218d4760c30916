/*
 * Timer task that sends empty message 1 to its handler on each run; a null handler makes every run
 * a no-op.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;

import java.util.TimerTask;

final class HandlerNotifyTask extends TimerTask {
	Handler handler = null;
	final MainActivity activity;

	public HandlerNotifyTask(MainActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		if(handler != null) {
			handler.sendEmptyMessage(1);
		}
	}
}
