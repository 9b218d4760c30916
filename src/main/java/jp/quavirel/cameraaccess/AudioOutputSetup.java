/*
 * Switches live-stream audio on or off through the LiveStreamingRemoteControl singleton.
 */
package jp.quavirel.cameraaccess;

import android.media.AudioFormat;
import android.media.AudioTrack;

public final class AudioOutputSetup {
	
	public static void setAudioEnabled(boolean enabled) {
		if (enabled == true) {
			// Enabling reads the native output rate for the stream's audio output type and the
			// smallest mono 8-bit PCM buffer at that rate. It passes both on before setting the
			// flag to 1; disabling only sends 0.
			int rate = AudioTrack.getNativeOutputSampleRate(LiveStreamingRemoteControl.getInstance().getAudioOutputType());
			int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
			LiveStreamingRemoteControl.getInstance().setAudioCapabilities(rate, bufferSize);
			LiveStreamingRemoteControl.getInstance().setAudioEnabled(1);
		} else {
			LiveStreamingRemoteControl.getInstance().setAudioEnabled(0);
		}
	}
}
