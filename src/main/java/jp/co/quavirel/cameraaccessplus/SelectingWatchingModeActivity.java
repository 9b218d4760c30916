/*
 * Screen for choosing a watching mode: two mode buttons plus one that opens HomeOutConfig. On
 * first creation it asks for license agreement unless the license_agreement preference is true.
 * Once agreed, it reopens HomeOutConfig when MainActivity.streamingRestart is set, otherwise
 * clears the stored home-out pairing result, and in both cases clears the stored home-out error
 * message. The static streamingRestart flag is set before HomeOutConfig starts and cleared when
 * any result returns, so a new instance created while the flag is still set reopens the config
 * screen.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

public class SelectingWatchingModeActivity extends Activity{
	
	/**
	 * The flag is set before the screen starts so that onActivityResult can clear it; request code
	 * 0 is the only one used here.
	 */
	final void startHomeOutConfig() {
		MainActivity.streamingRestart = true;
		startActivityForResult(new Intent(getApplicationContext(), HomeOutConfig.class), 0);
	}

    /**
     * The back key finishes with RESULT_OK.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Only the result is set here; super.dispatchKeyEvent still handles the key, which
				// by default finishes the activity.
				setResult(RESULT_OK, null);
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every request and result code, including a cancel.
		MainActivity.streamingRestart = false;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate view
		if (DisplayUtils.isTabletLayout(getResources(), getWindowManager())) {
			setContentView(R.layout.selecting_watching_mode_view_sq);
		} else {
			setContentView(R.layout.selecting_watching_mode_view);
		}
		// restored after being killed: return to the caller
		if (savedInstanceState != null) {
			final Intent intent = new Intent();
			// In this case no buttons or dialog are set up; the activity finishes at once with
			// WATCHING_MODE 1.
			intent.putExtra("WATCHING_MODE", 1);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			// Uses the SDK version held by LiveStreamingRemoteControl, because the action bar
			// calls need Honeycomb or later.
			if ( LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setDisplayShowHomeEnabled(false);
				DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
			}
			{
				// Each button may be absent from the phone or tablet layout; a missing id just
				// leaves that action unbound.
				final ImageButton startButton = (ImageButton)findViewById(R.id.top_home_btn);
				if (startButton != null) {
					startButton.setOnClickListener(new Mode2ClickListener(this));
				}
			}
			{
				final ImageButton startButton = (ImageButton)findViewById(R.id.top_home_out_btn);
				if (startButton != null) {
					startButton.setOnClickListener(new Mode3ClickListener(this));
				}
			}
			{
				final ImageButton startButton = (ImageButton)findViewById(R.id.top_home_out_config_btn);
				if (startButton != null) {
					startButton.setOnClickListener(new HomeOutConfigClickListener(this));
				}
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean licenseAgreement = false;
			if (sharedPreferences != null) {
				licenseAgreement = sharedPreferences.getBoolean("license_agreement", licenseAgreement);
			}
			// Missing preferences or a missing key both count as not agreed, so the dialog appears
			// on first run; agree, refuse and cancel each have their own listener.
			if (licenseAgreement == false) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.MSG_LICENSE_AGREEMENT);
				builder.setPositiveButton(R.string.STR_AGREE, new LicenseAgreeListener(this));
				builder.setNegativeButton(R.string.STR_NOT_AGREE, new DismissFinishListener(this));
				builder.setOnCancelListener(new CancelFinishListener(this));
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				if (MainActivity.streamingRestart) {
					startHomeOutConfig();
				} 
				else {
					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					if (sharedPreferences != null) {
						sharedPreferences.edit().remove("HOMEOUT_PAIRING_RESULT").commit();
					}
				}
				// Runs whether or not the config screen was reopened.
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (sharedPreferences != null) {
					sharedPreferences.edit().remove("HOMEOUT_PREFERENCE_ERROR_MSG").commit();
				}
			}
		}
	}
	
}
