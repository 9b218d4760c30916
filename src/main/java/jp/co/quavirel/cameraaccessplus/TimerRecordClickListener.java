/*
 * Click handler that starts a recording countdown for the selected self-timer seconds once the
 * controller is initialized, switching recMode to 2.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;
import android.widget.ImageButton;

import jp.quavirel.cameraaccess.RemoteController;

final class TimerRecordClickListener implements View.OnClickListener {
	final MainActivity activity;

	TimerRecordClickListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(View view) {
		RemoteController remoteController = RemoteController.getInstance();
		if(remoteController != null && remoteController.isInitialized()) {
			activity.recMode = 2;	//セルフタイマー撮影に変更
			remoteController.startRecordingCountdown(activity.selfTimerSeconds);
			// Above 0, the record and timer buttons are disabled and the timer button shows its
			// cancel icon while the activity counts down.
			if(activity.selfTimerSeconds > 0) {	//セルフタイマーが0秒の場合はカウントダウンは実行されない
				ImageButton recBtn = (ImageButton)activity.rootView.findViewById(R.id.rec_cam_btn);
				recBtn.setEnabled(false);
				view.setEnabled(false);
				activity.setTimerButtonIcon(R.drawable.timer_btn_cancel);
				activity.startSelfTimerCountdown();
			} else {
				activity.lockRecordingControls();
			}
		}
	}
}
