/*
 * Polls the camera's properties once per tick through sendPropRequest and turns the JSON reply
 * into observer messages. Replies that are null, unparsable, lack "res", or whose res is not "ok"
 * (case ignored) are dropped without a message. An accepted reply first posts what -1, then one
 * message per field present. Each field is in its own try, so a malformed field skips only itself.
 * Besides notifying, it stops the countdown on rec "off", tracks currentZoomIndex from cropmode
 * and stores seq.
 */
package jp.quavirel.cameraaccess;

import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResponseTask extends TimerTask {
    
	final RemoteController controller;
	ResponseTask(final RemoteController remoteController) {
		this.controller = remoteController;
	}
	
    @Override
	public final void run() {
		
    	String resultStr;
    	byte[] response = this.controller.sendPropRequest();
    	if(response == null) return;
    	
    	JSONObject json = null;
		try {
			json = new JSONObject(new String(response, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		} catch (JSONException e) {
		}

		if(json == null) return;
		if(!json.has("res")) return;
		try {
			resultStr = json.getString("res");
		} catch (JSONException e) {
			resultStr = null;
		}
		if((resultStr == null)||(!resultStr.equalsIgnoreCase("ok"))) return;
		
		
		Message msg;

		msg = Message.obtain();
		// This message carries no payload and comes before every field message of the same reply.
		msg.what = -1;
		this.controller.eventNotifier.notifyObservers(msg);

		try {
			if(json.has("rec")) {
				msg = new Message();
				msg.what = 0;
				msg.obj = json.get("rec");
				this.controller.eventNotifier.notifyObservers(msg);
				
				// Only an obj equal to the String "off" stops the countdown, and only while one is
				// active.
				if((this.controller.isCountdownActive())&&(msg.obj.equals("off"))) {
					this.controller.stopCountdown();
				}
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("batt")) {
				msg = new Message();
				msg.what = 1;
				msg.obj = json.get("batt");
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		JSONObject ocfJson = null;
		try {
			ocfJson = json.getJSONObject("Ocf");
		} catch (JSONException e) {
			ocfJson = null;
		}
		if(ocfJson != null) {
			// The two arrays are walked in step: key i of RECORD_TIME_KEYS is posted with event
			// code i of EVENT_CODES.
			for(int i=0; i<RemoteController.RECORD_TIME_KEYS.length; i++) {
				String key = RemoteController.RECORD_TIME_KEYS[i];
				int event = RemoteController.EVENT_CODES[i];
				try {
					if (ocfJson.has(key)) {
						msg = new Message();
						msg.what = event;
						msg.obj = ocfJson.get(key);
						this.controller.eventNotifier.notifyObservers(msg);
					}
				} catch (JSONException e) {
				}
			}
		
			try {
				// artime and brtime are read from inside Ocf, not from the top level, and are
				// posted as what 2 and 3.
				if(ocfJson.has("artime")) {
					msg = new Message();
					msg.what = 2;
					msg.obj = ocfJson.get("artime");
					this.controller.eventNotifier.notifyObservers(msg);
				}
			} catch (JSONException e) {
			}
			
			try {
				if(ocfJson.has("brtime")) {
					msg = new Message();
					msg.what = 3;
					msg.obj = ocfJson.get("brtime");
					this.controller.eventNotifier.notifyObservers(msg);
				}
			} catch (JSONException e) {
			}

		}
		
		try {
			if(json.has("zoompos")) {
				msg = new Message();
				msg.what = 4;
				msg.obj = json.get("zoompos");
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("cropmode")) {
				int prevZoom = this.controller.currentZoomIndex;
				msg = Message.obtain();
				msg.what = 5;
				String cropmode = (String)json.get("cropmode");
				// "wide" maps to 0, "middle" to 1, and any other string to -1.
				if(cropmode.compareTo("wide") == 0)
					this.controller.currentZoomIndex = 0;
				else if(cropmode.compareTo("middle") == 0)
					this.controller.currentZoomIndex = 1;
				else
					this.controller.currentZoomIndex = -1;
				msg.obj = this.controller.currentZoomIndex;
				// cropInProgress is cleared only on a change, and before observers see the
				// new index.
				if(prevZoom != this.controller.currentZoomIndex)
					this.controller.clearCropInProgress();
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("battS")) {
				msg = new Message();
				msg.what = 6;
				msg.obj = json.get("battS");
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("tae")) {
				JSONArray taeJsonArr = (JSONArray)json.get("tae");
				msg = new Message();
				msg.what = 7;
				// defaults for values missing from the response
				int[] tae = {-1, -1, -100, -12, 12};
				int len = taeJsonArr.length();
				// At most five entries are copied. For example, [1,2,3] yields {1,2,3,-12,12}, and
				// items past the fifth are ignored.
				for(int i=0; (i<tae.length)&&(i<len); i++) {
					tae[i] = taeJsonArr.getInt(i);
				}
				msg.obj = tae;
				
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("attach")) {
				msg = new Message();
				msg.what = 8;
				msg.obj = json.get("attach");
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("ppos")) {
				msg = new Message();
				msg.what = 9;
				msg.obj = json.get("ppos");
				this.controller.eventNotifier.notifyObservers(msg);
			}
		} catch (JSONException e) {
		}
		
		try {
			if(json.has("seq")) {
				// seq is handed to setPropSequence and produces no message.
				this.controller.setPropSequence((Integer)json.get("seq"));
			}
		} catch (JSONException e) {
		}
		
	}

}
