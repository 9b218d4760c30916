/*
 * Drives the buffering progress indicator on the main thread from the remote-control player state,
 * sharing bufferingTimer, bufferingTask and previousPlayerState with MainActivity. When the player
 * is ready, it either shows the progress at once or schedules a HandlerNotifyTask that later posts
 * to a BufferingCallback. When the player is not ready, it cancels any pending timer and hides the
 * progress. Each message stores the current state as the previous one for the next call.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

/**
 * main-thread
 */
final class BufferingHandler extends Handler {
    final MainActivity activity;

    BufferingHandler(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void handleMessage(final  Message message) {
		// The state is read once here but stored only at the end, so the decisions in this call
		// rest on the state from the previous call.
		final int playerState = LiveStreamingRemoteControl.getInstance().getPlayerState();
		if (LiveStreamingRemoteControl.getInstance().isPlayerReady()) {
			if (!activity.exiting) {
				// previousPlayerState holds the state seen on the previous message. If that state was 2,
				// the progress appears only after 1500 ms, with one timer at a time. Any other
				// previous state cancels the timer and shows the progress at once.
				if (activity.previousPlayerState == 2) {
					// A null timer means no delayed show is pending, so repeated messages do not
					// stack timers.
					if (activity.bufferingTimer == null) {
						activity.bufferingTimer = new Timer();
						activity.bufferingTask = new HandlerNotifyTask(activity, new Handler(new BufferingCallback(this)));
						activity.bufferingTimer.schedule(activity.bufferingTask, 1500);
					}
				}
				else {
					if (activity.bufferingTask != null) {
						activity.bufferingTask.cancel();
					}
					activity.bufferingTask = null;
					if(activity.bufferingTimer != null) {
						activity.bufferingTimer.cancel();
					}
					activity.bufferingTimer = null;
					View v = activity.rootView.findViewById(R.id.main_buffering_progress);
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (activity.isLandscape) {
						v = activity.rootView.findViewById(R.id.main_buffering_progress_land);
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else {
			// When the player is not ready, any pending delayed show is dropped so it cannot show
			// the progress again after it is hidden here.
			if (activity.bufferingTask != null) {
				activity.bufferingTask.cancel();
			}
			activity.bufferingTask = null;
			if (activity.bufferingTimer != null) {
				activity.bufferingTimer.cancel();
			}
			activity.bufferingTimer = null;
			View v = activity.rootView.findViewById(R.id.main_buffering_progress);
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
			}
			if (activity.isLandscape) {
				v = activity.rootView.findViewById(R.id.main_buffering_progress_land);
				if (v != null) {
					// The landscape view becomes GONE, while the portrait view is only INVISIBLE
					// and keeps its layout space.
					v.setVisibility(View.GONE);
				}
			}
		}
		// cache
		activity.previousPlayerState = playerState;
	}
}
