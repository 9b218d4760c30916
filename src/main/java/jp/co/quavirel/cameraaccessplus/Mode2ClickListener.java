/*
 * Button handler in the watching-mode selector that picks mode 2. The clicked view is ignored.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class Mode2ClickListener implements android.view.View.OnClickListener {

	final SelectingWatchingModeActivity activity;

	Mode2ClickListener(SelectingWatchingModeActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		// The choice travels as the int extra WATCHING_MODE.
		Intent intent = new Intent();
		intent.putExtra("WATCHING_MODE", 2);
		// RESULT_OK carries WATCHING_MODE 2 back to the caller, then the selector
		// closes.
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
