package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler  {
	final MainActivity activity;

	RefreshHandler(MainActivity activity) { this.activity = activity; }

	@Override
	public void handleMessage(Message msg) {
		// Any message, whatever its what, unregisters everything.
		activity.unregisterAll();
	}
}
