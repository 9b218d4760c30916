/*
 * Clears the pan cursor, with direction -1 and no animation, on any message; returning false lets
 * the handler's own handleMessage run too.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

final class PanCursorHideCallback implements Handler.Callback {
	final PanCursorView view;

	PanCursorHideCallback(PanCursorView view) {
		this.view = view;
	}

	@Override
	public boolean handleMessage(Message msg) {
		view.setPanDirection(-1, false);
		return false;
	}
}
