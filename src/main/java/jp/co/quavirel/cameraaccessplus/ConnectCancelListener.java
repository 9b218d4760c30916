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
		// Clearing the record before refreshView lets the activity redraw with no dialog; -1 is
		// the id paired with a null dialog.
		this.owner.activity.currentDialog = null;
		this.owner.activity.currentDialogId = -1;
		this.owner.activity.refreshView();
	}
}
