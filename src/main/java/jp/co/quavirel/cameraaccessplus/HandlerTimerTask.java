/*
 * TimerTask that sends an empty message (what 0) to the given handler when the timer fires, moving
 * the work onto that handler's thread; a null handler makes it do nothing.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;

import java.util.TimerTask;

final class HandlerTimerTask extends TimerTask {
    final MainActivity activity;
	private final Handler handler;

    HandlerTimerTask(MainActivity activity, Handler handler) {
    	this.activity = activity;
    	this.handler = handler;
    }

	@Override
	public final void run() {
		// Handler
		if (handler != null) {
			handler.sendEmptyMessage(0);
		}
	}
}
