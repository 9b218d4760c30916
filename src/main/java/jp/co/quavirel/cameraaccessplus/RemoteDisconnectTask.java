package jp.co.quavirel.cameraaccessplus;

import jp.quavirel.cameraaccess.RemoteController;

final class RemoteDisconnectTask implements Runnable {

	final PreferenceActivity activity;

	RemoteDisconnectTask(PreferenceActivity activity) {
		this.activity = activity;
	}

	public final void run() {

		RemoteController remote = RemoteController.getInstance();
		// Holds MainActivity.lock. Native release needs an initialized controller; stopping
		// streaming and clearing waitThread need only a non-null one.
		synchronized (MainActivity.lock) {
			if (remote != null) {
				if (remote.isInitialized()) {
					remote.stopPlaylistPolling();
					remote.releaseNative();
				}
				remote.stopStreaming();
				activity.waitThread = null;
			}
		}
	}
}
