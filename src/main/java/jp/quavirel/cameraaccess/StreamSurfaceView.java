package jp.quavirel.cameraaccess;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface View
 */
public class StreamSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	@SuppressWarnings("unused")
	private static final String TAG = StreamSurfaceView.class.getSimpleName();	
	@SuppressWarnings("unused")
	private final int displayMode;
	@SuppressWarnings("unused")
	private final boolean mirrored;
	@SuppressWarnings("unused")
	private final int scaleMode;
	/** holder object for holding surface */
	SurfaceHolder holder = null;
	@SuppressWarnings("unused")
	private Thread thread = null;	
	@SuppressWarnings("unused")
	private int frameCount = 0;

	/**
	 * Constructor
	 * @param context current context
	 */
	public StreamSurfaceView(Context context) {
		super(context);
		mirrored = false;
		displayMode = 1;
		scaleMode = 1;
		holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(17);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void run() {
		// Loops until surfaceDestroyed sets thread to null, then releases the video surface.
		while (thread != null) {
		}
		LiveStreamingRemoteControl.getInstance().releaseVideoSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		// The window position and the new size are passed on so the video view follows the
		// surface.
		LiveStreamingRemoteControl.getInstance().resizeVideoSurface(loc[0], loc[1], width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches on a separate thread so this callback returns without waiting for
		// setVideoSurface; surfaceDestroyed waits for that thread before it releases.
		thread = new Thread(new SurfaceAttachTask(this));
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread t = thread;
		// Cleared before release so the loop in run ends.
		thread = null;
		// A pending attach ends first, so the release is the last call for this surface.
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		LiveStreamingRemoteControl.getInstance().releaseVideoSurface();
	}
}
