/*
 * Handler that, on any message, checks whether the volume being ejected holds the recording
 * directory. On an exact path match while recording, it resets the eject state, stops recording
 * and reports a streaming error.
 */
package jp.co.quavirel.cameraaccessplus;

import android.os.Handler;
import android.os.Message;

import jp.quavirel.cameraaccess.EjectState;
import jp.quavirel.cameraaccess.RemoteController;

final class RemoteFolderCheckHandler extends Handler {
	final MainActivity activity;

	RemoteFolderCheckHandler(MainActivity activity) { this.activity = activity; }

	@Override
	public void handleMessage(Message msg) {
		RemoteController rc = RemoteController.getInstance();
		if(rc != null) {
			EjectState ejectstate = EjectState.getInstance();
			String mediaPath = ejectstate.getMediaPath();
			String url = rc.getRecordingDirectory();
			String appFolderName = activity.getResources().getString(R.string.app_name);
			if (url != null && ejectstate.isEjecting()) {
				StringBuilder t = new StringBuilder(mediaPath);
				// A slash is added only when the media path lacks one, so "/mnt/sd" and "/mnt/sd/"
				// both become "/mnt/sd/" plus the app name.
				String mountPath =  (mediaPath.charAt(mediaPath.length()-1) == '/') ? t.append(appFolderName).toString() :
					t.append("/").append(appFolderName).toString();
				int result = url.compareTo(mountPath);
				if (result == 0 && rc.isRecording()) {
					MainActivity.resetEjectState(activity);
					rc.stopRecording();
					rc.reportStreamingError();
				}
			}
		}
	}
}
