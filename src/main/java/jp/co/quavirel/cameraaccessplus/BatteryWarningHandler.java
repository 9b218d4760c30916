package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.BatteryState;

final class BatteryWarningHandler extends Handler {
	final PreferenceActivity activity;

	BatteryWarningHandler(PreferenceActivity activity) {
		this.activity = activity;
	}

   public final void handleMessage(Message message) {
      int percent = BatteryState.getInstance().getLevel();
      // Any message triggers the check. It warns when plugged is -1 and level is below 5,
      // unless a warning already shows.
      if (BatteryState.getInstance().getPlugged() == -1 && percent < 5 && !activity.disconnectShown) {
      	PreferenceActivity.markDisconnectShown(activity);
         activity.showStreamingError(R.string.MSG_MOBLE_LITTLE_BATTERY);
      }
   }
}
