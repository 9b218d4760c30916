/*
 * Finds the device's own IPv4 address by walking the network interfaces and returning the first
 * non-loopback address on an up interface that matches the Wi-Fi connection. From Android M on,
 * the match is on the IP reported by WifiManager; before M, the interface hardware address is
 * compared with the Wi-Fi MAC string parsed into bytes. Any exception, including a missing Wi-Fi
 * service, yields null, as does finding no match.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class LocalAddressFinder {
	/**
	 * Androidのネットワークインターフェースからローカルホストのアドレスを取得する.
	 * @return ローカルアドレス。見つからない時はnull。
	 */
	public static byte[] findLocalAddress(Context context) {
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();

			WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			int ipInt = wifiInfo.getIpAddress();
			byte[] ipAddr = new byte[] {
					(byte) (( ipInt >> 0 ) & 0xFF),
					(byte) (( ipInt >> 8 ) & 0xFF),
					(byte) (( ipInt >> 16 ) & 0xFF),
					(byte) (( ipInt >> 24 ) & 0xFF)
			};
			String mac = wifiInfo.getMacAddress();
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			// Reads the MAC as colon-separated hex pairs, stepping 3 characters at a time:
			// "0a:1b:..." gives 0x0a, 0x1b, and so on.
			for(int i=0; i<mac.length(); i+=3) {
				int h = Integer.parseInt(mac.substring(i, i+1), 16) * 16;
				int l = Integer.parseInt(mac.substring(i+1, i+2), 16);
				ba.write((byte)(h + l));
			}
			byte[] macValue = ba.toByteArray();

			while(e.hasMoreElements()) {
				NetworkInterface nif = e.nextElement();
				Enumeration<InetAddress> ip = nif.getInetAddresses();
				while(ip.hasMoreElements()) {
					InetAddress adr = ip.nextElement();
					byte[] b = adr.getAddress();
					if(b.length != 4) {
						continue;
					}
					if( ((b[0] & 0xFF) == 127 && (b[1] & 0xFF) == 0 && (b[2] & 0xFF) == 0) ) {
						//ループバックアドレスを除外する
						continue;
					}
					if(nif.isUp()) {
						boolean isValid = false;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if(ipAddr.length == b.length) {
								isValid = true;
								for(int i=0; i<ipAddr.length; i++) {
									if(b[i] != ipAddr[i]) {
										isValid = false;
									}
								}
							}
						} else {
							byte[] hardwareAddress = nif.getHardwareAddress();
							if(hardwareAddress == null) {
								continue;
							}
							isValid = true;
							for(int i=0; i<macValue.length; i++) {
								if(hardwareAddress[i] != macValue[i]) {
									isValid = false;
								}
							}
						}
						if(isValid) {
							return b;
						}
					}
				}
			}
		} catch(Exception e) {
		}
		return null;
	}
}
