/*
 * Handler that restarts audio output on any message: AudioOutputSetup is switched off and back on,
 * in that order, leaving audio enabled.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.AudioOutputSetup;

final class ResumeAudioRestartHandler extends Handler {
	final MainActivity activity;

	ResumeAudioRestartHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public void handleMessage(Message msg) {
		AudioOutputSetup.setAudioEnabled(false);

		AudioOutputSetup.setAudioEnabled(true);
    }
};
