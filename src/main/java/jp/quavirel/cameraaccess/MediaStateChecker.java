package jp.quavirel.cameraaccess;

/**
 * Tells MediaEjectReceiver whether media changes matter now: only while the live stream player is
 * set up can a stream be recorded to the media.
 */
final class MediaStateChecker {

	private MediaStateChecker() {
	}

	static boolean isAvailable() {
		return LiveStreamingRemoteControl.isInitialized();
	}
}
