/*
 * Delivers a pairing result that arrived while the screen was off or locked. On user-present, or
 * on screen-on with no keyguard, a parked cameraInfo goes to finishWithCamera and is then cleared,
 * so it is passed on only once.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenUnlockReceiver extends BroadcastReceiver {
	final InputIDActivity activity;
	
	ScreenUnlockReceiver(InputIDActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		KeyguardManager myKeyManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyLock = myKeyManager.inKeyguardRestrictedInputMode();
		String strAction = intent.getAction();

		// ロック画面を抜けたとき
		if (strAction.equals(Intent.ACTION_USER_PRESENT) || strAction.equals(Intent.ACTION_SCREEN_ON) && !isKeyLock) {
			if (activity.cameraInfo != null) {
				InputIDActivity.finishWithCamera(activity, activity.cameraInfo);
			}
			activity.cameraInfo = null;
		}
	}
}
