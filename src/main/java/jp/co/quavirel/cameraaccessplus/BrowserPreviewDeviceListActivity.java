/*
 * Builds a camera list from parallel name and URL string arrays in the launching intent and shows
 * it through DeviceListAdapter, with taps handled by DeviceItemClickListener. Leaving by the back
 * key or the up arrow returns RESULT_OK with WATCHING_MODE 1, and a recreated instance returns the
 * same result and closes at once. The screen shares MainActivity.streamingPaused with the settings
 * screen. A connectivity receiver listens between onResume and onPause, and the update menu starts
 * a WifiDeviceCheckThread.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;
import jp.quavirel.libupnp.DeviceStreamInfo;

/**
 * Lists the cameras handed over by the launching intent from an NFC scan instead of discovering
 * them. Each camera becomes a DeviceStreamInfo with its name in deviceName and its URL in deviceUrl.
 */
public class BrowserPreviewDeviceListActivity extends Activity {

	// ListViewのアダプタ
	DeviceListAdapter adapter;

	// リストビュー
	ListView listView;

	// カメラリスト
	ArrayList cameraList;

	// ネットワークステータス監視受信機
	DeviceListReceiver connectivityReceiver = new DeviceListReceiver(this);

	// ハンドラ
	Handler handler = new BrowserDeviceListHandler(this);


	/**
	 * Copied from MainActivity.streamingPaused in onCreate; when true, the settings screen is
	 * reopened right away, and the flag is then cleared.
	 */
	private boolean pendingPreference;

	// NFCから取得したSSID
	String ssid = null;

	// 機器情報取得URL
	String devInfoUrl = null;

	Object lock = new Object();

	private void openPreferenceScreen()
	{
		// 設定画面の表示
		MainActivity.streamingPaused = true;
		Intent intentSettings = new Intent(getApplicationContext(),
				PreferenceActivity.class);
		LiveStreamingRemoteControl.getInstance();
		// The thumbnail-only extra is the negation of isSupported(); the getInstance() result on
		// the line above is discarded.
		intentSettings.putExtra("EXTRAS_ISONLY_THUMBNAILPLAYER", !LiveStreamingRemoteControl.isSupported());
		intentSettings.setData(Uri.parse("preference://mainpreference"));
		startActivityForResult(intentSettings, 1);
	}



	// ワーカスレッド
	final void startUpdate()
	{
		// Each call starts a new WifiDeviceCheckThread, so repeated update taps can run several at
		// once.
		new WifiDeviceCheckThread(this).start();
	}
	
	 @Override 
    public boolean dispatchKeyEvent(KeyEvent event) { 
        final int action = event.getAction(); 
        final int keyCode = event.getKeyCode();

		switch (action) {
		case KeyEvent.ACTION_DOWN: 
			switch(keyCode) {
			// Back on key-down reports WATCHING_MODE 1 with RESULT_OK and finishes; the event is
			// still passed to the superclass afterwards.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is not checked, so any child returning RESULT_OK clears the pause flag;
		// other result codes leave it set.
		switch (resultCode)
		{
		case RESULT_OK:
			// 再描画を許可
			MainActivity.streamingPaused = false;
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.devicelist_view);

		// A non-null bundle means the activity is being restored; it returns the same result as
		// the back key and closes without building the list.
		if (savedInstanceState != null)
		{
			// 終了を通知
			Intent intent = new Intent();
			intent.putExtra("WATCHING_MODE", 1);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		// 設定画面の表示要求を保持
		pendingPreference = MainActivity.streamingPaused;

		// 액션바 표시
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
        	getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        else
		{
			// Below Honeycomb, getActionBar is looked up by reflection; when the platform lacks
			// it, NoSuchMethodException is caught and the screen runs without the up arrow.
			try
			{
				Class<?> cls = this.getClass();
				Method m = cls.getMethod("getActionBar");
				Object bar = m.invoke(this);
				cls = bar.getClass();
				m = cls.getMethod("setDisplayHomeAsUpEnabled", boolean.class);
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
		}

        if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
        	getActionBar().setDisplayShowHomeEnabled(false);
		}

		// 설정 화면을 표시
		if (pendingPreference)
		{
			openPreferenceScreen();
		}
		pendingPreference = false;

		// 디바이스 리스트 초기화
		listView = (ListView) findViewById(R.id.devicelist);
		if (listView != null)
		{
			listView.setOnItemClickListener(new DeviceItemClickListener(this));
		}

		cameraList = new ArrayList();
		// NFCから取得したカメラ情報のリスト化
		Intent intent = getIntent();
		if (intent != null)
		{
			String[] url = intent.getStringArrayExtra("CA_NFCSCAN_BROWSERPREVIEW_URL");
			String[] nameArray = intent.getStringArrayExtra("CA_NFCSCAN_CAMERA_NAME");
			ssid = intent.getStringExtra("CA_NFCSCAN_BROWSERPREVIEW_SSID");
			String devinfoIp = intent.getStringExtra("CA_NFCSCAN_CAMERA_IP");
			devInfoUrl = "http://" + devinfoIp + "/api/sys/getdevinfo";
			boolean no_camera = true;

			// カメラの個数分、カメラ名とURLをDeviceStreamInfoとして作成
			int count = url.length;
			// Entries are built only when both arrays have equal length; for example, 2 URLs with
			// 3 names add nothing and the no-camera message stays visible, while 2 and 2 add two
			// entries.
			if (count == nameArray.length)
			{
				for (int i = 0 ; i < count ; i++)
				{
					DeviceStreamInfo dev = new DeviceStreamInfo();
					dev.deviceName = nameArray[i];
					// Every entry gets the same fixed deviceType and no icon.
					dev.deviceType = 56;
					dev.icon = null;
					dev.deviceUrl = url[i];
					cameraList.add(dev);
					no_camera = false;
				}
			}

			// The empty-list message and the footer are always shown alternately, never together.
			findViewById(R.id.msg_no_camcorder).setVisibility(no_camera ? View.VISIBLE : View.INVISIBLE);
			findViewById(R.id.list_footer).setVisibility(no_camera ? View.INVISIBLE : View.VISIBLE);
		}

		// LVにDeviceStreamInfoのリストをセットするためのAdapterを作成してセット
		adapter = new DeviceListAdapter(getApplicationContext(), cameraList);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Platforms before Honeycomb get the older menu resource; Honeycomb and later get the
		// action-bar variant.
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
			// 更新をスタート
			startUpdate();
			break;
		case R.id.MENU_SETTINGS:
			openPreferenceScreen();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must stay paired with the registration in onResume, because unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// インテントレシーバをアンレジスタ
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// 네트워크 상태를 체크하기 위해 브로드캐스트 받는다.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
	}

}
