/*
 * Holds what a successful pairing produced: the device's stream info, the base URL and the
 * credentials used. PairingThread sends it as the obj of its success message.
 */
package jp.co.quavirel.cameraaccessplus;

import jp.quavirel.libupnp.DeviceStreamInfo;

public final class PairingResult {
	final PairingThread owner;

	DeviceStreamInfo device = null;
	String baseUrl = null;
	String userId = null;
	String password = null;

	public PairingResult(PairingThread owner, DeviceStreamInfo device, String baseUrl, String userId, String password) {
		this.owner = owner;
		this.device = device;
		this.baseUrl = baseUrl;
		this.userId = userId;
		this.password = password;
	}
}
