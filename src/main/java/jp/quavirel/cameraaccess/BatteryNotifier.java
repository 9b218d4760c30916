package jp.quavirel.cameraaccess;

/**
 * Holds the relays that hear of battery changes. Created eagerly, so getInstance never returns
 * null.
 */
public final class BatteryNotifier {
	static BatteryNotifier instance = new BatteryNotifier();
	private EventNotifier notifier = new EventNotifier();

	private BatteryNotifier() {
	}

	public static BatteryNotifier getInstance() {
		return instance;
	}

	public final void addObserver(HandlerRelay observer) {
		notifier.addObserver(observer);
	}

	public final void removeObserver(HandlerRelay observer) {
		notifier.deleteObserver(observer);
	}

	/**
	 * Observers are notified with no data argument, so relays receive null.
	 */
	final void notifyChanged() {
		notifier.notifyObservers();
	}
}
