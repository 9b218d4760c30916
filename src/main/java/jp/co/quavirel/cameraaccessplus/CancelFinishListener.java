/*
 * Closes the watching-mode selector when its dialog is cancelled, reporting result -1
 * (Activity.RESULT_OK) with no data intent.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

final class CancelFinishListener
implements android.content.DialogInterface.OnCancelListener
{

	final SelectingWatchingModeActivity activity;

	CancelFinishListener(SelectingWatchingModeActivity selectingwatchingmodeactivity1)
	{
		super();
		activity = selectingwatchingmodeactivity1;
	}

	public final void onCancel(DialogInterface dialoginterface)
	{
		activity.setResult(-1, null);
		activity.finish();
	}
}
