package jp.co.quavirel.cameraaccessplus;

import android.view.View;

import jp.quavirel.cameraaccess.RemoteController;

final class SelfTimerClickListener implements View.OnClickListener {
	final MainActivity activity;

	SelfTimerClickListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(View view) {
		//カウントダウン機能が動作しているかを確認する
		RemoteController remoteController = RemoteController.getInstance();
		// A null controller counts as no countdown, so the tap opens the self-timer choice; a running
		// countdown is cancelled instead.
		boolean isActiveCountdown = remoteController != null ? remoteController.isCountdownActive() : false;
		if(isActiveCountdown) {
			remoteController.stopCountdown();
		} else {
			activity.showSelfTimerPopup(view);
		}
	}
}
