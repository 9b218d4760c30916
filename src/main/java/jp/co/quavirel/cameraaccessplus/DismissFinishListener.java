/*
 * Closes the watching-mode selector when a dialog button is clicked, reporting result -1
 * (Activity.RESULT_OK) with no data. Which button was clicked is ignored.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

final class DismissFinishListener implements android.content.DialogInterface.OnClickListener {

	final SelectingWatchingModeActivity activity;

	DismissFinishListener(SelectingWatchingModeActivity selectingwatchingmodeactivity1) {
		super();
		activity = selectingwatchingmodeactivity1;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		activity.setResult(-1, null);
		activity.finish();
	}
}
