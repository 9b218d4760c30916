package jp.quavirel.libupnp;

import android.graphics.Bitmap;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Filled by LibUpnpWapper. deviceType is 17, 27 or -1, and appVer2 is 0, 1 or -1.
 */
public final class DeviceStreamInfo {
	
	public String deviceUrl;
	public String deviceName;
	public String serviceId;
	public String serviceKey;
	public String serverType;
	public boolean isAlive;
	// in milliseconds
	public long cacheControl;
	/**
	 * Wall-clock time from System.currentTimeMillis.
	 */
	public long receivedTime;
	public Timer timer;
	public TimerTask task;
	public int deviceType;
	public String path;
	public int appVer2;
	// the UDN, which removeDevice takes
	public String deviceId;
	public String playlistUrl;
	public String webApiUrl;
	public String iconUrl;
	// set for a device reported gone or in error; the search reports neither, so they stay unset
	public boolean removed;
	public String error;

    public DeviceStreamInfo() {
    	
    }
    public Bitmap icon;

}
