/*
 * Enforces a play-time limit. Messages whose bundle holds UPDATE_PLAYER_INFO 10 record the start
 * time on first arrival. Once the elapsed time reaches the timeout from refreshStreamTimeout, they
 * stop the player and show a limit message.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

final class PlayerInfoHandler extends Handler {
    final MainActivity activity;

    PlayerInfoHandler(MainActivity activity) {
    	this.activity = activity;
    }
	
	/*(non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public final void handleMessage(Message msg) {
			final Bundle bundle = msg.getData();
			if (bundle != null) {
				final int updateMessageId = bundle.getInt("UPDATE_PLAYER_INFO");
				switch (updateMessageId) {
				//player information
				case 10:
					final long lastPosition = LiveStreamingRemoteControl.getInstance().getLastPosition();
					
					// startingTime -1 means not started; it is set only while no error has been
					// shown.
					if(activity.startingTime == -1 && !activity.errorShown) {
						activity.startingTime = System.currentTimeMillis();
					}
	
					long streamTimeout = LiveStreamingRemoteControl.refreshStreamTimeout(activity, false);
					if(activity.startingTime >= 0 && (System.currentTimeMillis() - activity.startingTime) >= streamTimeout) {
						if(!activity.errorShown) {
							activity.stopPlayer();
							// A timeout of exactly 600000 ms (10 minutes) selects the cellular
							// limit text; any other timeout selects the general one.
							final int resourceText = (streamTimeout == 10 * 60 * 1000) ?
									R.string.MSG_PLAY_LIMIT_CELLULAR : R.string.MSG_PLAY_LIMIT;
							activity.showMessageDialog(resourceText);
						}
					}
					break;
				default:
					break;
				}
			}
	}
}
