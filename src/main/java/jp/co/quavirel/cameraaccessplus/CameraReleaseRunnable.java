/*
 * Stops the remote camera and its stream under MainActivity.lock and reports nothing afterwards,
 * so callers get no signal when it finishes.
 */
package jp.co.quavirel.cameraaccessplus;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Background runnable that stops camera without dispatching completion message.
 */
final class CameraReleaseRunnable implements Runnable {
    final MainActivity activity;

    CameraReleaseRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (MainActivity.lock) {
            RemoteController controller = RemoteController.getInstance();
            if (controller != null) {
                // A null instance skips both calls; an uninitialized one still gets stopStreaming.
                if (controller.isInitialized()) {
                    controller.stopAll();
                }
                controller.stopStreaming();
            }
        }
    }
}
