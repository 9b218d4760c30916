/*
 * Click handler for the 5-second self-timer choice: it shows "5" and its icon, stores 5 seconds on
 * the activity and dismisses the popup.
 */
package jp.co.quavirel.cameraaccessplus;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class SelfTimer5ClickListener implements View.OnClickListener {
	final MainActivity activity;

	SelfTimer5ClickListener(MainActivity activity) { this.activity = activity; }

	@Override
	public void onClick(View v) {
		TextView selfTimerCountText = (TextView)activity.rootView.findViewById(R.id.self_timer_count);
		ImageView selfTimerIcon = (ImageView)activity.rootView.findViewById(R.id.self_timer_icon);
		// A view missing from rootView is skipped, while the seconds are still stored and the
		// popup closed.
		if(selfTimerCountText != null) {
			selfTimerCountText.setText("5");
			selfTimerCountText.setVisibility(View.VISIBLE);
		}
		if(selfTimerIcon != null) {
			selfTimerIcon.setImageResource(R.drawable.timer_icon_5);
			selfTimerIcon.setVisibility(View.VISIBLE);
		}
		activity.selfTimerSeconds = 5;	//選択秒数保存変数
		activity.selfTimerPopup.dismiss();
	}
}
