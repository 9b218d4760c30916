/*
 * Posts message 0 to the view's handler, so hiding runs on the handler's thread.
 */
package jp.co.quavirel.cameraaccessplus;

import java.util.TimerTask;

final class PanCursorHideTask extends TimerTask {
	final PanCursorView view;

	PanCursorHideTask(PanCursorView view) {
		this.view = view;
	}

	@Override
	public void run() {
        view.handler.sendEmptyMessage(0);
	}
}
