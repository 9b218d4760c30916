package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;

//----------------------Button Action Listener------------------------------------
/**
 * ダイアログのボタンが押された時の処理
 */
final class ResetClickListener implements DialogInterface.OnClickListener{
	//--------------------Member Variable------------------------------------
	final InputIDActivity activity;
	
	//--------------------Constructor------------------------------------
	ResetClickListener(InputIDActivity owner) {
		this.activity = owner;
	}

	/**
	 * Resets the dialog record exactly as on cancel, so saveErrorMessage stores the screen as having
	 * no dialog.
	 */
	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
    	//ダイアログの非表示、初期化
    	this.activity.errorDialog = null;
    	this.activity.homeoutErrorMsg = -1;
    	this.activity.saveErrorMessage();
    }
}
