/*
 * Wraps the native upnp_jni library as a single shared instance. startSearch stores a Handler and
 * starts the native search. callBackGetLiveStreamingInfo turns each reported device into a
 * Message, which goes to that Handler or, with none set, into a list that pollMessage drains
 * oldest first. getStreamInfo reads one device description synchronously, and
 * callBackGetLiveStreamingInfo2 writes the result into the static info field. finish drops the
 * Handler, shuts down the native side and discards queued messages.
 */
package jp.quavirel.libupnp;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class LibUpnpWapper {

    static {
        // Loaded when the class initialises, before any native method can run.
        System.loadLibrary("upnp_jni");
    }

    static LibUpnpWapper instance = null;
    /**
     * Holds Messages built while no Handler was set, oldest first, guarded by lock.
     */
    ArrayList pendingMessages = new ArrayList();
    Object lock = new Object();
    Handler handler = null;
    /**
     * Scratch record for getStreamInfo, replaced on each call. getStreamInfo holds the class lock
     * while it is filled and returned.
     */
    static DeviceStreamInfo info = null;

    public static synchronized LibUpnpWapper getInstance() {
        if (instance == null) {
            instance = new LibUpnpWapper();
        }
        return instance;
    }
    
    public static synchronized DeviceStreamInfo getStreamInfo(String Location)
    {
        info = new DeviceStreamInfo();
        
        // the native call fills info through callBackGetLiveStreamingInfo2
        int iRet = GetLiveStreamingInfoFromDeviceDescriptionJNI(Location);
        // Any nonzero native result yields null. On 0, info holds whatever the callback wrote, or
        // bare defaults if it was never called.
        if (iRet != 0)
        {
            return null;
        }
        else
        {
            return info;
        }
    }

    public static synchronized void release() {
        if (instance != null) {
            // Only the reference is dropped: finish is not called, and the next getInstance builds
            // a new wrapper.
            instance = null;
        }
    }

    private LibUpnpWapper() {
    }

    public final synchronized int upnpInit(byte sensitivity, byte addrpattern,
            byte send_cnt, byte dly_time) {
        return UpnpInitJNI(sensitivity, addrpattern, send_cnt, dly_time);
    }

    native int UpnpInitJNI(byte sensitivity, byte addrpattern, byte send_cnt,
            byte dly_time);

    public final synchronized int startSearch(Handler h) {
        // The Handler is stored before the search starts, so results reported during the search go
        // to h rather than to the pending list.
        this.handler = h;
        return StartSearchAsyncJNI();
    }

    native int StartSearchAsyncJNI();

    public final synchronized void removeDevice(String udn) {
        RemoveDeviceJNI(udn);
    }

    native void RemoveDeviceJNI(String udn);

    public final synchronized void finish() {
        // The Handler is cleared first, so results reported afterwards are queued. The clear at
        // the end empties what has been queued up to that point.
        this.handler = null;
        UpnpFinishJNI();
        synchronized (this.lock) {
            this.pendingMessages.clear();
        }
    }

    native void UpnpFinishJNI();

    private static int parseDeviceType(String UDN)
    {
        if (UDN == null)
        {
            return -1;
        }
        // A UDN with this fixed prefix gives 27, any other gives 17, and null gives -1. A
        // recognised codec in type overrides this value later.
        if(UDN.startsWith("uuid:00000000-0000-0000-0002-"))
        {
            return 27;
        }
        else
        {
            return 17;
        }
    }

    private static int parseFlag(String type)
    {
        // Only the third character is read: "0" gives 0, "1" gives 1, and anything else gives -1.
        // A type shorter than three characters throws StringIndexOutOfBoundsException.
        String flag = type.substring(2, 3);
        if(flag.equalsIgnoreCase("0"))
        {
            return 0;
        }
        else if (flag.equalsIgnoreCase("1"))
        {
            return 1;
        }
        return -1;
    }

    private static int parseStreamType(String type)
    {
        int len = type.length();
        // The last two characters decide the result: "01" gives 17, "02" gives 27, and anything
        // else gives -1. A one-character type throws.
        String codec = type.substring(len - 2, len);
        if (codec.equalsIgnoreCase("01"))
        {
            return 17;
        }
        else if (codec.equalsIgnoreCase("02"))
        {
            return 27;
        }
        return -1;
    }

    static void callBackGetLiveStreamingInfo2(String deviceURL,
            String deviceName, String UDN, String serviceID, String serviceKey,
            String serverType, String type, String path)
    {
        info.deviceUrl = deviceURL;
        info.deviceName = deviceName;
        info.serviceId = serviceID;
        info.serviceKey = serviceKey;
        // On this path the device is always recorded as not alive, with cacheControl 0.
        info.isAlive = false;
        info.serverType = serverType;
        info.cacheControl = 0;
        info.receivedTime = System.currentTimeMillis();
        info.timer = null;
        info.task = null;
        info.deviceType = parseDeviceType(UDN);
        info.appVer2 = 0;

        if (type != null)
        {
            int tmp = parseStreamType(type);
            if (tmp != -1)
            {
                // Only a recognised codec overrides the UDN-derived type. For example, type "a01"
                // sets deviceType to 17 and appVer2 to 1.
                info.deviceType = tmp;
            }
            info.appVer2 = parseFlag(type);
        }
        info.path = path;
        // the native side hands the description's playlist, icon and Web API URLs over as
        // serviceID, serviceKey and serverType
        info.deviceId = UDN;
        info.playlistUrl = serviceID;
        info.iconUrl = serviceKey;
        info.webApiUrl = serverType;
    }

    void callBackGetLiveStreamingInfo(String location,
            final String deviceName, final String UDN, final String serviceID,
            final String serviceKey, final String serverType,
            final String type, final String path, boolean isAlive,
            int cacheControl)
    {
        Message msg;
        DeviceStreamInfo info;
        // Read once: finish may clear the field on another thread meanwhile.
        Handler handler = this.handler;

        // A null name is reported as what -1 with no payload.
        if (deviceName == null)
        {
            if (handler != null)
            {
                handler.sendEmptyMessage(-1);
            }
            else
            {
                msg = Message.obtain();
                msg.what = -1;
                synchronized (this.lock)
                {
                    this.pendingMessages.add(msg);
                }
            }
        }
        else if ((!isAlive) && (location == null))
        {
            // A device that is not alive and has no location yields what 2, carrying only its
            // name, UDN, cache time and receive time.
            info = new DeviceStreamInfo();
            msg = new Message();
            msg.what = 2;
            info.deviceName = deviceName;
            // Multiplied by 1000 to match the millisecond field, so 1800 becomes 1800000.
            info.cacheControl = cacheControl * 1000;
            info.receivedTime = System.currentTimeMillis();
            info.deviceId = UDN;
            msg.obj = info;
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
            else
            {
                synchronized (this.lock)
                {
                    this.pendingMessages.add(msg);
                }
            }
        }
        else
        {
            // This covers every other case, including a live device without a location, and yields
            // what 1. The record is built as in callBackGetLiveStreamingInfo2, except that isAlive
            // and cacheControl come from the arguments.
            info = new DeviceStreamInfo();
            info.deviceUrl = location;
            info.deviceName = deviceName;
            info.serviceId = serviceID;
            info.serviceKey = serviceKey;
            info.isAlive = isAlive;
            info.serverType = serverType;
            info.cacheControl = cacheControl * 1000;
            info.receivedTime = System.currentTimeMillis();
            info.timer = null;
            info.task = null;
            info.deviceType = parseDeviceType(UDN);
            info.appVer2 = 0;

            if (type != null)
            {
                int tmp = parseStreamType(type);
                if (tmp != -1)
                {
                    info.deviceType = tmp;
                }
                info.appVer2 = parseFlag(type);
            }
            info.path = path;
            info.deviceId = UDN;
            info.playlistUrl = serviceID;
            info.iconUrl = serviceKey;
            info.webApiUrl = serverType;

            msg = new Message();
            msg.what = 1;
            msg.obj = info;
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
            else
            {
                synchronized (this.lock)
                {
                    this.pendingMessages.add(msg);
                }
            }
        }
    }

    native static int GetLiveStreamingInfoFromDeviceDescriptionJNI(
            String Location);

    /**
     * Removes and returns the oldest queued Message, or returns null when the list is empty.
     */
    public final Message pollMessage() {
        Message msg = null;
        synchronized (this.lock) {
            if (this.pendingMessages.isEmpty() == false) {
                msg = (Message) this.pendingMessages.get(0);
                this.pendingMessages.remove(0);
            }
        }
        return msg;
    }

}
