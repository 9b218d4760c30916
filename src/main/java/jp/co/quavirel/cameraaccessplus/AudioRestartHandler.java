/*
 * Handles any message by switching audio output off and then on again; the message's fields are
 * never read.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.AudioOutputSetup;

/**
 * Handler that turns audio off and on again.
 */
final class AudioRestartHandler extends Handler {
    final MainActivity activity;

    AudioRestartHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // Disable comes before enable, so audio is always left enabled after each message.
        AudioOutputSetup.setAudioEnabled(false);
        AudioOutputSetup.setAudioEnabled(true);
    }
}
