package jp.quavirel.cameraaccess;

/**
 * Created eagerly, so getInstance never returns null. name stays null until setName is called.
 */
public final class AppSettings {
	/** instance of this object */
	static AppSettings instance = new AppSettings();
	int status = 0;
	String name = null;
	private AppSettingsNotifier notifier;
	
	private AppSettings() {
		notifier = new AppSettingsNotifier(this);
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
	public static AppSettings getInstance() {
		return instance;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Observers are notified with no data argument, so relays receive null.
	 */
	final void notifyChanged() {
		notifier.notifyObservers();
	}
	
}
