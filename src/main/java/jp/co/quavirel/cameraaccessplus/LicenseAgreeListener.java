/*
 * Records acceptance of the license by saving license_agreement = true in the default shared
 * preferences when the dialog button is clicked.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class LicenseAgreeListener implements android.content.DialogInterface.OnClickListener {

	final SelectingWatchingModeActivity activity;

	LicenseAgreeListener(SelectingWatchingModeActivity selectingwatchingmodeactivity1) {
		super();
		activity = selectingwatchingmodeactivity1;
	}

	public final void onClick(DialogInterface dialoginterface, int i) {
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("license_agreement", true);
			// commit writes synchronously. If no preferences object is available, nothing is
			// saved.
			editor.commit();
		}
	}
}
