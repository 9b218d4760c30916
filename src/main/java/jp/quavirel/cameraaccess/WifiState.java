/*
 * Singleton holding a status code and a name, with HandlerRelay observers notified through a
 * WifiStateNotifier. Setters only store values, and notifyChanged sends no data, so each
 * observer's handler gets an empty Message and must read the name back from the instance.
 */
package jp.quavirel.cameraaccess;

public final class WifiState {
	/** instance of this object */
	static WifiState instance = new WifiState();
	int status = 0;
	String name = null;
	private WifiStateNotifier notifier;
	
	private WifiState() {
		notifier = new WifiStateNotifier(this);
	}
	
	public final void setName(String inName) {
		name = inName;
	}
	
	final void setStatus(int inStatus) {
		status = inStatus;
	}
	
	public final void addObserver(HandlerRelay observer) {
		notifier.addObserver(observer);
	}
	
	public final void removeObserver(HandlerRelay observer) {
		notifier.deleteObserver(observer);
	}
	
	/**
	 * obtains the instance of this objects
	 * @return singleton instance
	 */
	public static WifiState getInstance() {
		// The instance is created eagerly when the class loads, so this never returns null.
		return instance;
	}
	
	public final String getName() {
		return name;
	}
	
	final void notifyChanged() {
		notifier.notifyObservers();
	}
	
}
