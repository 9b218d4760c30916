/*
 * Click handler that lowers the controller's brightness by one step while it is above
 * activity.aeMin. It also records the tap time and refreshes the AE text, and does nothing before
 * initialization.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

final class StepDownClickListener implements View.OnClickListener {
	final MainActivity activity;

	StepDownClickListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(View view) {
		RemoteController remoteController = RemoteController.getInstance();
		if(remoteController != null && remoteController.isInitialized()) {
			int current = remoteController.getBrightness();
			// With aeMin -3, a value of -2 drops to -3, and further taps then do nothing.
			if(current > activity.aeMin) {
				activity.touchTapTime = System.currentTimeMillis();
				remoteController.setBrightness(current - 1);
				activity.updateAeParamText();
			}
		}
	}
}
