/*
 * Drops the activity's optionsMenu reference whenever the action bar menu closes, so code checking
 * optionsMenu treats the menu as gone; opening it changes nothing.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.ActionBar;

/**
 * Clears the options menu reference when the menu closes.
 */
final class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
    final MainActivity activity;

    MenuVisibilityListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        if (!isVisible) {
            activity.optionsMenu = null;
        }
    }
}
