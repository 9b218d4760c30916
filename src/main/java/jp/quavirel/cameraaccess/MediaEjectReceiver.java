/*
 * Records media eject and unmount broadcasts in EjectState and then notifies its observers.
 * Nothing is done while MediaStateChecker reports media handling as unavailable.
 */
package jp.quavirel.cameraaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class MediaEjectReceiver extends BroadcastReceiver {
    private static final String TAG = MediaEjectReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (false == MediaStateChecker.isAvailable()) return;

        if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
            EjectState.getInstance().setEjecting(true);
        }

        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
            Log.v(TAG, "ACTION_MEDIA_UNMOUNTED");
            EjectState.getInstance().setEjecting(false);
        }
        // The path is stored and observers notified for every received action, not only the two
        // above. A missing data URI stores a null path.
        Uri data = intent.getData();
        String path = null;
        if (data != null) {
            path = data.getPath();
        }
        EjectState.getInstance().setMediaPath(path);

        EjectState.getInstance().notifyChanged();
        Log.v(TAG, "onReceive() end");
    }


}
