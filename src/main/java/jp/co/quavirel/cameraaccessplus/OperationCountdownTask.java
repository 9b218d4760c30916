/*
 * Timer task that, on each run, posts a message with what 0 to the activity's backgroundHandler.
 * arg1 carries the value given to the constructor, and arg2 carries the run index.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.util.TimerTask;

final class OperationCountdownTask extends TimerTask {
	private int soundCount = 0;
	private int sentCount = 0;
	final MainActivity activity;

	public OperationCountdownTask(MainActivity activity, int value) {
		this.activity = activity;
		soundCount = value;
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = soundCount;
		msg.arg2 = sentCount;
		// The count rises before the send, so the check below sees how many messages have gone
		// out.
		sentCount++;
		activity.backgroundHandler.sendMessage(msg);
		// Sends six messages, arg2 counting 0 to 5, then cancels itself.
		if(sentCount >= 6) {
			cancel();
		}
	}
}
