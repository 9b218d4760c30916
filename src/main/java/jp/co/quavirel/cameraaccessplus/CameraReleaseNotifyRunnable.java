/*
 * Shuts down the remote camera's operations and stream inside a block synchronized on
 * MainActivity.lock, then signals completion to the handler with an empty message of what 0.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Background runnable that stops camera stream and posts completion message.
 */
final class CameraReleaseNotifyRunnable implements Runnable {
    final MainActivity activity;
    private final Handler handler;

    CameraReleaseNotifyRunnable(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        synchronized (MainActivity.lock) {
            RemoteController controller = RemoteController.getInstance();
            if (controller != null) {
                // Only an initialized controller gets stopAll; stopStreaming runs whenever an
                // instance exists.
                if (controller.isInitialized()) {
                    controller.stopAll();
                }
                controller.stopStreaming();
            }
        }
        // Sent outside the lock and whether or not a controller was found, so completion is
        // reported every time.
        handler.sendEmptyMessage(0);
    }
}
