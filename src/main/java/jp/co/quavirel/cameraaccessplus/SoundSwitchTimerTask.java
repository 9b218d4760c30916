/*
 * Timer task scheduled by VolumeSoundListener. When the wait ends, it takes the shared sound
 * switch count and resets it under the soundLevel lock, then sends it to the activity's uiHandler
 * as arg1 of a what-2 message.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.util.TimerTask;

final class SoundSwitchTimerTask extends TimerTask {
	final VolumeSoundListener listener;
	
	SoundSwitchTimerTask(VolumeSoundListener listener) {
		this.listener = listener;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public final void run() {
		final int soundSwitchCount;
		//reset
		synchronized(listener.activity.soundLevel) {
			soundSwitchCount = listener.activity.soundLevel.count;
			listener.activity.soundLevel.count = 0;
		}
		// report the counted switches
		Message msg = Message.obtain();
		msg.what = 2;
		msg.arg1 = soundSwitchCount;
		listener.activity.uiHandler.sendMessage(msg );
	}
}
