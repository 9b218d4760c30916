/*
 * Observable whose notifyObservers overloads always set the changed flag first, so each call
 * delivers to every registered observer.
 */
package jp.quavirel.cameraaccess;

import java.util.Observable;

final class EventNotifier extends Observable {
	
	public EventNotifier() {
	}

	@Override
	public final void notifyObservers() {
		this.setChanged();
		super.notifyObservers();
	}

	@Override
	public final void notifyObservers(Object data) {
		this.setChanged();
		super.notifyObservers(data);
	}
}
