/*
 * OK-button handler for the pairing error dialog. It drops the dialog reference, resets
 * homeoutErrorMsg to the -1 no-message value and calls clearSavedError.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener {
	final PairingResultHandler parent;
	
	AlertOkListener(PairingResultHandler parent) {
		this.parent = parent;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		parent.activity.errorDialog = null;
		parent.activity.homeoutErrorMsg = -1;
		parent.activity.clearSavedError();
	}
}
