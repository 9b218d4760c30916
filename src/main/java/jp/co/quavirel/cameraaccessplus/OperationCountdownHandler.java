/*
 * Drives a sound-operation row through a short visual countdown and then applies it, using
 * messages where arg1 picks row 2 or 3 and arg2 is the step. For steps below 5 the row's name,
 * contents text and icon alternate between a dimmed and a normal look. From step 5 on, shared
 * sound operation state is cleared and the row layout's Boolean tag is passed with the row number
 * to applySoundOperationTag. Any other row number matches no view, so nothing is styled and the
 * applied tag stays false.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Handler blinking a sound operation item, then applying the operation.
 */
final class OperationCountdownHandler implements Handler.Callback {
    final MainActivity activity;

    OperationCountdownHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Stays 0 when arg1 is neither 2 nor 3; every lookup below is then null and the styling is
        // skipped.
        int operationId = 0;
        View soundOperation;
        TextView soundOpName;
        TextView soundOpContents;
        ImageView soundOpIcon;
        // Defaults to false so applySoundOperationTag still gets a value when the row layout is
        // not found.
        Boolean disabled = false;
        int step = message.arg2;
        int row = message.arg1;
        // Steps 0 to 4 style the row; step 5 and above apply the operation.
        if (step < 5) {
            if (row == 2) {
                operationId = activity.soundOperation2;
            } else if (row == 3) {
                operationId = activity.soundOperation3;
            }
            if (row == 2) {
                soundOpContents = (TextView) activity.rootView.findViewById(R.id.sound_operation_contents_2);
            } else if (row == 3) {
                soundOpContents = (TextView) activity.rootView.findViewById(R.id.sound_operation_contents_3);
            } else {
                soundOpContents = null;
            }
            if (soundOpContents != null) {
                // Even steps dim and odd steps restore, so steps 0, 1, 2, 3, 4 show dim, normal,
                // dim, normal, dim and step 4 leaves the row dimmed.
                if (step % 2 == 0) {
                    soundOpContents.setTextColor(activity.getResources().getColor(R.color.text_color_grey_dis));
                } else {
                    soundOpContents.setTextColor(activity.getResources().getColor(R.color.text_color_grey));
                }
            }
            if (row == 2) {
                soundOpName = (TextView) activity.rootView.findViewById(R.id.sound_operation_2);
            } else if (row == 3) {
                soundOpName = (TextView) activity.rootView.findViewById(R.id.sound_operation_3);
            } else {
                soundOpName = null;
            }
            if (soundOpName != null) {
                if (step % 2 == 0) {
                    soundOpName.setTextColor(activity.getResources().getColor(R.color.text_color_grey_dis));
                } else {
                    soundOpName.setTextColor(activity.getResources().getColor(R.color.text_color_grey));
                }
            }
            if (row == 2) {
                soundOpIcon = (ImageView) activity.rootView.findViewById(R.id.sound_operation_icon_2);
            } else if (row == 3) {
                soundOpIcon = (ImageView) activity.rootView.findViewById(R.id.sound_operation_icon_3);
            } else {
                soundOpIcon = null;
            }
            if (soundOpIcon != null) {
                if (step % 2 == 0) {
                    // The icon pair is looked up from operationId, which came from soundOperation2
                    // or soundOperation3 for this row.
                    soundOpIcon.setImageResource(MainActivity.soundOperationDisabledIcon(operationId));
                } else {
                    soundOpIcon.setImageResource(MainActivity.soundOperationIcon(operationId));
                }
            }
        } else {
            if (row == 2) {
                soundOperation = activity.rootView.findViewById(R.id.sound_operation_linearlayout_2);
            } else if (row == 3) {
                soundOperation = activity.rootView.findViewById(R.id.sound_operation_linearlayout_3);
            } else {
                soundOperation = null;
            }
            // Runs even when the row layout lookup fails, so an unknown row still clears the
            // state.
            MainActivity.clearSoundOperationState(activity);
            if (soundOperation != null) {
                // The row's tag must hold a Boolean; a tag of another type makes this cast throw
                // ClassCastException.
                disabled = (Boolean) soundOperation.getTag();
            }
            // arg1 is passed directly; it is the same value as row.
            MainActivity.applySoundOperationTag(activity, disabled, message.arg1);
        }
        return false;
    }
}
