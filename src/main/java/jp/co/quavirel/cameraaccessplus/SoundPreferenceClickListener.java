package jp.co.quavirel.cameraaccessplus;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

final class SoundPreferenceClickListener implements Preference.OnPreferenceClickListener {
	final PreferenceActivity activity;

	SoundPreferenceClickListener(PreferenceActivity activity) { this.activity = activity; }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Called before the new activity is started.
		PreferenceActivity.suppressResume(activity);
		Intent fireIntent = new Intent(activity, PreferenceActivity.class);
		fireIntent.setAction(Intent.ACTION_VIEW);
		fireIntent.putExtra("EXTRAS_CURRENT_REC_STATE_ON_CAM", activity.camRecState);
		fireIntent.putExtra("EXTRAS_STARTING_TIME", activity.startingTime);
		fireIntent.putExtra("EXTRAS_ERROR_STREAMING", PreferenceActivity.errorStreaming);
		fireIntent.putExtra("EXTRAS_CAMERA_MODEL", activity.cameraModel);
		fireIntent.setData(Uri.parse("preference://soundpreference"));
		activity.startActivity(fireIntent);
		// Returning false means the click is not treated as consumed.
		return false;
	}
}
