/*
 * Applies device discovery events to the activity's list on the handler's thread. Message what 1
 * adds or removes a device, what 2 refreshes a device's last-seen time and cache period, and what
 * 3 is a timeout check posted by DeviceTimeoutTask. Each added device gets its own Timer, so a
 * device that is not refreshed within its cacheControl period is dropped. After adds, removals and
 * timeout checks, exactly one of the empty-list message and the footer is made visible.
 */
package jp.co.quavirel.cameraaccessplus;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;

import jp.quavirel.libupnp.DeviceStreamInfo;
import jp.quavirel.libupnp.LibUpnpWapper;

final class DeviceListHandler implements Handler.Callback {
	final DeviceListActivity activity;
	
	DeviceListHandler(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// Events that arrive after the activity starts finishing, or after it loses its list, are
		// ignored.
		if (!activity.isFinishing() && activity.deviceList != null) {
			if (msg.what == 1) {
				DeviceStreamInfo newDev = (DeviceStreamInfo) msg.obj;
				
				if (newDev.removed) {
					final int NN = activity.deviceList.size();
					for (int i = 0; i < NN; i++) {
						DeviceStreamInfo dev = (DeviceStreamInfo) activity.deviceList.get(i);
						if (dev.deviceId.compareTo(newDev.deviceId) == 0) {
							// The icon bitmap is recycled and the timer stopped, so no timeout is
							// posted for an id that is gone.
							if (dev.icon != null) {
								dev.icon.recycle();
							}
							activity.deviceList.remove(i);

							if (dev.timer != null) {
								dev.task.cancel();
								dev.timer.cancel();
							}
							break;
						}
					}
				} else {
					// Devices reported with an error are not listed and get no timer.
					if (newDev.error == null) {
						// サムネイルロード
						if (newDev.iconUrl != null) {
							Uri.Builder builder = new Uri.Builder();
							// The icon URL is split by hand. schemeEnd is the index of "://" and
							// pathStart is the first slash after it, which separates scheme,
							// host:port and path. Both markers must be present, because an index
							// of -1 would make substring throw.
							int schemeEnd = newDev.iconUrl.indexOf("://");
							int pathStart = newDev.iconUrl.indexOf("/", schemeEnd + 3);
							builder.scheme(newDev.iconUrl.substring(0, schemeEnd));
							builder.encodedAuthority(newDev.iconUrl.substring(schemeEnd + 3, pathStart));
							builder.path(newDev.iconUrl.substring(pathStart));
							Uri uri = builder.build();
							ThumbnailLoader loader = new ThumbnailLoader(
								activity,
								new Handler(new DeviceIconHandler(this)),
								uri,
								newDev.deviceId
							);
							loader.start();
						}

						// 新しいデバイスをリストに登録
						activity.deviceList.add(newDev);

						// デバイスロスト監視
						newDev.timer = new Timer();
						newDev.task = new DeviceTimeoutTask(activity, newDev.deviceId);
						// cacheControl serves as a delay in milliseconds. The timer fires one
						// DeviceTimeoutTask, which posts a what-3 check.
						newDev.timer.schedule(newDev.task, newDev.cacheControl);
					}
				}
				activity.adapter.notifyDataSetChanged();

				boolean empty = (activity.deviceList == null || activity.deviceList.isEmpty());
				activity.findViewById(R.id.msg_no_camcorder).setVisibility(empty? View.VISIBLE: View.INVISIBLE);
				activity.findViewById(R.id.list_footer).setVisibility(empty? View.INVISIBLE: View.VISIBLE);
			} else if (msg.what == 2) {
				// デバイス更新
				final int N = (activity.deviceList != null)? activity.deviceList.size(): 0;
				DeviceStreamInfo newDev = (DeviceStreamInfo) msg.obj;
				for (int i = 0; i < N; i++) {
					// Only the timestamps change here. The next timeout check reads them, which is
					// how a refresh extends a device's life.
					if (((DeviceStreamInfo) activity.deviceList.get(i)).deviceId.compareTo(newDev.deviceId) == 0) {
						((DeviceStreamInfo) activity.deviceList.get(i)).receivedTime = newDev.receivedTime;
						((DeviceStreamInfo) activity.deviceList.get(i)).cacheControl = newDev.cacheControl;
						return false;
					}
				}
			} else if (msg.what == 3) {
				final int N = (activity.deviceList != null)? activity.deviceList.size(): 0;
				String deviceid = (String) msg.obj;
				long now = System.currentTimeMillis();
				for (int i = 0; i < N; i++) {
					DeviceStreamInfo dev = (DeviceStreamInfo) activity.deviceList.get(i);
					if (dev.deviceId.compareTo(deviceid) != 0) {
						continue;
					}

					// The device expires only when no refresh came within cacheControl. For
					// example, with cacheControl 1800 and receivedTime 1000 ms ago, the check is
					// rescheduled for 800 ms later.
					if (now - dev.receivedTime > dev.cacheControl) {
						if (dev.icon != null) {
							dev.icon.recycle();
						}
						activity.deviceList.remove(i);
						// Its task has run; the timer's thread ends here.
						dev.timer.cancel();

						LibUpnpWapper wrapper = LibUpnpWapper.getInstance();
						if (wrapper != null) {
							wrapper.removeDevice(dev.deviceId);
						}
						activity.adapter.notifyDataSetChanged();
					} else {
						// A TimerTask that has already run cannot be scheduled again, so a fresh
						// task goes on the same timer.
						dev.task = new DeviceTimeoutTask(activity, dev.deviceId);
						dev.timer.schedule(dev.task, dev.cacheControl - (now - dev.receivedTime));
					}
					break;
				}				

				boolean empty = (activity.deviceList == null || activity.deviceList.isEmpty());
				activity.findViewById(R.id.msg_no_camcorder).setVisibility(empty? View.VISIBLE: View.INVISIBLE);
				activity.findViewById(R.id.list_footer).setVisibility(empty? View.INVISIBLE: View.VISIBLE);
			}
		}

		return false;
	}
}
