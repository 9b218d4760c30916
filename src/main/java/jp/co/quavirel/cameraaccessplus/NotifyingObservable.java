/*
 * Observable only notifies when its changed flag is set, so both overrides set the flag first.
 * Every call then reaches all observers, even when the data is unchanged.
 */
package jp.co.quavirel.cameraaccessplus;

import java.util.Observable;

public final class NotifyingObservable extends Observable {
	final PairingThread owner;
	
	public NotifyingObservable(PairingThread owner) {
		this.owner = owner;
	}
	
	@Override
	public final void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}

	@Override
	public final void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}
}
