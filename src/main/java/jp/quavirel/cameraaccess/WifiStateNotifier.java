/*
 * Observable used by WifiState. Both notifyObservers overloads set the changed flag first, so
 * every call reaches the observers instead of being dropped by Observable's changed check.
 */
package jp.quavirel.cameraaccess;

import java.util.Observable;

final class WifiStateNotifier extends Observable {
	
	final WifiState owner;
	
	public WifiStateNotifier(WifiState state) {
		owner = state;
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
