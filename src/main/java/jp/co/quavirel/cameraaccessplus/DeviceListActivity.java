/*
 * Discovers cameras over UPnP and lists them. onCreate finds the device's IPv4 address, passes its
 * four bytes to LibUpnpWapper.upnpInit, and starts a search that reports to a Handler wrapping
 * DeviceListHandler. The update menu recycles icons, cancels per-device timers, clears the list,
 * finishes the wrapper and restarts the search. onDestroy does the same cleanup and then releases
 * the wrapper. Back and the up arrow return RESULT_OK with WATCHING_MODE 1, and
 * MainActivity.streamingPaused is set when settings open and cleared on a RESULT_OK return.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;
import jp.quavirel.libupnp.DeviceStreamInfo;
import jp.quavirel.libupnp.LibUpnpWapper;

///////////////////////////////////////////////////////////////////////////
/** 
@brief	   カメラデバイス選択アクティビティ
**/
///////////////////////////////////////////////////////////////////////////
public class DeviceListActivity extends Activity
{
	// ListViewのアダプタ
	DeviceListAdapter adapter;

	// リストビュー
	ListView listView;

	// デバイスリスト
	ArrayList deviceList;

	// ハンドラ
	Handler handler;

	// 設定画面の表示要求
	boolean pendingPreference = false;



	////////////////////////////////////////////////
	//
	// 内部メソッド
	//
	////////////////////////////////////////////////

	// WIFIデバイスとしてIPアドレスを取得する
	private byte[] getLocalAddress()
	{
		byte[] resultAddress = null;

		// From Marshmallow on, WifiInfo.getMacAddress returns a fixed placeholder, so
		// LocalAddressFinder is used there; older platforms match network interfaces against the
		// Wi-Fi MAC below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			resultAddress = LocalAddressFinder.findLocalAddress(getApplicationContext());
		}
		else
		{
			// The do-while(false) only groups the search; any exception is swallowed and the
			// method falls through to return null.
			do
			{
				try
				{
					Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();

					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wi = wm.getConnectionInfo();
					String mac = wi.getMacAddress();

					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					// Parses a colon-separated MAC two hex digits at a time, stepping three
					// characters to skip each colon; for example "0a:1b" gives bytes 10 (0*16+10)
					// and 27 (1*16+11), and "ff" becomes byte -1, matching the signed bytes from
					// getHardwareAddress.
					for (int i = 0; i < mac.length(); i += 3)
					{
						int hi = Integer.parseInt(mac.substring(i + 0, i + 1), 16);
						int lo = Integer.parseInt(mac.substring(i + 1, i + 2), 16);
						bo.write((byte) (16 * hi + lo));
					}

					byte[] localmac = bo.toByteArray();
					while (nifs.hasMoreElements())
					{
						NetworkInterface nif = nifs.nextElement();

						Enumeration<InetAddress> addrs = nif.getInetAddresses();
						while (addrs.hasMoreElements())
						{
							InetAddress addr = addrs.nextElement();
							byte[] address = addr.getAddress();

							if (address.length != 4) continue; // IPv4のみ

							// ループバックアドレスは指定しない
							if ((address[0] & 0xff) == 127 && (address[1] & 0xff) == 0 && (address[2] & 0xff) == 0) continue;
							// 動作してないNetworkInterfaceは採用しない
							if (!nif.isUp())
							{
								continue;
							}

							// hit starts true and turns false on any differing byte, so an
							// interface is accepted only when its first localmac.length hardware
							// bytes all match; interfaces with no hardware address are skipped.
							boolean hit = true;

							byte[] hwAddrs = nif.getHardwareAddress(); // WIFIのMACアドレスを取得
							if (hwAddrs != null)
							{
								// MACアドレスが一致するか比較
								for (int i = 0; i < localmac.length; i++)
								{
									if (hwAddrs[i] != localmac[i])
									{
										hit = false;
									}
								}
								if (hit)
								{
									// Returns the first matching IPv4 address found; later
									// interfaces are not examined.
									return address;
								}
							}
						}
					}
				}
				catch (Exception e)
				{}
			}
			while (false);
		}

		// In the pre-Marshmallow branch this is still null, so reaching here there means no match
		// or an exception.
		return resultAddress;
	}


	private void openPreferenceScreen()
	{
		// 設定画面の表示
		MainActivity.streamingPaused = true;
		Intent intentSettings = new Intent(getApplicationContext(),
				PreferenceActivity.class);

		LiveStreamingRemoteControl.getInstance();
		intentSettings.putExtra("EXTRAS_ISONLY_THUMBNAILPLAYER", !LiveStreamingRemoteControl.isSupported());
		intentSettings.setData(Uri.parse("preference://mainpreference"));
		startActivityForResult(intentSettings, 1);
	}



	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getAction())
		{
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode())
			{
			// Back on key-down returns WATCHING_MODE 1 with RESULT_OK and finishes, then still
			// hands the event to the superclass.
			case KeyEvent.KEYCODE_BACK:
				// 終了を通知
				Intent intent = new Intent();
				intent.putExtra("WATCHING_MODE", 1);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}



	////////////////////////////////////////////////
	//
	// 設定画面からの復帰
	//
	////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any request code counts; only RESULT_OK clears the pause flag, so other results leave
		// streaming paused.
		switch (resultCode)
		{
		case RESULT_OK:
			// 再描画を許可
			MainActivity.streamingPaused = false;
			break;
		}
	}



	////////////////////////////////////////////////
	//
	// カメラデバイス選択アクティビティ
	//
	////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.devicelist_view);

		// 再生成時は終了を通知して閉じる
		if (savedInstanceState != null)
		{
			Intent intent = new Intent();
			intent.putExtra("WATCHING_MODE", 1);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		// 設定画面の表示要求を保持
		pendingPreference = MainActivity.streamingPaused;

		//////////////////////////////////////////////////////////
		// 액션바 표시
		//////////////////////////////////////////////////////////
		try
		{
			// getActionBar is reached by reflection, so on platforms without it the
			// NoSuchMethodException is caught and the screen opens without an up arrow.
			Class<?> cls = this.getClass();
			Method m = cls.getMethod("getActionBar");
			Object bar = m.invoke(this);
			cls = bar.getClass();
			// throws SecurityException, NoSuchMethodException
			m = cls.getMethod("setDisplayHomeAsUpEnabled", boolean.class);
			// throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
			m.invoke(bar, true);
		}
		catch (SecurityException e)
		{}
		catch (NoSuchMethodException e)
		{}
		catch (IllegalArgumentException e)
		{}
		catch (IllegalAccessException e)
		{}
		catch (InvocationTargetException e)
		{}

        // The app icon is hidden and the elevation applied only when
        // LiveStreamingRemoteControl.sdkVersion is Honeycomb or later.
        if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
        	getActionBar().setDisplayShowHomeEnabled(false);
			DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
		}

		//////////////////////////////////////////////////////////
		// LVにDeviceStreamInfoのリストをセットするアダプタを生成
		//////////////////////////////////////////////////////////
		listView = (ListView) findViewById(R.id.devicelist);

		// The adapter is handed this list object, which the update menu and onDestroy later clear
		// in place.
		deviceList = new ArrayList();
		adapter = new DeviceListAdapter(getApplicationContext(), deviceList);
		listView.setAdapter(adapter);

		// ハンドラ初期化
		handler = new Handler(new DeviceListHandler(this));

		// break next skips only the UPnP start: the click listener and settings steps run first,
		// so a missing wrapper or address still leaves an empty, working screen.
		next: {
			// 리스트뷰 클릭리스너설정
			if (listView != null)
			{
				listView.setOnItemClickListener(new DeviceClickListener(this));
			}

			// 설정 화면을 표시
			if (pendingPreference)
			{
				openPreferenceScreen();
			}
			pendingPreference = false;

			// UPnPの起動
			LibUpnpWapper wapper = LibUpnpWapper.getInstance();
			if (wapper == null) break next;

			byte[] address = getLocalAddress();
			// At least four bytes are needed, since exactly the first four are passed one by one;
			// upnpInit must come before startSearch, which receives the handler built above.
			if (address == null || address.length < 4) break next;
			wapper.upnpInit(address[0], address[1], address[2], address[3]);

			// サーチ開始
			wapper.startSearch(handler);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Before Honeycomb the older menu resource is used; from Honeycomb on, the action-bar
		// variant.
		if (Build.VERSION_CODES.HONEYCOMB > Build.VERSION.SDK_INT)
		{
			inflater.inflate(R.menu.devicelist_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.devicelist_menu_honeycomb, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// 終了を通知
			Intent intent = new Intent();
			intent.putExtra("WATCHING_MODE", 1);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.MENU_UPDATE:
			// A refresh needs the wrapper; when getInstance() returns null the list is left
			// untouched.
			LibUpnpWapper wapper = LibUpnpWapper.getInstance();
			if (wapper != null)
			{
				// 既存のリストをクリア
				if (deviceList != null)
				{
					int listCount = deviceList.size();
					for (int i = 0; i < listCount; i++)
					{
						DeviceStreamInfo streamInfo = (DeviceStreamInfo) deviceList.get(i);
						if (streamInfo.icon != null)
						{
							// Each entry's icon bitmap is recycled and its timer and task
							// cancelled before the list is emptied.
							streamInfo.icon.recycle();
						}
						if (streamInfo.timer != null)
						{
							// A non-null timer is taken to mean task is set as well.
							streamInfo.task.cancel();
							streamInfo.timer.cancel();
						}
					}
					deviceList.clear();
				}

				// 어댑터 갱신
				adapter.notifyDataSetChanged();

				// The no-camera message is shown because the list was just emptied.
				findViewById(R.id.msg_no_camcorder).setVisibility(View.VISIBLE);

				// 廃棄
				wapper.finish();

				// UPnPを再初期化してサーチを開始
				byte[] address = getLocalAddress();
				// Without a usable address the switch is left here: the list stays empty, the old
				// search is finished and no new one starts.
				if (address == null || address.length < 4) break;
				wapper.upnpInit(address[0], address[1], address[2], address[3]);
				wapper.startSearch(handler);
			}
			break;

		case R.id.MENU_SETTINGS:
			openPreferenceScreen();
			break;
		}

		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LibUpnpWapper wapper = LibUpnpWapper.getInstance();
		handler = null;
		// finish() runs only when an instance exists, but release() is called either way.
		if (wapper != null)
		{
			// サーチのキャンセル
			wapper.finish();
		}
		// 廃棄
		LibUpnpWapper.release();

		// Same per-entry cleanup as the update menu, after which deviceList is set to null.
		if (deviceList != null)
		{
			int listCount = deviceList.size();
			for (int i = 0; i < listCount; i++)
			{
				DeviceStreamInfo streamInfo = (DeviceStreamInfo) deviceList.get(i);
				if (streamInfo.icon != null)
				{
					streamInfo.icon.recycle();
				}
				if (streamInfo.timer != null)
				{
					streamInfo.task.cancel();
					streamInfo.timer.cancel();
				}
			}
			deviceList.clear();
		}
		deviceList = null;
	}
}
