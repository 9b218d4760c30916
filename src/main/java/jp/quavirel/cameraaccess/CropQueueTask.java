/*
 * Timer task that drains RemoteController's crop queue one entry per run. Under cropLock it moves
 * the head of cropQueue into currentCommand, then sends it outside the lock and parses the JSON
 * reply. Once a run finds the queue empty, it clears currentCommand and cancels and nulls
 * cropTimer and cropTask, so the next startCrop starts a fresh timer.
 */
package jp.quavirel.cameraaccess;

import java.io.UnsupportedEncodingException;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

final class CropQueueTask extends TimerTask {
	
	final RemoteController controller;
	
	CropQueueTask(RemoteController remote) {
		controller = remote;
	}
	
	@Override
	public final void run() {
		synchronized(controller.cropLock) {
			// Shutdown happens under the same lock startCrop uses. A concurrent startCrop
			// therefore either queues before this check or sees cropTimer null and creates a new
			// timer.
			if (controller.cropQueue.isEmpty()) {
				controller.currentCommand = null;
				controller.cropTimer.cancel();
				controller.cropTask.cancel();
				controller.cropTimer = null;
				controller.cropTask = null;
				return;
			}
			controller.currentCommand = (String) controller.cropQueue.get(0);
			controller.cropQueue.remove(0);
		}
		byte[] response = null;
		// Sending outside cropLock keeps startCrop callers from waiting on the network round trip.
		if (controller.currentCommand != null) {
			response = controller.sendCurrentCommand();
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
