/*
 * Updates the sound-detection panel from messages, but only while activity.soundOperationActive is
 * true; otherwise every message is dropped. A what of 0 carries a level in arg1 that is shifted
 * and clamped into the level bar; 1 restarts the countdown animation and shows the count; 2
 * finishes detection with the count and hides the counter. Both countdown messages make the row 2
 * and row 3 layouts unclickable, and other what values change nothing.
 */
package jp.co.quavirel.cameraaccessplus;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Handler updating the sound level bar and the sound operation countdown.
 */
final class SoundLevelHandler implements Handler.Callback {
    final MainActivity activity;

    SoundLevelHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        ImageView countdownImage;
        TextView countdownText;
        View row2;
        View row3;
        // Covers every message type, so level updates arriving while the panel is inactive leave
        // the bar unchanged.
        if (!activity.soundOperationActive) {
            return false;
        }
        if (message.what == 0) {
            // Adding the range maps arg1 onto the bar's 0 to SOUND_LEVEL_RANGE scale, then values
            // outside are clamped; with a range of 100, arg1 of -30 shows 70, -150 shows 0 and 10
            // shows 100.
            int level = message.arg1 + MainActivity.SOUND_LEVEL_RANGE;
            if (level < 0) {
                level = 0;
            }
            if (level > MainActivity.SOUND_LEVEL_RANGE) {
                level = MainActivity.SOUND_LEVEL_RANGE;
            }
            // Unlike the other lookups this is not null-checked, so the layout must contain
            // sound_level_bar.
            ProgressBar progressBar = (ProgressBar) activity.rootView.findViewById(R.id.sound_level_bar);
            // Only the secondary progress is set; the primary progress is left as it is.
            progressBar.setSecondaryProgress(level);
            return false;
        }
        if (message.what == 1) {
            int count = message.arg1;
            countdownImage = (ImageView) activity.rootView.findViewById(R.id.sound_detecting_counter_anm);
            countdownText = (TextView) activity.rootView.findViewById(R.id.sound_detecting_counter);
            if (countdownImage != null) {
                // A static frame is set first, then replaced by the animation drawable; stopping
                // before starting restarts the animation from its first frame even if it was
                // already running.
                countdownImage.setBackgroundResource(R.drawable.sound_counter_progress_1);
                countdownImage.setVisibility(View.VISIBLE);
                countdownImage.setBackgroundResource(R.drawable.sound_operation_counter_anm);
                // The cast requires sound_operation_counter_anm to be an animation-list drawable.
                AnimationDrawable anim = (AnimationDrawable) countdownImage.getBackground();
                anim.stop();
                anim.start();
            }
            if (countdownText != null) {
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(String.valueOf(count));
            }
            row2 = activity.rootView.findViewById(R.id.sound_operation_linearlayout_2);
            if (row2 != null) {
                row2.setClickable(false);
            }
            row3 = activity.rootView.findViewById(R.id.sound_operation_linearlayout_3);
            if (row3 != null) {
                row3.setClickable(false);
            }
            return false;
        }
        if (message.what == 2) {
            int count = message.arg1;
            // Detection is finished with the count before the counter is hidden.
            MainActivity.finishSoundDetecting(activity, count);
            activity.hideSoundDetectingCounter();

            row2 = activity.rootView.findViewById(R.id.sound_operation_linearlayout_2);
            if (row2 != null) {
                row2.setClickable(false);
            }
            row3 = activity.rootView.findViewById(R.id.sound_operation_linearlayout_3);
            if (row3 != null) {
                row3.setClickable(false);
            }
        }
        return false;
    }
}
