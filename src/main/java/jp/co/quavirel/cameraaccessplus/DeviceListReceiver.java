/*
 * Calls startUpdate on the device list activity for every broadcast it receives, whatever the
 * action or extras.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeviceListReceiver extends BroadcastReceiver {
	final BrowserPreviewDeviceListActivity activity;

	DeviceListReceiver(BrowserPreviewDeviceListActivity activity) {
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent) {
		activity.startUpdate();
	}
}
