/*
 * Sends one auto-exposure request to the camera built from RemoteController's shared position and
 * brightness, then parses the JSON reply and checks whether "res" equals "ok".
 */
package jp.quavirel.cameraaccess;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class PositionCommandTask implements Runnable {

	final RemoteController controller;
	
	PositionCommandTask(RemoteController remote) {
		controller = remote;
	}
	
	@Override
	public final void run() {
		int posx;
		int posy;
		int light;
		// The position monitor also guards brightness (see setBrightness), so x, y and brightness
		// are read as one consistent snapshot even while updatePosition writes.
		synchronized(controller.position) {
			posx = controller.position.x;
			posy = controller.position.y;
			light = controller.brightness;
		}
		// result stays 0 while each step succeeds and becomes -1 for a missing or unparsable
		// reply, which skips the later steps.
		int result = 0;
		// The request is sent outside the position lock, so updatePosition callers never wait on
		// the network.
		byte[] response = controller.sendAeCommand(posx, posy, light);
		JSONObject results = null;
		if (response == null) {
			result = -1;
		}
		if (result == 0) {
			try {
				results = new JSONObject(new String(response, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
			}
			if (results == null) {
				result = -1;
			}
		}
		if (result == 0) {
			try {
				if (results.has("res")) {
					results.getString("res").equalsIgnoreCase("ok");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
