/*
 * Counts down once per tick, posting a what 30 message to the controller's observers with the
 * ticks left in arg1 and the mode in arg2. On reaching 0 it fires the recording step for its mode,
 * then cancels itself. Every tick is gated by countdownActive, read under countdownLock.
 */
package jp.quavirel.cameraaccess;

import android.os.Message;

import java.util.TimerTask;

final class CountdownTask extends TimerTask {
	final RemoteController controller;
    int mode = 1;
    int remaining = 0;
    boolean started = false;
    
    public CountdownTask(final RemoteController remoteController,
                         int mode,
                         int remaining) {
        this.controller = remoteController;
        this.mode = mode;
        this.remaining = remaining;
    }
    
    public final int getMode() {
        return this.mode;
    }
    
    @Override
	public final void run() {
    	Message msg;
    	// started limits the record command to the first tick. If the countdown is already
    	// inactive, the tick returns before sending anything.
    	if((this.mode == 0)&&(!started)) {
    		synchronized(this.controller.countdownLock) {
    			if(!this.controller.countdownActive) {
    				return;
    			}
    		}
    		this.controller.sendRecordCommand(1);
    		started = true;
    	}
    	synchronized(this.controller.countdownLock) {
    		if((this.controller.countdownActive)) {
				// With remaining 3, the ticks post 3, 2 and 1, then post 0 on the fourth tick,
				// which also fires.
				if(remaining > 0) {
					msg = Message.obtain();
					msg.what = 30;
					msg.arg1 = remaining;
					msg.arg2 = this.mode;
					this.controller.eventNotifier.notifyObservers(msg);
					remaining--; 
				}
				else {
					msg = Message.obtain();
					msg.what = 30;
					msg.arg1 = 0;
					msg.arg2 = this.mode;
					this.controller.eventNotifier.notifyObservers(msg);
					// Mode 1 calls triggerRecord, and any other mode calls sendRecordMode2.
					if(mode == 1) 
						this.controller.triggerRecord();
					else
						this.controller.sendRecordMode2();
					// cancel stops further runs of this task, and the controller then drops its
					// reference through clearCountdownTimerTask.
					cancel();
					this.controller.clearCountdownTimerTask();
				}
    		}
    	}
    }
}
