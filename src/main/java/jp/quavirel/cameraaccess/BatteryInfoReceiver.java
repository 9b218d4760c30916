package jp.quavirel.cameraaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for ACTION_BATTERY_CHANGED. Fills BatteryState and tells the BatteryNotifier
 * observers.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is kept in percent, e.g. level 12 of scale 200 gives 6.
        BatteryState.getInstance().setLevel(level * 100 / scale);
        // Plugged 0 means running on the battery, which is kept as -1.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        BatteryState.getInstance().setPlugged(plugged == 0 ? -1 : plugged);
        BatteryNotifier.getInstance().notifyChanged();
    }
}
