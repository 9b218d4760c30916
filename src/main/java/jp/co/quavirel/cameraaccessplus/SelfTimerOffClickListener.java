/*
 * Click handler for the off choice in the self-timer popup: it resets the timer button icon, hides
 * the count text and icon, stores 0 seconds and closes the popup.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class SelfTimerOffClickListener implements View.OnClickListener {
	final MainActivity activity;

	SelfTimerOffClickListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(View v) {
		//セルフタイマーアイコン変更
		activity.setTimerButtonIcon(R.drawable.timer_btn_0);
		//秒数表示非表示
		TextView selfTimerCountText = (TextView)activity.rootView.findViewById(R.id.self_timer_count);
		ImageView selfTimerIcon = (ImageView)activity.rootView.findViewById(R.id.self_timer_icon);
		if(selfTimerCountText != null) {
			selfTimerCountText.setVisibility(View.INVISIBLE);
		}
		if(selfTimerIcon != null) {
			selfTimerIcon.setVisibility(View.INVISIBLE);
		}
		// With 0 stored, TimerRecordClickListener skips the countdown and locks the recording
		// controls at once.
		activity.selfTimerSeconds = 0;	//選択秒数保存変数
		activity.selfTimerPopup.dismiss();
	}
}
