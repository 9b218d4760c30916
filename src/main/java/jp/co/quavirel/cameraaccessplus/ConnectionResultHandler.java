package jp.co.quavirel.cameraaccessplus;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Handler that clears the wait state and opens the connection screen for the current mode.
 */
final class ConnectionResultHandler implements Handler.Callback {
    final MainActivity activity;

    ConnectionResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The view is looked up fresh and skipped if absent from the current layout.
        View wait = activity.rootView.findViewById(R.id.main_wait_progress_layout);
        if (wait != null) {
            wait.setVisibility(View.INVISIBLE);
        }
        MainActivity.clearWaitState(activity);
        MainActivity.updateThumbnailMode(activity, activity.thumbnailMode);
        activity.setFullscreen(true);
        activity.isLandscape = false;
        // NFC scanning is off before either connection screen starts.
        MainActivity.nfcScanEnabled = false;
        int mode = StateHolder.getInstance().getMode();
        // Mode 2 opens the device list, mode 3 the ID input. Any other mode only resets the screen.
        if (2 == mode) {
            Intent i = new Intent(activity, DeviceListActivity.class);
            activity.startActivityForResult(i, MainActivity.REQUEST_DEVICE_LIST);
            return false;
        }
        if (3 == mode) {
            Intent i = new Intent(activity, InputIDActivity.class);
            activity.startActivityForResult(i, MainActivity.REQUEST_INPUT_ID);
            return false;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
