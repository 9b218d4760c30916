package jp.co.quavirel.cameraaccessplus.nfc;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class LicenseAgreementListener implements DialogInterface.OnClickListener {
    final NfcScanActivity activity;

    LicenseAgreementListener(NfcScanActivity nfcScanActivity) {
        activity=nfcScanActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // commit() writes synchronously, so the flag is stored before startConfig runs. With
        // no preferences the callback still runs, but the agreement is not saved.
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (defaultSharedPreferences != null) {
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putBoolean("license_agreement", true);
            edit.commit();
        }
        activity.startConfig();
    }
}
