/*
 * Runs one pan request to the camera off the caller's thread. The command string goes to
 * RemoteController.sendPanCommand, which prefixes the base URL, and a non-null reply is decoded as
 * UTF-8 and parsed as JSON.
 */
package jp.quavirel.cameraaccess;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiCommandThread extends Thread implements Runnable {
	
	final RemoteController controller;
	String command;
	public ApiCommandThread(RemoteController controller, String cmd) {
		this.controller = controller;
		command = cmd;
	}
	
	@Override
	public final void run() {
		byte[] response = null;
		// A null command skips the request entirely, and a null reply skips parsing. Decoding and
		// JSON errors are swallowed, so run never throws for them.
		if (command != null) {
			response = controller.sendPanCommand(command);
		}
		if (response != null) {
			JSONObject results = null;
			try {
				results = new JSONObject(new String(response, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
			}
			try {
				if (results != null && results.has("res")) {
					results.getString("res");
				}
			} catch (JSONException e) {
			}
		}
	}
}
