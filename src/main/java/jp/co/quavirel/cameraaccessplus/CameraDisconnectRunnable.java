/*
 * Stops the remote camera's operations and its stream while holding MainActivity.lock, so this
 * cannot interleave with other code synchronized on that lock.
 */
package jp.co.quavirel.cameraaccessplus;

import jp.quavirel.cameraaccess.RemoteController;

/**
 * Background runnable that stops camera.
 */
final class CameraDisconnectRunnable implements Runnable {
    final MainActivity activity;

    CameraDisconnectRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        synchronized (MainActivity.lock) {
            RemoteController controller = RemoteController.getInstance();
            if (controller != null) {
                // stopAll runs only on an initialized controller, while stopStreaming runs for any
                // non-null instance.
                if (controller.isInitialized()) {
                    controller.stopAll();
                }
                controller.stopStreaming();
            }
        }
    }
}
