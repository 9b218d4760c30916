/*
 * When UPDATE_PLAYER_INFO carries code 10, checks whether streaming has run past the current
 * stream timeout. If it has, a play-limit error is shown once.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

final class PlayLimitCallback implements Handler.Callback {
	final PreferenceActivity activity;

	PlayLimitCallback(PreferenceActivity activity) {
		this.activity = activity;
	}

	public final boolean handleMessage(Message message) {
		Bundle bundle = message.getData();
		if (bundle == null) {
			return false;
		}
		// A missing key reads as 0 and falls to default. Code 10 also falls through to default
		// when the limit has not been reached.
		switch (bundle.getInt("UPDATE_PLAYER_INFO")) {
		case 10:
			long timeout = LiveStreamingRemoteControl.refreshStreamTimeout(activity, false);
			// A negative startingTime skips the check. disconnectShown keeps the error from
			// showing twice.
			if (activity.startingTime >= 0L && System.currentTimeMillis() - activity.startingTime >= timeout && !activity.disconnectShown) {
				PreferenceActivity.markDisconnectShown(activity);
				int msgId;
				// Only a timeout of exactly 600000 ms (10 minutes) selects the cellular message.
				if (timeout == 600000L) {
					msgId = R.string.MSG_PLAY_LIMIT_CELLULAR;
				} else {
					msgId = R.string.MSG_PLAY_LIMIT;
				}
				activity.showStreamingError(msgId);
				return false;
			}
		default:
			break;
		}
		return false;
	}
}
