/*
 * Fires on the Timer thread and only posts an empty message to hideHandler, which then hides the
 * cursor.
 */
package jp.co.quavirel.cameraaccessplus;

import java.util.TimerTask;

final class CursorHideTask extends TimerTask {

	final TouchAeCursorView view;

	CursorHideTask(TouchAeCursorView view)
	{
		this.view = view;
	}

	public final void run()
	{
		view.hideHandler.sendEmptyMessage(0);
	}
}
