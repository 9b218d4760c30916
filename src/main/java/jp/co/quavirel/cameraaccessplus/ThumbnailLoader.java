/*
 * Downloads one device icon on its own thread and decodes it into a Bitmap. It then posts a
 * what-100 message whose obj is an array of the device id and the bitmap. Download and decode
 * failures are only logged, and in that case no message is sent.
 */
package jp.co.quavirel.cameraaccessplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class ThumbnailLoader extends Thread {
	final DeviceListActivity activity;
	Handler handler;
	Uri uri;
	String deviceId;
	
	public ThumbnailLoader(DeviceListActivity activity, Handler handler, Uri uri, String deviceId) {
		this.activity = activity;
		this.handler = handler;
		this.uri = uri;
		this.deviceId = deviceId;
	}

	public final void run() {
		Bitmap image = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			if (connection != null) {
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				if (inputStream != null) {
					// decodeStream returns null for data it cannot decode, which also suppresses
					// the message.
					image = BitmapFactory.decodeStream(inputStream);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and the connection, whether or not the download worked.
			if (connection != null) {
				connection.disconnect();
			}
		}

		Object[] objs = null;
		if (image != null) {
			objs = new Object[2];
			objs[0] = deviceId;
			objs[1] = image;
			if (handler != null) {
				Message message = new Message();
				message.what = 100;
				message.obj = objs;
				handler.sendMessage(message);
			} else {
				// With no handler to take the bitmap, it is recycled here so its pixel memory is
				// freed at once.
				image.recycle();
			}
		}
	}
}
