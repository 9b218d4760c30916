package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

//--------------------Dialog Cancel Listener------------------------------------
/**
 * ダイアログがキャンセルされた場合のリスナー
 */
final class ConnectCancelListener implements DialogInterface.OnCancelListener{
	//--------------------Member Valiables------------------------------------
	final PairingResultHandler owner;

	//--------------------Constructors------------------------------------
	ConnectCancelListener(PairingResultHandler owner) {
		this.owner = owner;
	}

	//--------------------OnCancelListener Methods------------------------------------
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Clearing the record before saveErrorMessage stores that no dialog is shown; -1 is
		// the id paired with a null dialog.
		this.owner.activity.errorDialog = null;
		this.owner.activity.homeoutErrorMsg = -1;
		this.owner.activity.saveErrorMessage();
	}
}
