/*
 * Receives player events: an info code with two values, and input and output status codes.
 */
package jp.co.quavirel.cameraaccessplus.MediaCodecPlayer;

public interface PlayerCallback {
	int onInfo(int what, Object extra1, Object extra2);
    //--------------------Callback Methods------------------------------------
    int onInputStatus(int status);
    int onOutputStatus(int status);
}
