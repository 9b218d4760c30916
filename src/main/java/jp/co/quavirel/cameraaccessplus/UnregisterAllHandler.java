/*
 * Built with the no-argument Handler constructor, so messages run on the looper of the creating
 * thread, where each calls MainActivity.unregisterAll.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

final class UnregisterAllHandler extends Handler  {
	final MainActivity activity;

	UnregisterAllHandler(MainActivity activity) { this.activity = activity; }

	@Override
	public void handleMessage(Message msg) {
		// Any message, whatever its what, unregisters everything.
		activity.unregisterAll();
	}
}
