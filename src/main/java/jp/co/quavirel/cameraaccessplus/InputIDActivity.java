/*
 * Collects a camera ID and password, restores and saves them through the default
 * SharedPreferences, and returns the paired camera's details to the calling activity. A static
 * PairingThread outlives single instances. onCreate attaches this screen's MessageForwarder to it
 * and shows the progress layout, and onDestroy detaches it. While it is set, the Back key and the
 * Up button do nothing. Results go back through setResult with a WATCHING_MODE extra: 3 from
 * finishWithCamera, and 1 on leaving or on recreation. Each of those paths clears the persisted
 * error id, and the screen reopens settings straight away when MainActivity.streamingPaused was
 * set on entry.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;
import jp.quavirel.libupnp.DeviceStreamInfo;

public class InputIDActivity extends Activity implements TextWatcher {
    /**
     * Static so that a pairing started before the activity is recreated is picked up again in
     * onCreate. Null means no pairing is running, and only then can Back and Up leave the screen.
     */
    static PairingThread remoteSession = null;
    String cameraId = null;
    String cameraPass = null;
    PairingResult cameraInfo = null;
    BroadcastReceiver screenReceiver = new ScreenUnlockReceiver(this);
    MessageForwarder uiHandler = new MessageForwarder(new Handler(new PairingResultHandler(this)));
    AlertDialog errorDialog = null;
    /**
     * String resource id of an error dialog to show, or -1 for none; saveErrorMessage persists it
     * under HOMEOUT_PREFERENCE_ERROR_MSG.
     */
    int homeoutErrorMsg = -1;
    boolean launchedFromWatching = false;
    /**
     * Pairs the registerReceiver call in onCreate with the unregisterReceiver call in onDestroy,
     * so the application-context receiver is registered at most once per instance.
     */
    private boolean receiverRegistered = false;

    public static void clearRemoteSession() {
        // Resetting to null re-enables Back and Up and makes the next onCreate skip attaching to a
        // session.
        remoteSession = null;
    }

    // Returns the connected camera's details to the caller and closes this screen.
    static void finishWithCamera(InputIDActivity activity, PairingResult result) {
        // WATCHING_MODE 3 tells this result apart from the 1 sent when the screen is simply left.
        // The other extras copy the device's name, URLs, model and appVer2 value, plus the
        // credentials and base URL used.
        Intent lintent = new Intent();
        DeviceStreamInfo device = result.device;
        lintent.putExtra("WATCHING_MODE", 3);
        lintent.putExtra("FRIENDLY_NAME", device.deviceName);
        lintent.putExtra("PLAYLIST_URL", device.playlistUrl);
        lintent.putExtra("WEBAPI_URL", device.webApiUrl);
        lintent.putExtra("CAMERA_MODEL", device.deviceType);
        lintent.putExtra("CAMERA_ID", result.userId);
        lintent.putExtra("CAMERA_PASS", result.password);
        lintent.putExtra("GLOBAL_ADDRESS", result.baseUrl);
        lintent.putExtra("MOBILEREC_PERMISSION", device.appVer2);
        activity.setResult(RESULT_OK, lintent);
        // Clearing the stored error before finishing keeps a later visit to this screen from
        // reopening an old error dialog.
        activity.clearSavedError();
        activity.finish();
    }

    /**
     * Writes homeoutErrorMsg so that onCreate of a later instance can show the same dialog again;
     * commit writes synchronously.
     */
    final void saveErrorMessage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            pref.edit().putInt("HOMEOUT_PREFERENCE_ERROR_MSG", this.homeoutErrorMsg).commit();
        }
    }

    final void clearSavedError() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            pref.edit().remove("HOMEOUT_PREFERENCE_ERROR_MSG").commit();
        }
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; the only activity started for a result here is settings
        // (request 1), so RESULT_OK from it ends the pause that openSettings set.
        if (resultCode == RESULT_OK) {
            MainActivity.streamingPaused = false;
        }
    }

    private void openSettings() {
        // Set before launching so that MainActivity sees streaming as paused while settings are
        // open; onActivityResult clears it on RESULT_OK.
        MainActivity.streamingPaused = true;
        Intent lintent = new Intent(getApplicationContext(), PreferenceActivity.class);
        LiveStreamingRemoteControl.getInstance();
        // When isSupported is false, the settings screen loads its no-player-mode preference
        // layout instead of the full one.
        lintent.putExtra("EXTRAS_ISONLY_THUMBNAILPLAYER", !LiveStreamingRemoteControl.isSupported());
        lintent.setData(Uri.parse("preference://mainpreference"));
        startActivityForResult(lintent, 1);
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (DisplayUtils.isTabletLayout(getResources(), getWindowManager())) {
            setContentView(R.layout.input_id_view_sq);
        } else {
            setContentView(R.layout.input_id_view);
        }
        // A non-null bundle means the system recreated this screen. Instead of restoring it, the
        // screen returns WATCHING_MODE 1 at once and closes, the same result Back gives.
        if (savedInstanceState != null) {
            Intent lintent = new Intent();
            lintent.putExtra("WATCHING_MODE", 1);
            setResult(RESULT_OK, lintent);
            clearSavedError();
            finish();
            return;
        }
        if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);
            DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
        }
        // Read before openSettings runs, because openSettings sets MainActivity.streamingPaused
        // itself; the field is reset to false near the end of onCreate.
        this.launchedFromWatching = MainActivity.streamingPaused;
        String idText = "";
        String passText = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean checked = false;
        if (pref != null) {
            idText = pref.getString("LC_PREFERENCE_CAMERA_ID", "");
            // The password is stored as Base64 text of ByteInverter.encode output. Decoding
            // reverses what onPause writes, with the platform default charset used in both
            // directions. An empty value means nothing was remembered.
            String encPass = pref.getString("LC_PREFERENCE_CAMERA_ID2", "");
            if (!encPass.isEmpty()) {
                byte[] decoded = Base64.decode(encPass, 0);
                // result not used
                InputIDActivity.class.getName().getBytes();
                String tmpPass = new String(ByteInverter.decode(decoded));
                passText = tmpPass;
            }
            // ID3 records whether Remember was checked; it defaults to unchecked.
            checked = pref.getBoolean("LC_PREFERENCE_CAMERA_ID3", false);
        }
        EditText edtId = (EditText) findViewById(R.id.camera_id_txt);
        if (edtId != null) {
            edtId.addTextChangedListener(this);
            edtId.setText(idText);
            // The visible-password variation keeps the ID characters shown as typed rather than
            // masked.
            edtId.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        EditText edtPass = (EditText) findViewById(R.id.camera_pass_txt);
        if (edtPass != null) {
            edtPass.setText(passText);
            edtPass.addTextChangedListener(this);
        }
        CheckBox cbxmemory = (CheckBox) findViewById(R.id.checkBox1);
        if (cbxmemory != null) {
            cbxmemory.setChecked(checked);
        }
        Button connButton = (Button) findViewById(R.id.input_id_conectiing_btn);
        if (connButton != null) {
            // Same rule as afterTextChanged: both fields must be non-empty. For example, a saved
            // ID with no remembered password leaves the button disabled.
            if (idText.length() == 0 || passText.length() == 0) {
                connButton.setEnabled(false);
            } else {
                connButton.setEnabled(true);
            }
            connButton.setOnClickListener(new WwanWarningClickListener(this));
        }
        // Entered while streaming was paused, so the settings screen is opened straight over this
        // one.
        if (this.launchedFromWatching) {
            openSettings();
        }
        // A pairing from an earlier instance is still running. The screen listens for its outcome
        // through uiHandler and shows progress instead of any saved error.
        if (remoteSession != null) {
            remoteSession.addObserver(this.uiHandler);
            View progress = findViewById(R.id.connecting_progress_layout);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        } else {
            this.homeoutErrorMsg = -1;
            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (pref2 != null) {
                this.homeoutErrorMsg = pref2.getInt("HOMEOUT_PREFERENCE_ERROR_MSG", -1);
            }
            // -1 is the "no error" default. Any other value is a string resource id shown in a
            // dialog, then written back so it persists until a finishing path clears it.
            if (this.homeoutErrorMsg != -1) {
                AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
                altDlg.setMessage(this.homeoutErrorMsg);
                altDlg.setPositiveButton(R.string.STR_OK, new ResetClickListener(this));
                altDlg.setOnCancelListener(new CancelDismissListener(this));
                this.errorDialog = altDlg.create();
                this.errorDialog.show();
                saveErrorMessage();
            }
        }
        this.launchedFromWatching = false;
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered on the application context, so onDestroy must unregister it on that same
            // context.
            getApplicationContext().registerReceiver(this.screenReceiver, filter);
            this.receiverRegistered = true;
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        if (this.receiverRegistered) {
            getApplicationContext().unregisterReceiver(this.screenReceiver);
            this.receiverRegistered = false;
        }
        if (remoteSession != null) {
            // Detaches only this screen's forwarder; the static session itself is left running for
            // the next instance.
            remoteSession.removeObserver(this.uiHandler);
        }
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
            // Resets only the in-memory id; the stored preference stays, so a recreated screen
            // shows the dialog again.
            this.homeoutErrorMsg = -1;
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the fields are saved even when the screen is left without
        // connecting.
        String id = "";
        String pass = "";
        EditText edtId = (EditText) findViewById(R.id.camera_id_txt);
        if (edtId != null) {
            id = ((SpannableStringBuilder) edtId.getText()).toString();
        }
        EditText edtPass = (EditText) findViewById(R.id.camera_pass_txt);
        if (edtPass != null) {
            pass = ((SpannableStringBuilder) edtPass.getText()).toString();
        }
        CheckBox cbxmemory = (CheckBox) findViewById(R.id.checkBox1);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            // The ID is always stored. The password is stored only when Remember is checked;
            // otherwise the stored password is removed and the flag is set to false.
            pref.edit().putString("LC_PREFERENCE_CAMERA_ID", id).commit();
            if (cbxmemory == null || !cbxmemory.isChecked()) {
                pref.edit().remove("LC_PREFERENCE_CAMERA_ID2").commit();
                pref.edit().putBoolean("LC_PREFERENCE_CAMERA_ID3", false).commit();
            } else {
                byte[] passBytes = pass.getBytes();
                // result not used
                InputIDActivity.class.getName().getBytes();
                // Inverse of the decoding in onCreate: ByteInverter.encode first, then Base64 with
                // DEFAULT flags (0).
                String encPass = Base64.encodeToString(ByteInverter.encode(passBytes), 0);
                pref.edit().putString("LC_PREFERENCE_CAMERA_ID2", encPass).commit();
                pref.edit().putBoolean("LC_PREFERENCE_CAMERA_ID3", true).commit();
            }
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.MENU_SETTINGS:
                openSettings();
                break;
            case android.R.id.home:
                // While a pairing runs, Up is consumed and the screen stays open; otherwise it
                // returns WATCHING_MODE 1, just like Back.
                if (remoteSession == null) {
                    Intent lintent = new Intent();
                    lintent.putExtra("WATCHING_MODE", 1);
                    setResult(RESULT_OK, lintent);
                    clearSavedError();
                    finish();
                    break;
                } else {
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled, so one Back press acts once; all other keys fall through to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (remoteSession == null) {
                        Intent lintent = new Intent();
                        lintent.putExtra("WATCHING_MODE", 1);
                        setResult(RESULT_OK, lintent);
                        clearSavedError();
                        finish();
                        break;
                    } else {
                        return true;
                    }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
        // Both EditTexts share this watcher, so the Editable passed in is ignored and both fields
        // are re-read. For example, ID "cam1" with an empty password keeps the connect button
        // disabled.
        String id = "";
        String pass = "";
        EditText edtId = (EditText) findViewById(R.id.camera_id_txt);
        if (edtId != null) {
            id = ((SpannableStringBuilder) edtId.getText()).toString();
        }
        EditText edtPass = (EditText) findViewById(R.id.camera_pass_txt);
        if (edtPass != null) {
            pass = ((SpannableStringBuilder) edtPass.getText()).toString();
        }
        Button connButton = (Button) findViewById(R.id.input_id_conectiing_btn);
        if (id.length() == 0 || pass.length() == 0) {
            connButton.setEnabled(false);
        } else {
            connButton.setEnabled(true);
        }
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
