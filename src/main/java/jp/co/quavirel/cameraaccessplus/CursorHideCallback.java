/*
 * Runs on hideHandler's thread when the hide timer fires: clears pending, then hides the cursor.
 * Returning false leaves the message unconsumed.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

final class CursorHideCallback
implements android.os.Handler.Callback
{

	final TouchAeCursorView view;

	CursorHideCallback(TouchAeCursorView view)
	{
		this.view = view;
	}

	public final boolean handleMessage(Message message)
	{
		view.pending = false;
		view.hide();
		return false;
	}
}
