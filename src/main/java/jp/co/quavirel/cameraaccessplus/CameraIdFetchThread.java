/*
 * Background thread that looks up a camera id. It starts a UPnP search from the given local IPv4
 * address and takes the first polled message with what 1 whose device has isAlive false. It then
 * calls that device's path through the web API and reads res and camid from the JSON reply. Each
 * outcome is posted as a Message: what 0 carries the camid string. What 1 means the UPnP wrapper
 * is missing, the search did not start or no device turned up, and what 2 means the device reply
 * is missing or not OK. Observer access and the kept last message all lock on the notifier, and
 * run clears that message first.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Message;

import java.util.Observer;

import jp.quavirel.cameraaccess.RemoteController;
import jp.quavirel.libupnp.DeviceStreamInfo;
import jp.quavirel.libupnp.LibUpnpWapper;

import org.json.JSONObject;

public final class CameraIdFetchThread extends Thread {

	ChangeNotifyingObservable notifier = new ChangeNotifyingObservable(this);
	Message lastMessage = null;
	byte[] ipBytes = null;

	/**
	 * The array needs at least four bytes, because run passes indexes 0 to 3 to upnpInit.
	 */
	public CameraIdFetchThread(byte[] ipBytes) {
		this.ipBytes = ipBytes;
	}

	private void postResult(int ret, Object obj) {
		Message msg = Message.obtain();
		msg.what = ret;
		msg.obj = obj;
		// The last result is kept, under the lock attachObserver holds, so later observers
		// still receive it.
		synchronized (notifier) {
			notifier.notifyObservers(msg);
			lastMessage = msg;
		}
	}

	/**
	 * オブザーバを追加します。
	 *
	 * @param observer ハンドラオブザーバ
	 */
	public final void attachObserver(Observer observer) {
		synchronized (notifier) {
			notifier.addObserver(observer);
			if (lastMessage != null) {
				notifier.notifyObservers(lastMessage);
			}
		}
	}
	/**
	 * オブザーバを削除します。
	 *
	 * @param observer ハンドラオブザーバ
	 */
	public final void detachObserver(Observer observer) {
		synchronized (notifier) {
			notifier.deleteObserver(observer);
		}
	}

	@Override
	public void run() {
		synchronized (notifier) {
			lastMessage = null;
		}
		LibUpnpWapper wapper = LibUpnpWapper.getInstance();
		if(wapper == null) {
			postResult(1, null);
		} else {
			wapper.upnpInit(ipBytes[0], ipBytes[1], ipBytes[2], ipBytes[3]);
			if(wapper.startSearch(null) == 0) {
				DeviceStreamInfo targetDevice = null;
				// At most 10 polls with a 500 ms sleep after each unmatched one, so the search
				// gives up after roughly 5 seconds.
				for(int i=0; i<10; i++) {
					Message msg = wapper.pollMessage();
					if(msg != null && msg.what == 1 && msg.obj != null) {
						DeviceStreamInfo deviceInfo = (DeviceStreamInfo)msg.obj;
						if(!deviceInfo.isAlive) {
							targetDevice = deviceInfo;
							break;
						}
					}
					try {
						Thread.sleep(500);
					} catch(InterruptedException e) {
						// 割り込まれても検索を続ける
					}
				}
				wapper.finish();

				if(targetDevice == null) {
					postResult(1, null);
				} else {
					if(targetDevice.path == null) {
						postResult(2, null);
					} else {
						byte[] response = RemoteController.sendWebApiCommand(targetDevice.path);
						if(response == null) {
							postResult(2, null);
						} else {
							try {
								JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
								String res = jsonObject.getString("res");
								String camid = jsonObject.getString("camid");
								if(res == null || !res.equalsIgnoreCase("OK") || camid == null) {
									postResult(2, null);
								} else {
									postResult(0, camid);
								}
							} catch(Exception e) {
								postResult(2, null);
							}
						}
					}
				}
			} else {
				postResult(1, null);
			}
		}
	}
}
