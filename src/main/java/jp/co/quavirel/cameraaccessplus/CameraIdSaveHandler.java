/*
 * Handles the end of a pairing run. It stores a non-null camera id in the default shared
 * preferences, detaches config's callback from the static pairingThread and clears that field,
 * then passes msg.what and the id to showPairingResult.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

final class CameraIdSaveHandler implements Handler.Callback {
	final HomeOutConfig config;
	
	CameraIdSaveHandler(HomeOutConfig config) {
		this.config = config;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		String deviceId = (String) msg.obj;
		if (deviceId != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(config.getApplicationContext());
			if (sharedPreferences != null) {
				sharedPreferences.edit().putString("LC_PREFERENCE_CAMERA_ID", deviceId).commit();
			}
		}
		if (HomeOutConfig.pairingThread != null) {
			HomeOutConfig.pairingThread.detachObserver(config.pairingCallback);
		}
		HomeOutConfig.pairingThread = null;
		config.showPairingResult(msg.what, deviceId);
		// Returning false lets the owning Handler's own handleMessage run as well.
		return false;
	}
}
