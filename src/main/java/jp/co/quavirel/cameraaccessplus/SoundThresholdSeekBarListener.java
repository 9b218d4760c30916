/*
 * Maps the seek bar position onto the sound level threshold as it moves; touch start and stop are
 * ignored.
 */
package jp.co.quavirel.cameraaccessplus;

import android.widget.SeekBar;

/**
 * Sound level seekbar listener.
 */
final class SoundThresholdSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    SoundThresholdSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 becomes minus SOUND_LEVEL_RANGE and a full bar becomes 0; programmatic
        // changes apply too, since fromUser is not checked.
        activity.soundLevel.threshold = progress - MainActivity.SOUND_LEVEL_RANGE;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
