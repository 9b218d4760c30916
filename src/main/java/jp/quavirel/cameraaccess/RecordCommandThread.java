/*
 * Thread that sends one rec command, a PRESET_NAMES index from 0 to 2, through
 * RemoteController.sendRecordCommand. It reports the outcome to eventNotifier observers as a
 * Message with what 20 and the result in arg1.
 */
package jp.quavirel.cameraaccess;

import android.os.Message;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class RecordCommandThread extends Thread implements Runnable {
	
	final RemoteController controller;
	int command = 0;
	public RecordCommandThread(RemoteController controller, int mode) {
		this.controller = controller;
		command = mode;
	}
	
	@Override
	public final void run() {
		// The result is 0 when the reply parses and "res" is "ok" in any case or absent. It is -1
		// for no reply or non-JSON, -2 if reading "res" throws, and -3 for any other "res" value.
		int result = 0;
		byte[] response = controller.sendRecordCommand(command);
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
					String errorCode = results.getString("res");
					if (!errorCode.equalsIgnoreCase("ok")) {
						result = -3;
					}
				}
			} catch (JSONException e) {
				result = -2;
				e.printStackTrace();
			}
		}
		// The Message is the Observable data object itself; it is never sent to a Handler here.
		Message msg = new Message();
		msg.what = 20;
		msg.arg1 = result;
		controller.eventNotifier.notifyObservers(msg);
	}
}
