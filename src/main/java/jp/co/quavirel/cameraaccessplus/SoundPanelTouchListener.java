package jp.co.quavirel.cameraaccessplus;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that mutes the sound level for a second.
 */
final class SoundPanelTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    SoundPanelTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.muteSoundLevelForTouch();
        // Returning false leaves the touch unconsumed, so the view still handles it.
        return false;
    }
}
