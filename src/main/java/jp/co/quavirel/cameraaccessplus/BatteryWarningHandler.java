package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.BatteryStatus;

final class BatteryWarningHandler extends Handler {
	final PreferenceActivity activity;

	BatteryWarningHandler(PreferenceActivity preferenceactivity1) {
		super();
		activity = preferenceactivity1;
	}

   public final void handleMessage(Message message) {
      int percent = BatteryStatus.getInstance().getLevel();
      // Any message triggers the check. It warns when charge state is -1 and level is below 5,
      // unless a warning already shows.
      if (BatteryStatus.getInstance().getChargeState() == -1 && percent < 5 && !activity.warningShown) {
      	PreferenceActivity.access$700(activity);
         activity.showWarning(R.string.MSG_MOBLE_LITTLE_BATTERY);
      }
   }
}
