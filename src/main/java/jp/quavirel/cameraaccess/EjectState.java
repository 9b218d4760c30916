/*
 * Process-wide singleton holding an ejecting flag and a media path, with observers notified
 * through an EjectNotifier. The setters only store values, so observers hear nothing until
 * notifyChanged runs. That call passes no data, so observers must read the state back through
 * getInstance.
 */
package jp.quavirel.cameraaccess;

import java.util.Observer;

/**
 * ejection flag
 */
public final class EjectState {
	private static final String TAG = MediaEjectReceiver.class.getSimpleName();
	private static EjectState instance = new EjectState();
	private boolean ejecting = false;
	private String mediaPath = null;
	EjectNotifier notifier = new EjectNotifier(this);
	
	private EjectState() {
		
	}
	
	public static EjectState getInstance() {
		// The instance is created eagerly when the class loads, so this never returns null.
		return instance;
	}
	
	public final void setEjecting(boolean flag) {
		ejecting = flag;
	}
	
	public final void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public final void addObserver(Observer observer) {
		synchronized(notifier) {
			notifier.addObserver(observer);
		}
	}
	
	public final void removeObserver(Observer observer) {
		notifier.deleteObserver(observer);
	}
	
	public final boolean isEjecting() {
		return ejecting;
	}
	
	public final String getMediaPath() {
		return mediaPath;
	}

	final void notifyChanged() {
		notifier.notifyObservers();
	}
}
