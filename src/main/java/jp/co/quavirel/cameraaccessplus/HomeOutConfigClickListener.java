/*
 * Routes a click in the watching-mode selector to the activity's startHomeOutConfig step.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

final class HomeOutConfigClickListener implements android.view.View.OnClickListener {

	final SelectingWatchingModeActivity activity;

	HomeOutConfigClickListener(SelectingWatchingModeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Delegates to activity.startHomeOutConfig; the clicked view is ignored.
	 */
	public final void onClick(View view) {
		activity.startHomeOutConfig();
	}
}
