/*
 * Stops the remote camera under MainActivity.lock, then sends an empty message with what 0 to the
 * given handler so the handler learns the release has finished.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Background runnable that stops camera and posts completion message.
 */
final class CameraReleaseAndNotifyRunnable implements Runnable {
    final MainActivity activity;
    private final Handler handler;

    CameraReleaseAndNotifyRunnable(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        synchronized (MainActivity.lock) {
            RemoteController controller = RemoteController.getInstance();
            if (controller != null) {
                if (controller.isInitialized()) {
                    controller.stopAll();
                }
                controller.stopStreaming();
            }
        }
        // Sent after the lock is released, and sent even when no controller instance exists, so
        // the handler always hears back.
        handler.sendEmptyMessage(0);
    }
}
