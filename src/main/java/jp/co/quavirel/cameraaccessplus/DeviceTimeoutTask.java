/*
 * Runs on a Timer thread and posts a what-3 message carrying its device id to the activity's
 * handler. The expiry check in DeviceListHandler therefore runs on the handler's thread. With no
 * handler, nothing is sent.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.util.TimerTask;

final class DeviceTimeoutTask extends TimerTask {
	final DeviceListActivity activity;
	String deviceId = null;

	public DeviceTimeoutTask(DeviceListActivity activity, String deviceId) {
		this.activity = activity;
		this.deviceId = deviceId;
	}

	public final void run() {
		if (activity.handler != null) {
			Message message = new Message();
			message.what = 3;
			message.obj = deviceId;
			activity.handler.sendMessage(message);
		}
	}
}
