package jp.co.quavirel.cameraaccessplus;

import android.app.AlertDialog;
import android.view.View;

//----------------------Button Action Listener------------------------------------
/**
 * ボタンが押された時、WWAN接続の確認ダイアログを表示する。
 */
final class WwanWarningClickListener implements View.OnClickListener{
	//--------------------Member Variable------------------------------------
	final InputIDActivity activity;

	//--------------------Constructor------------------------------------
	WwanWarningClickListener(InputIDActivity owner) {
		this.activity = owner;
	}

	@Override
	public final void onClick(View arg0) {
        // Only one pairing runs at a time: while remoteSession is set, a click does nothing.
        // Cancel just closes the warning, and only OK starts pairing.
        if (InputIDActivity.remoteSession == null){
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        	dialog.setMessage(R.string.MSG_OUT_CONNECT_WWAN);
        	dialog.setPositiveButton(R.string.STR_OK, new LoginClickListener(this));
        	dialog.setNegativeButton(R.string.STR_CANCEL, null);
        	dialog.create().show();
        }
	}
}
