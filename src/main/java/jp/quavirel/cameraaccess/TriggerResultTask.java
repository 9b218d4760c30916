/*
 * Sends the trigger command prepared by RemoteController.triggerRecord. It publishes the outcome
 * to eventNotifier observers as a Message with what 15 and the result in arg1.
 */
package jp.quavirel.cameraaccess;

import android.os.Message;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class TriggerResultTask implements Runnable {

	final RemoteController controller;
	
	TriggerResultTask(RemoteController remote) {
		controller = remote;
	}
	
	@Override
	public final void run() {
		// The result codes match RecordCommandThread. It is 0 for "ok" in any case or no "res", -1
		// for no reply or non-JSON, -2 if reading "res" throws, and -3 otherwise; for example,
		// {"res":"busy"} gives -3.
		int result = 0;
		byte[] response = controller.sendTriggerCommand();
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
		Message msg = new Message();
		msg.what = 15;
		msg.arg1 = result;
		controller.eventNotifier.notifyObservers(msg);
	}
}
