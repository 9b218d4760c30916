/*
 * Shows thumbnail bitmaps that arrive in a message bundle under UPDATE_TUMB_PLAYER, together with
 * a rotation id. When a different bitmap arrives, it recycles the one shown before. It builds
 * MainActivity.videoMatrix once to rotate a portrait-shaped thumbnail and scale it to the video
 * width. When there is no thumbnail view, it recycles the incoming bitmap.
 */
package jp.co.quavirel.cameraaccessplus;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import jp.quavirel.cameraaccess.LiveStreamingRemoteControl;

/**
 * handles thumbnail processing
 */
final class ThumbnailHandler extends Handler {
    final MainActivity activity;

    ThumbnailHandler(MainActivity activity) {
    	this.activity = activity;
    }
	
	@Override
	public final void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			Bitmap bitmap = null;
			int rotateid = 0;
			if(data != null){
				bitmap = (Bitmap) data.getParcelable("UPDATE_TUMB_PLAYER");
				rotateid = data.getInt(LiveStreamingRemoteControl.thumbRotationKey);
			}
			if (MainActivity.thumbnailView != null) {
				if (bitmap != null) {
					final Drawable drawable = MainActivity.thumbnailView.getDrawable();
					if (drawable != null) {
						if (drawable instanceof BitmapDrawable) {
							final Bitmap currentBitmap = ((BitmapDrawable)drawable).getBitmap();
							// The old drawable is cleared from the view before recycling, so the
							// view never draws a recycled bitmap.
							if (currentBitmap != null && !currentBitmap.equals(bitmap)) {
								MainActivity.thumbnailView.setImageDrawable(null);
								if (!currentBitmap.isRecycled()) {
									currentBitmap.recycle();
								}
							}
						}
					}
					// fit a rotated thumbnail to the video size
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					
					
					// Camera model 56 ignores the rotation id.
					if (activity.cameraModel == 56)
						rotateid = 0;
					// Built only once and reused for later frames, and only when width < height.
					// Example: a 720x1280 bitmap with videoWidth 1920 and rotateid -1 gives s =
					// 1.5. The bitmap is centred by (-360,-640), scaled to 1080x1920, rotated 90
					// degrees to 1920x1080, then moved by (960,540) to fill 0..1920 by 0..1080.
					if (activity.videoMatrix == null && rotateid != 0 && w < h) {
						float s = activity.videoWidth / (float) h;
						// rotateid -1 rotates by 90 degrees; any other nonzero id rotates by 270.
						float d = rotateid == -1 ? 90 : 270;
						// pre translate
						activity.videoMatrix = new Matrix();
						activity.videoMatrix.preTranslate(-w/2, -h/2);
						// scale and rotate
						activity.videoMatrix.postScale(s, s);
						activity.videoMatrix.postRotate(d);
						// translate to screen
						activity.videoMatrix.postTranslate(s*h/2, s*w/2);
					}
					// Set the image matrix
					if (activity.videoMatrix != null) {
						MainActivity.thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
						MainActivity.thumbnailView.setImageMatrix(activity.videoMatrix);
					}
					MainActivity.thumbnailView.setImageBitmap(bitmap);
					MainActivity.thumbnailView.invalidate();
				}
			} else {
				// no view
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
	}
}
