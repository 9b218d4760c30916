package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

/**
 * On cancel, clears the activity's dialog record and saves it, the same reset ResetClickListener
 * does on a button press.
 */
final class CancelDismissListener implements DialogInterface.OnCancelListener{
	//--------------------Member Variable------------------------------------
	final InputIDActivity activity;
	
	//--------------------Constructor------------------------------------
	CancelDismissListener(InputIDActivity owner) {
		this.activity = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
    	//ダイアログの非表示、初期化
    	this.activity.errorDialog = null;
    	this.activity.homeoutErrorMsg = -1;
    	this.activity.saveErrorMessage();
    }
}
