/*
 * Attaches a bitmap received in a handler message to the device-list entry whose device id
 * matches, recycling it if no entry matches, and refreshes the list adapter only when that entry
 * is currently on screen.
 */
package jp.co.quavirel.cameraaccessplus;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import jp.quavirel.libupnp.DeviceStreamInfo;

final class DeviceIconHandler implements Handler.Callback {
	final DeviceListHandler listHandler;
	
	DeviceIconHandler(DeviceListHandler listHandler) {
		this.listHandler = listHandler;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// The message object must be a two-element array holding the device id string, then the
		// bitmap.
		Object[] objs = (Object[]) msg.obj;
		String deviceid = (String) objs[0];
		Bitmap image = (Bitmap) objs[1];
		
		ListView listView = (ListView) listHandler.activity.findViewById(R.id.devicelist);
		int firstPosition = listView.getFirstVisiblePosition();
		int count = listView.getChildCount();
		
		final int N = (listHandler.activity.deviceList != null)? listHandler.activity.deviceList.size(): 0;
		if (image != null) {
			int i = 0;
			boolean visible = false;
			for (i = 0; i < N; i++) {
				if (((DeviceStreamInfo) listHandler.activity.deviceList.get(i)).deviceId.compareTo(deviceid) == 0) {
					((DeviceStreamInfo) listHandler.activity.deviceList.get(i)).icon = image;
					// Children cover positions firstPosition to firstPosition + count - 1, e.g.
					// first 3 with 4 children shows 3–6.
					if (firstPosition <= i && i < firstPosition + count) {
						visible = true;
					}
					break;
				}
			}			
			// The loop reaches N only without a match, so the unused bitmap is freed.
			if (i == N) {
				image.recycle();
			}
			if (visible) {
				listHandler.activity.adapter.notifyDataSetChanged();
			}
		}
		// Returning false lets the Handler's own handleMessage run too.
		return false;
	}
}
