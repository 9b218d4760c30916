/*
 * Shows the main seek bar and hides the W and T seek bars, at most once per second, using the
 * seekTimestamp it shares with MainActivity.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

/**
 * main-thread
 */
final class SeekBarHandler implements Handler.Callback {
    final MainActivity activity;

    SeekBarHandler(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final boolean handleMessage(Message m) {
        // Ignores messages within 1000 ms of the last accepted one. For example, with the last at
        // 5000 ms, 5800 ms is ignored and 6000 ms passes.
        if (System.currentTimeMillis() - activity.seekTimestamp  >= 1000) {
            SeekBar seekbar = (SeekBar)activity.rootView.findViewById(R.id.seekBar1);
            activity.seekTimestamp = System.currentTimeMillis();
            seekbar.setVisibility(View.VISIBLE);
            
            seekbar = (SeekBar)activity.rootView.findViewById(R.id.seekBar_W);
            seekbar.setVisibility(View.INVISIBLE);
            seekbar = (SeekBar)activity.rootView.findViewById(R.id.seekBar_T);
            seekbar.setVisibility(View.INVISIBLE);
        }
		return false;
	}
}
