/*
 * Shows the app's settings as one of three preference layouts chosen from the launching Intent,
 * and reacts to camera, streaming and battery events while it is open. Listeners are built at the
 * end of onCreate, attached in onResume and detached in onPause, so events arrive only while the
 * screen is in the foreground. Two static flags outlive instances. errorStreaming keeps a
 * streaming error from being reported twice. backgroundLockPending records that onPause stopped
 * streaming on an initialized controller, so the next onResume can show a background-lock message
 * or close. The static handle methods turn message codes into string resources shown in a single
 * reusable dialog.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;

import jp.quavirel.cameraaccess.BatteryInfoReceiver;
import jp.quavirel.cameraaccess.BatteryNotifier;
import jp.quavirel.cameraaccess.HandlerObserver;
import jp.quavirel.cameraaccess.HandlerRelay;
import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;
import jp.quavirel.cameraaccess.MessageRelay;
import jp.quavirel.cameraaccess.RemoteController;

public class PreferenceActivity extends android.preference.PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so the "error already reported" state carries across settings screens; while it is
     * true, showStreamingError shows nothing. onCreate resets it and may set it again from
     * EXTRAS_ERROR_STREAMING.
     */
    public static boolean errorStreaming = false;
    private boolean thumbnailPlayerOnly = false;
    /**
     * Set once a disconnect or streaming-capacity error has been reported, so a burst of such
     * messages yields only one dialog.
     */
    boolean disconnectShown = false;
    MessageRelay liveStateListener;
    private HandlerObserver controllerListener;
    private BatteryInfoReceiver batteryReceiver = null;
    private HandlerRelay remoteCallback = null;
    /**
     * Last recording state received from the camera, compared with the next one to detect that
     * recording stopped.
     */
    String camRecState = "";
    private MessageRelay streamingListener;
    private AlertDialog messageDialog = null;
    private HandlerObserver streamErrorListener;
    /**
     * True when onPause stopped streaming on an initialized controller. onCreate clears it unless
     * the screen was launched with EXTRAS_FROM_BACKGROUND.
     */
    private static boolean backgroundLockPending = false;
    private boolean fromBackground = false;
    private boolean userExited = false;
    long startingTime = -1;
    /**
     * Thread of the most recent disconnect or shutdown task; a new one starts only when none is
     * alive.
     */
    Thread waitThread = null;
    /**
     * Used when EXTRAS_CAMERA_MODEL is absent; when the model is 56, the plain sound-operation
     * item is removed.
     */
    int cameraModel = 56;
    private boolean soundPreferenceMode = false;
    /**
     * Set through suppressResume. It keeps the next onPause from stopping streaming and is cleared
     * in onResume.
     */
    boolean resumeSuppressed = false;

    static void suppressResume(PreferenceActivity activity) {
        activity.resumeSuppressed = true;
    }

    // Handles camera recording-state changes and mobile storage capacity checks.
    static void handleCameraStateMessage(PreferenceActivity activity, Message msg) {
        switch (msg.what) {
            case 0: {
                String state = (String) msg.obj;
                // True only when the new state is "off" and the previous one was "Rec", ignoring
                // case. So "Rec" then "OFF" shows the stop message, while "Stby" then "off" does
                // not. The new state is stored whatever it is.
                boolean recStopped = !state.equalsIgnoreCase("Stby") && !state.equalsIgnoreCase("Rec")
                        && state.equalsIgnoreCase("off") && "Rec".equalsIgnoreCase(activity.camRecState);
                activity.camRecState = state;
                if (recStopped) {
                    activity.showMessageDialog(R.string.MSG_REC_STOP);
                }
                break;
            }
            case 16: {
                // Case 16 checks free space in the controller's recording directory; with no
                // controller or no directory, nothing is shown.
                RemoteController ctrl = RemoteController.getInstance();
                String savePath;
                if (ctrl != null) {
                    savePath = ctrl.getRecordingDirectory();
                } else {
                    savePath = null;
                }
                if (savePath != null) {
                    long freeBytes = 0L;
                    StatFs fs;
                    try {
                        fs = new StatFs(savePath);
                        // The cast to long before multiplying keeps large volumes from overflowing
                        // int. For example, 4096-byte blocks × 20000 free blocks = 81,920,000
                        // bytes.
                        freeBytes = (long) fs.getBlockSize() * fs.getAvailableBlocks();
                    } catch (Exception exception) {
                        // A path StatFs can't read leaves fs null, which skips the warning instead
                        // of treating free space as zero.
                        fs = null;
                    }
                    // 104857600 is 100 MiB (100 × 1024 × 1024). The 81,920,000-byte example is
                    // below it and shows the capacity message.
                    if (fs != null && freeBytes < 104857600L) {
                        activity.showMessageDialog(R.string.MSG_MOBLE_CAPA_ERR);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    final void showMessageDialog(int msgId) {
        // Only one message dialog exists at a time: a visible earlier one is dismissed and
        // replaced, so the newest message is the one shown.
        if (this.messageDialog != null && this.messageDialog.isShowing()) {
            this.messageDialog.dismiss();
            this.messageDialog = null;
        }
        AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
        altDlg.setMessage(msgId);
        altDlg.setPositiveButton(R.string.STR_OK, null);
        this.messageDialog = altDlg.create();
        this.messageDialog.show();
    }

    // Handles mobile recording save errors and disconnection notifications.
    static void handleRecordingStatusMessage(PreferenceActivity activity, Message msg) {
        int what = msg.what;
        switch (what) {
            case 1:
            case 2:
                // Code 1 maps to the save-limit message and code 2 to the save-error message.
                activity.showMessageDialog(what == 1 ? R.string.MSG_MOBLE_SAVE_LIMIT : R.string.MSG_MOBLE_SAVE_ERR);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // Codes 3 to 6 share one disconnect message, shown only for the first of them
                // because disconnectShown stays set.
                if (!activity.disconnectShown) {
                    activity.disconnectShown = true;
                    activity.showStreamingError(R.string.MSG_DISCONNECT);
                }
                break;
            default:
                break;
        }
    }

    static void markDisconnectShown(PreferenceActivity activity) {
        activity.disconnectShown = true;
    }

    final void showStreamingError(int msgId) {
        // Guarded by the static errorStreaming, so only the first streaming error shows a dialog.
        // Only then is RemoteDisconnectTask started on a new thread, and only if no earlier
        // waitThread is still alive.
        if (!errorStreaming) {
            if (this.waitThread == null || !this.waitThread.isAlive()) {
                this.waitThread = new Thread(new RemoteDisconnectTask(this));
                this.waitThread.start();
            }
            showMessageDialog(msgId);
            errorStreaming = true;
        }
    }

    protected final void handleExceptionMessage(Message msg) {
        Bundle bundle = msg.getData();
        // The error arrives in the bundle keys ExceptionType and ExceptionValue. Only types 1000
        // and 1001 are handled, and only until disconnectShown is set. Value 1 picks the
        // streaming-capacity message and 2 the temporary-error message.
        int errorCode = bundle.getInt("ExceptionType");
        int param = bundle.getInt("ExceptionValue");
        int msgId = -1;
        switch (errorCode) {
            case 1000:
            case 1001:
                if (!this.disconnectShown) {
                    this.disconnectShown = true;
                    if (param == 1) {
                        msgId = R.string.MSG_MOBLE_STREAMING_CAPA_ERR;
                    } else if (param == 2) {
                        msgId = R.string.MSG_MOBLE_STREAMING_TMP_ERR;
                    }
                    showStreamingError(msgId);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Marks the exit as user-driven, so the following onPause does not stop streaming as if
        // the app had gone to the background.
        this.userExited = true;
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }

    @Override // android.preference.PreferenceActivity, android.app.Activity
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static state from an earlier settings screen is reset before the extras are read;
        // EXTRAS_ERROR_STREAMING can set it again.
        errorStreaming = false;
        this.disconnectShown = false;
        this.fromBackground = false;
        this.userExited = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.thumbnailPlayerOnly = extras.getBoolean("EXTRAS_ISONLY_THUMBNAILPLAYER");
                this.camRecState = extras.getString("EXTRAS_CURRENT_REC_STATE_ON_CAM");
                this.fromBackground = extras.getBoolean("EXTRAS_FROM_BACKGROUND");
                // A pending background lock is kept only when this screen is opened from the
                // background; every other launch path clears it.
                if (!this.fromBackground) {
                    backgroundLockPending = false;
                }
                this.startingTime = extras.getLong("EXTRAS_STARTING_TIME", -1L);
                this.cameraModel = extras.getInt("EXTRAS_CAMERA_MODEL", this.cameraModel);
                errorStreaming = extras.getBoolean("EXTRAS_ERROR_STREAMING", false);
            } else {
                backgroundLockPending = false;
            }
            Uri prefUri = intent.getData();
            if (prefUri != null) {
                String param = prefUri.toString();
                if (param.equals("preference://soundpreference")) {
                    this.soundPreferenceMode = true;
                }
            }
        } else {
            backgroundLockPending = false;
        }
        // A recreated screen closes as a user exit with RESULT_OK instead of being rebuilt, so its
        // onPause doesn't stop streaming.
        if (savedInstanceState != null) {
            this.userExited = true;
            setResult(RESULT_OK, null);
            finish();
            return;
        }
        if (LiveStreamingRemoteControl.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayShowHomeEnabled(false);
            DisplayUtils.applyActionBarElevation(getActionBar(), getWindowManager());
        }
        // Sound mode takes priority over thumbnail-player-only; otherwise the full settings list
        // loads.
        if (this.soundPreferenceMode) {
            addPreferencesFromResource(R.xml.settings_preference_sound);
        } else if (this.thumbnailPlayerOnly) {
            addPreferencesFromResource(R.xml.settings_preference_no_playermode);
        } else {
            addPreferencesFromResource(R.xml.settings_preference);
        }
        Preference preferenceSound = findPreference("LC_PREFERENCE_SOUND_OPERATION");
        if (preferenceSound != null) {
            if (this.cameraModel == 56) {
                PreferenceScreen soundPref = getPreferenceScreen();
                soundPref.removePreference(preferenceSound);
            } else {
                preferenceSound.setOnPreferenceClickListener(new SoundPreferenceClickListener(this));
            }
        }
        ToggleButtonPreference thumbnailPlayerPref = (ToggleButtonPreference) findPreference("LC_PREFERENCE_IS_THUMBNAILPLAYER");
        if (thumbnailPlayerPref != null) {
            // The player-mode switch here, and the buffering size below, are disabled while
            // RemoteController reports recording.
            thumbnailPlayerPref.setEnabled(!RemoteController.getInstance().isRecording());
        }
        SoundOperationPreference soundPref2 = (SoundOperationPreference) findPreference("LC_PREFERENCE_SOUND_OPERATION_2");
        if (soundPref2 != null) {
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            // -1 when nothing was saved; MainActivity.soundOperationLabel turns the stored mode
            // into the summary text.
            int mode = preferences.getInt("LC_PREFERENCE_SOUND_OPERATION_2", -1);
            soundPref2.setSummary(MainActivity.soundOperationLabel(mode));
            soundPref2.setValueKey("LC_PREFERENCE_SOUND_OPERATION_2");
            soundPref2.setTimes(2);
        }
        SoundOperationPreference soundPref3 = (SoundOperationPreference) findPreference("LC_PREFERENCE_SOUND_OPERATION_3");
        if (soundPref3 != null) {
            SharedPreferences preferences2 = getPreferenceScreen().getSharedPreferences();
            int mode2 = preferences2.getInt("LC_PREFERENCE_SOUND_OPERATION_3", -1);
            soundPref3.setSummary(MainActivity.soundOperationLabel(mode2));
            soundPref3.setValueKey("LC_PREFERENCE_SOUND_OPERATION_3");
            soundPref3.setTimes(3);
        }
        // Calls getActionBar and setDisplayHomeAsUpEnabled by reflection; any failure is
        // swallowed, and the Up arrow then simply doesn't appear.
        try {
            Object actionBar = getClass().getMethod("getActionBar").invoke(this);
            actionBar.getClass().getMethod("setDisplayHomeAsUpEnabled", Boolean.TYPE).invoke(actionBar, new Boolean(true));
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException | InvocationTargetException exception) {
        }
        ListPreference listPref = (ListPreference) findPreference("LC_PREFERENCE_BUFFERING_SIZESETTING");
        if (listPref != null) {
            ArrayList<CharSequence> entriesList = new ArrayList<>();
            Resources r = getResources();
            String dur = r.getString(R.string.STR_SEC);
            // A null locale applies no localization to the numbers. STR_SEC formats an integer, so
            // for the fractional entries its %d is swapped for %.1f. The list then reads 5, 3,
            // 1.5, 1 and 0.5 seconds in that order, and only the shown entries are replaced.
            entriesList.add(String.format((Locale) null, dur, 5));
            entriesList.add(String.format((Locale) null, dur, 3));
            String durf = dur.replaceAll("%d", "%.1f");
            entriesList.add(String.format((Locale) null, durf, Double.valueOf(1.5d)));
            String dur2 = r.getString(R.string.STR_SEC);
            entriesList.add(String.format((Locale) null, dur2, 1));
            String durf2 = dur2.replaceAll("%d", "%.1f");
            entriesList.add(String.format((Locale) null, durf2, Double.valueOf(0.5d)));
            CharSequence[] buffer = new CharSequence[entriesList.size()];
            listPref.setEntries(entriesList.toArray(buffer));
            listPref.setNegativeButtonText(R.string.STR_CANCEL);
            listPref.setEnabled(!RemoteController.getInstance().isRecording());
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Drawable divider = getApplicationContext().getResources().getDrawable(R.color.device_list_divider);
        getListView().setDivider(divider);
        // Converts 2 dp to pixels, rounding to the nearest pixel: density 1.5 gives 3.5 → 3 px,
        // and density 2.0 gives 4.5 → 4 px.
        getListView().setDividerHeight((int) ((2.0f * displayMetrics.density) + 0.5f));
        // Built here but only registered in onResume; onPause removes every one of them, including
        // the battery receiver, on each pause.
        Handler handler = new Handler(new PlayLimitCallback(this));
        this.liveStateListener = new MessageRelay(handler);
        this.batteryReceiver = new BatteryInfoReceiver();
        this.remoteCallback = new HandlerRelay(new BatteryWarningHandler(this));
        this.controllerListener = new HandlerObserver(new ForwardingHandler(this));
        this.streamErrorListener = new HandlerObserver(new ControlMessageHandler(this));
        this.streamingListener = new MessageRelay(new PreferenceMessageHandler(this));
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        if (this.messageDialog != null && this.messageDialog.isShowing()) {
            this.messageDialog.dismiss();
            this.messageDialog = null;
        }
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up counts as a user exit, like Back, so streaming keeps running through the
                // following onPause.
                this.userExited = true;
                setResult(RESULT_OK, null);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        ToggleButtonPreference thumbnailPlayerPref = (ToggleButtonPreference) findPreference("LC_PREFERENCE_IS_THUMBNAILPLAYER");
        if (thumbnailPlayerPref != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Switch states are written back on every pause; onResume reads them again from the
            // same keys.
            pref.edit().putBoolean("LC_PREFERENCE_IS_THUMBNAILPLAYER", thumbnailPlayerPref.isChecked()).commit();
        }
        ToggleButtonPreference longTapPref = (ToggleButtonPreference) findPreference("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP");
        if (longTapPref != null) {
            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            pref2.edit().putBoolean("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP", longTapPref.isChecked()).commit();
        }
        // Mirrors the registrations made in onResume.
        BatteryNotifier.getInstance().removeObserver(this.remoteCallback);
        LiveStreamingRemoteControl.getInstance().removePlayerInfoObserver(this.liveStateListener);
        LiveStreamingRemoteControl.getInstance().removeExceptionObserver(this.streamingListener);
        RemoteController.getInstance().removeObserver(this.controllerListener);
        RemoteController.getInstance().removeStreamErrorObserver(this.streamErrorListener);
        unregisterReceiver(this.batteryReceiver);
        if (LiveStreamingRemoteControl.isInitialized()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Back, Up and a suppressed pause skip this block. Otherwise the app going to the
            // background stops streaming.
            if (!this.resumeSuppressed && !this.userExited) {
                if (this.waitThread == null || !this.waitThread.isAlive()) {
                    RemoteController ctrl = RemoteController.getInstance();
                    if (ctrl != null) {
                        // Set to whether the controller was initialized, so onResume can warn that
                        // streaming was stopped; RemoteShutdownTask runs on a new thread only in
                        // that case.
                        backgroundLockPending = ctrl.isInitialized();
                        if (backgroundLockPending) {
                            this.waitThread = new Thread(new RemoteShutdownTask(this));
                            this.waitThread.start();
                        }
                        ctrl.stopStreaming();
                    }
                }
                // Set even when a wait thread was still alive, so the next onResume still takes
                // the background path.
                this.fromBackground = true;
            }
        }
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        ToggleButtonPreference thumbnailPlayerPref = (ToggleButtonPreference) findPreference("LC_PREFERENCE_IS_THUMBNAILPLAYER");
        if (thumbnailPlayerPref != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            thumbnailPlayerPref.setChecked(pref.getBoolean("LC_PREFERENCE_IS_THUMBNAILPLAYER", false));
        }
        ToggleButtonPreference longTapPref = (ToggleButtonPreference) findPreference("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP");
        if (longTapPref != null) {
            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            longTapPref.setChecked(pref2.getBoolean("LC_PREFERENCE_PANCONTROLLER_ENABLE_LONGTAP", true));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(this.batteryReceiver, filter);
        BatteryNotifier.getInstance().addObserver(this.remoteCallback);
        LiveStreamingRemoteControl.getInstance().addPlayerInfoObserver(this.liveStateListener);
        LiveStreamingRemoteControl.getInstance().addExceptionObserver(this.streamingListener);
        RemoteController.getInstance().addObserver(this.controllerListener);
        RemoteController.getInstance().addStreamErrorObserver(this.streamErrorListener);
        if (LiveStreamingRemoteControl.isInitialized()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (this.fromBackground) {
                // Only after a background stop does this check run. With both
                // MainActivity.nfcTagId and nfcTag set, the screen closes as a user exit.
                // Otherwise it shows the background-lock message, using the _OUT variant when
                // StateHolder mode is 3.
                if (backgroundLockPending) {
                    if (MainActivity.nfcTagId != null && MainActivity.nfcTag != null) {
                        errorStreaming = true;
                        this.userExited = true;
                        setResult(RESULT_OK, null);
                        finish();
                        return;
                    }
                    if (StateHolder.getInstance().getMode() == 3) {
                        showMessageDialog(R.string.MSG_BACKGROUND_ROCK_OUT);
                    } else {
                        showMessageDialog(R.string.MSG_BACKGROUND_ROCK);
                    }
                }
                // Set after any background pause, even without a pending lock, so no further
                // streaming error dialog appears until onCreate resets it.
                errorStreaming = true;
            }
        }
        // Reset for the next pause, so suppressResume and a user exit each affect only one pause.
        this.userExited = false;
        this.resumeSuppressed = false;
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
