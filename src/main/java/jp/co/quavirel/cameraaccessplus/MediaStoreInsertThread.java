/*
 * Registers a recorded video file in the media store on a background thread. MediaPlayer opens and
 * prepares the file to supply its duration and frame size. A row with name, title, date, MIME
 * type, path, size, duration and resolution is then inserted under the external video content URI.
 */
package jp.co.quavirel.cameraaccessplus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.provider.MediaStore.Video;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class MediaStoreInsertThread extends Thread {
	final MainActivity activity;
	/**ファイルパス名*/
	String path;

	public MediaStoreInsertThread(MainActivity activity, String path) {
		this.activity = activity;
		this.path = path;
	}

	/**
	 * メディアデータベースに挿入する.
	 */
	@Override public void run() {
		String path = this.path;
		MediaPlayer mMediaPlayer = new MediaPlayer();
		// If the file cannot be opened or prepared, the error is printed and no row is inserted.
		// The player is released either way.
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			ContentResolver contentResolver = activity.getContentResolver();
			ContentValues values = new ContentValues(5);
			File renamedFile = new File(path);
			String fileName = renamedFile.getName();
			int extensionIndex = fileName.lastIndexOf('.');
			// The title is the file name without its last extension, so clip.mp4 gives clip.
			String fileTitle = fileName.substring(0, extensionIndex);
			values.put(Video.VideoColumns.DISPLAY_NAME, fileName);
			values.put(Video.VideoColumns.TITLE, fileTitle);
			// DATE_TAKEN takes the file's last-modified time in milliseconds since the epoch.
			values.put(Video.VideoColumns.DATE_TAKEN, renamedFile.lastModified());
			values.put(Video.VideoColumns.MIME_TYPE, "video/mp4");
			values.put(Video.VideoColumns.DATA, renamedFile.getPath());
			values.put(Video.VideoColumns.SIZE, renamedFile.length());
			values.put(Video.VideoColumns.DURATION, mMediaPlayer.getDuration());
			// A null Locale formats without localization, so a 1920 by 1080 video gives
			// "1920x1080".
			values.put(Video.VideoColumns.RESOLUTION, String.format((Locale) null, "%dx%d", mMediaPlayer.getVideoWidth(),mMediaPlayer.getVideoHeight()));
			contentResolver.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mMediaPlayer.release();
		}
	}
}
