/*
 * Finishes the activity when run, so it can be posted to a handler or view to close the screen
 * later.
 */
package jp.co.quavirel.cameraaccessplus;

/**
 * Runnable that finishes the activity.
 */
final class FinishActivityRunnable implements Runnable {
    final MainActivity activity;

    FinishActivityRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
