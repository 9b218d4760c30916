/*
 * Handles OK in the warning dialog built by WwanWarningClickListener: it reads the camera ID and
 * password fields, stores them on the activity, shows the connecting layout and starts a
 * PairingThread that reports to the activity's uiHandler.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;

//--------------------LoginClickListener Class ------------------------------------
/**
 * WwanWarningのOKボタンを押した時の処理クラス
 */
final class LoginClickListener implements DialogInterface.OnClickListener{
	//--------------------Member Variables------------------------------------
    final WwanWarningClickListener parent;
    
    //--------------------Constructors------------------------------------
	LoginClickListener(WwanWarningClickListener owner) {
		this.parent = owner;
	}

	//--------------------DialogInterface Methods------------------------------------
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        String id;
        String pass;
        // A missing field yields an empty string instead of null, so PairingThread always receives
        // non-null ID and password values.
        EditText id_edit = (EditText)this.parent.activity.findViewById(R.id.camera_id_txt);
        if(id_edit != null){
            SpannableStringBuilder text = (SpannableStringBuilder)id_edit.getText();
            id = text.toString();
        } else{
            id = "";
        }
        EditText pass_edit = (EditText)this.parent.activity.findViewById(R.id.camera_pass_txt);
        if(pass_edit != null){
            SpannableStringBuilder etxt = (SpannableStringBuilder)pass_edit.getText();
            pass = etxt.toString();
        } else{
            pass = "";
        }
        this.parent.activity.cameraId = id;
		this.parent.activity.cameraPass = pass;
        //通信中の表示
        View progress_view = this.parent.activity.findViewById(R.id.connecting_progress_layout);
        if(progress_view != null){
            progress_view.setVisibility(View.VISIBLE);
        }
        //スレッドの設定
        PairingThread thread =  new PairingThread(id, pass);
        // The observer is added before start, so the handler is registered before the thread runs.
        thread.addObserver(this.parent.activity.uiHandler);
        thread.start();
        // Storing the thread in the static remoteSession is what makes later clicks in
        // WwanWarningClickListener show no new dialog.
        InputIDActivity.remoteSession = thread;
    }
}
