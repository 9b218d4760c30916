/*
 * Turns a tap on the device list into the activity's result. The tapped device's name, URLs, model
 * and mobile-recording flag go into an Intent returned with RESULT_OK, and the activity then
 * finishes.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.quavirel.libupnp.DeviceStreamInfo;

final class DeviceClickListener implements AdapterView.OnItemClickListener {
	final DeviceListActivity activity;
	
	DeviceClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}
			
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// The row position indexes activity.deviceList directly, so that list must hold the
		// devices in the order the rows show them.
		DeviceStreamInfo dev = (DeviceStreamInfo) activity.deviceList.get(position);
		Intent intent = new Intent();
		intent.putExtra("FRIENDLY_NAME", dev.deviceName);
		intent.putExtra("PLAYLIST_URL", dev.playlistUrl);
		intent.putExtra("WEBAPI_URL", dev.webApiUrl);
		intent.putExtra("CAMERA_MODEL", dev.deviceType);
		intent.putExtra("WATCHING_MODE", 2);
		intent.putExtra("MOBILEREC_PERMISSION", dev.appVer2);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
