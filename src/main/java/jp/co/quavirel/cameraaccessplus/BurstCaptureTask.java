package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.util.TimerTask;

final class BurstCaptureTask extends TimerTask {
	private int startValue = 0;
	private int sentCount = 0;
	final MainActivity activity;

	public BurstCaptureTask(MainActivity activity, int value) {
		super();
		this.activity = activity;
		startValue = value;
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = startValue;
		msg.arg2 = sentCount;
		sentCount++;
		activity.backgroundHandler.sendMessage(msg);
		// Sends six messages, arg2 counting 0 to 5, then cancels itself.
		if(sentCount >= 6) {
			cancel();
		}
	}
}
