/*
 * Adapts media player callbacks into calls on LiveStreamingRemoteControl, translating the player's
 * codes into the controller's own values. Every callback returns 0.
 */
package jp.quavirel.cameraaccess;

final class LiveStreamingListener implements jp.co.quavirel.cameraaccessplus.MediaCodecPlayer.PlayerCallback {

	final LiveStreamingRemoteControl control;
	
	LiveStreamingListener(LiveStreamingRemoteControl control) {
		this.control = control;
	}
	
	@Override
	public final int onInputStatus(int code) {
		int stat;
		// Input code 3 stays 3, code 4 becomes 2, and anything else becomes 0. For example, code 4
		// leads to updatePlayerState(2).
		switch (code) {
		case 3:
			stat = 3;
			break;
		case 4:
			stat = 2;
			break;
		default:
			stat = 0;
			break;
		}
		control.updatePlayerState(stat);
		return 0;
	}

	@Override
	public final int onInfo(int what, Object arg1, Object arg2) {
		int ret = 0;
		switch (what) {
		case 10:
			control.updatePlayerInfo(10, arg1);
			break;
		case 20:
			// Both arguments are unboxed to int, so they must be non-null Integers or the cast
			// throws.
			control.onVideoResolutionChanged((int) arg1, (int) arg2);
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public final int onOutputStatus(int code) {
		int ret = 0;
		int stat;
		// Output code -2 maps to 2, -1 maps to 1, and anything else maps to 0. Each is reported
		// under code 1001.
		switch (code) {
		case -2:
			stat = 2;
			break;
		case -1:
			stat = 1;
			break;
		default:
			stat = 0;
			break;
		}
		control.dispatchException(1001, stat);
		return ret;
	}

}
