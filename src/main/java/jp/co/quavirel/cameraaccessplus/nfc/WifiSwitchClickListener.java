/*
 * Builds the result Intent for the NFC screen when its button is clicked, then finishes the
 * activity with it. When the Wi-Fi switch layout is visible, the result asks for watching mode 3
 * with boot option 1. In that case, if the disconnect choice is checked, Wi-Fi is turned off
 * first. Otherwise only watching mode 1 is returned.
 */
package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RadioButton;

import jp.co.quavirel.cameraaccessplus.R;

final class WifiSwitchClickListener implements View.OnClickListener {
    final NfcScanActivity activity;

    WifiSwitchClickListener(NfcScanActivity nfcScanActivity) {
        activity=nfcScanActivity;
    }

    @Override
    public final void onClick(View view) {
        View switchLayout = activity.findViewById(R.id.nfc_wifi_switch_layout);
        RadioButton radioButton = (RadioButton) activity.findViewById(R.id.nfc_wifi_disconnect);
        Intent intent = new Intent();
        // The disconnect choice only applies while the switch layout is shown.
        if (switchLayout.getVisibility() == View.VISIBLE) {
            if (radioButton.isChecked()) {
                WifiManager wifiManager = (WifiManager)
                        activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // Wi-Fi is turned off before the activity finishes; the returned success flag
                    // is ignored.
                    wifiManager.setWifiEnabled(false);
                }
            }
            intent.putExtra("NFC_BOOT_OPTION", 1);
            intent.putExtra("WATCHING_MODE", 3);
        } else {
            intent.putExtra("WATCHING_MODE", 1);
        }
        activity.finishWithResult(intent);
    }
}
