/*
 * Turns sound level readings into a count of loud bursts, using soundLevel state and timer fields
 * shared with MainActivity. Every reading goes to uiHandler as what 0. A burst is a rise to the
 * threshold followed by a fall below it, and a burst longer than minDuration adds to
 * soundLevel.count. Each valid burst reports the count as what 1 while it is within maxCount. It
 * also restarts a timer whose SoundSwitchTimerTask later hands the count on and resets it.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;
import android.util.Log;

import java.util.Timer;

final class VolumeSoundListener implements LevelListener {
    final MainActivity activity;

    VolumeSoundListener(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void onLevel(float volume) {
		// While muted after a touch, the level is pinned to the floor of the range for both
		// display and counting.
		if (activity.soundLevelMuted) {
			volume = -MainActivity.SOUND_LEVEL_RANGE;
		}
		// check UI
		if (activity.uiHandler != null) {
			Message uiMessage = Message.obtain();
			uiMessage.what = 0;
			// The level is truncated toward zero for arg1, so -12.7 becomes -12.
			uiMessage.arg1 = (int)volume;
			activity.uiHandler.sendMessage(uiMessage);
		}
		// checking
		Log.i("SoundSwitch", "volume=" + volume + "; max=" + activity.soundLevel.threshold);
		if(!activity.soundLevel.aboveThreshold && volume >= activity.soundLevel.threshold) {
			activity.soundLevel.aboveThreshold = true;
			activity.soundLevel.aboveSince = System.currentTimeMillis();
		}
		else if(activity.soundLevel.aboveThreshold && volume < activity.soundLevel.threshold) {
			boolean valid = false;
			long now = System.currentTimeMillis();
			long wait = activity.soundLevel.waitTime;
			long time = (now - activity.soundLevel.aboveSince);
			// aboveThreshold is cleared before counting, so each fall below the threshold ends at
			// most one burst.
			activity.soundLevel.aboveThreshold = false;
			// count soundswitch
			synchronized (activity.soundLevel) {
				// A burst counts only if it lasts longer than minDuration and count has not passed
				// maxCount. A burst longer than resetDuration jumps count to maxCount + 1, which
				// sets wait to 0 below so the timer fires at once. For example, with maxCount 3
				// and count 1, a short valid burst makes count 2 and keeps waitTime.
				if (time > activity.soundLevel.minDuration && activity.soundLevel.maxCount >= activity.soundLevel.count) {
					if (time > activity.soundLevel.resetDuration) {
						activity.soundLevel.count = activity.soundLevel.maxCount + 1;
					}
					else {
						++activity.soundLevel.count;
					}
					valid = true;
				}
				if (activity.soundLevel.maxCount < activity.soundLevel.count) {
					wait = 0;
				}
			}
			// potential action
			if (valid) {
				// The over-limit value set by a long burst is not reported as progress.
				if (activity.uiHandler != null && activity.soundLevel.maxCount >= activity.soundLevel.count) {
					Message uiMessage = Message.obtain();
					uiMessage.what = 1;
					uiMessage.arg1 = activity.soundLevel.count;
					activity.uiHandler.sendMessage(uiMessage);
				}
				// Each burst cancels and replaces the timer, so the count is handed on only after
				// waitTime passes with no further burst.
				if (activity.soundLevelTask != null) {
					activity.soundLevelTask.cancel();
				}
				if (activity.soundLevelTimer != null) {
					activity.soundLevelTimer.cancel();
				}
				activity.soundLevelTimer = new Timer();
				activity.soundLevelTask = new SoundSwitchTimerTask(this);
				// later
				activity.soundLevelTimer.schedule(activity.soundLevelTask, wait);
			}
		}
	}


}
