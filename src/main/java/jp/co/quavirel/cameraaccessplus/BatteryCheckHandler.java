/*
 * Handler that, on any message, polls the shared battery state and stops recording and shows a
 * low-battery dialog when the plug state is -1 and the level is below 5.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.BatteryState;

final class BatteryCheckHandler extends Handler {
	final MainActivity activity;

	BatteryCheckHandler(MainActivity activity) { this.activity = activity; }

	@Override
	public void handleMessage(Message msg) {
		int level = BatteryState.getInstance().getLevel();
		if(BatteryState.getInstance().getPlugged() == -1 &&  // Batery-Plug : -1
				level < 5) {
			// Nothing happens while activity.errorShown is set.
			if(!activity.errorShown) {
				activity.stopRecordingForBattery();
				activity.showMessageDialog(R.string.MSG_MOBLE_LITTLE_BATTERY);
			}
		}
	}
}
