/*
 * Reacts, on the activity's handler thread, to the what-0 message that PairingThread sends when it
 * ends. A nonzero arg1 maps to an error string, which is shown in a dialog and whose id is saved.
 * An arg1 of 0 carries a PairingResult. That result goes to finishWithCamera at once when the
 * screen is on and unlocked; otherwise it is parked in cameraInfo for ScreenUnlockReceiver.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;

final class PairingResultHandler implements Handler.Callback {
	final InputIDActivity activity;
	
	PairingResultHandler(InputIDActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean handleMessage(Message msg) {
		int resId = -1;
		if (msg.what == 0) {
			InputIDActivity.remoteSession = null;
			
			View connectProgress = activity.findViewById(R.id.connecting_progress_layout);
			if (connectProgress != null) {
				connectProgress.setVisibility(View.GONE);
			}
			
			if (msg.arg1 != 0) {
				// These codes match those PairingThread sets: rejected credentials, a failed
				// device lookup, server-side failures, and unresolved or unreachable hosts. Any
				// other code, such as the one for an unbuildable URL, leaves resId at -1, so
				// nothing is shown.
				if (msg.arg1 == -2147483643) {
					resId = R.string.MSG_PAIRING_ERR_ACOUNT;
				} else if (msg.arg1 == -2147483644) {
					resId = R.string.MSG_PAIRING_ERR_CONNECT;
				} else if (msg.arg1 == -2147483645 || msg.arg1 == -2147483647 || msg.arg1 == -2147483646) {
					resId = R.string.MSG_PAIRING_ERR_SERVER;
				} else if (msg.arg1 == -2147483642) {
					resId = R.string.MSG_PAIRING_ERR_NETWORK;
				}

				// No dialog is built once the activity is finishing.
				if (resId != -1 && !activity.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(resId);
					builder.setPositiveButton(R.string.STR_OK, new AlertOkListener(this));
					builder.setOnCancelListener(new ConnectCancelListener(this));
					
					activity.errorDialog = builder.create();
					activity.errorDialog.show();
					
					activity.homeoutErrorMsg = resId;
					activity.saveErrorMessage();
				} 				
			} else {
				PowerManager myPowerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
				boolean isPowerOn = myPowerManager.isScreenOn();
				
				KeyguardManager myKeyManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
				boolean isLock = myKeyManager.inKeyguardRestrictedInputMode();
				
				if (isPowerOn && !isLock) {
					InputIDActivity.finishWithCamera(activity, (PairingResult) msg.obj);
				} else {
					activity.cameraInfo = (PairingResult) msg.obj;
				}
			}
		} 
		return false;
	}	
}
