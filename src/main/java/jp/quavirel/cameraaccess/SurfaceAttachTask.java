/*
 * Hands the view's current Surface to LiveStreamingRemoteControl.setVideoSurface.
 * StreamSurfaceView runs it on its own thread when the surface is created.
 */
package jp.quavirel.cameraaccess;

final class SurfaceAttachTask implements Runnable {

	final StreamSurfaceView surfaceView;
	
	SurfaceAttachTask(StreamSurfaceView view) {
		surfaceView = view;
	}
	
	@Override
	public final void run() {
		LiveStreamingRemoteControl.getInstance().setVideoSurface(surfaceView.holder.getSurface());
	}

}
