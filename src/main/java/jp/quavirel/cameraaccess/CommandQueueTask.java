/*
 * Runs on a timer the controller owns and hands queued lens commands to it one at a time. The
 * queue and the timer and task fields are touched here only while driveLock is held. The send
 * itself happens after the lock is released.
 */
package jp.quavirel.cameraaccess;

import java.io.UnsupportedEncodingException;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one queued drive command per tick. On an empty queue it clears driveLensCommand and tears down
 * its own timer and task.
 */
final class CommandQueueTask extends TimerTask {
	
	final RemoteController controller;

    CommandQueueTask(final RemoteController remoteController) {
        this.controller = remoteController;
    }
    
    @Override
	public final void run() {
    	byte[] res = null;
    	// The empty check, the teardown and the dequeue happen in one lock hold, so code waiting
    	// on driveLock sees either a live timer with a command or no timer at all.
    	synchronized(this.controller.driveLock) {
    		if(this.controller.driveQueue.isEmpty()) {
    			this.controller.driveLensCommand = null;
    			this.controller.driveLensTimer.cancel();
    			this.controller.driveLensTask.cancel();
    			this.controller.driveLensTimer = null;
    			this.controller.driveLensTask = null;
    			return;
    		}
    		// The head is read and then removed, so commands go out in the order they were queued.
    		this.controller.driveLensCommand = (String) this.controller.driveQueue.get(0);
    		this.controller.driveQueue.remove(0);
    	}
    	
    	if(this.controller.driveLensCommand != null) {
    		// This runs outside driveLock, so a slow send does not keep other code waiting on the
    		// lock.
    		res = this.controller.sendDriveLensCommand();
    	}
		if(res != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(new String(res, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
			}
			try {
				if(json != null && json.has("res")) {
					json.getString("res");
				}
			} catch (JSONException e) {
			}
		}
    }
}
