/*
 * Observable that sets the changed flag before every notify, so each notifyObservers call reaches
 * the observers instead of being dropped as unchanged.
 */
package jp.co.quavirel.cameraaccessplus;

import java.util.Observable;

public final class ChangeNotifyingObservable extends Observable {
	final CameraIdFetchThread owner;
	public ChangeNotifyingObservable(CameraIdFetchThread owner) {
		this.owner = owner;
	}

	@Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

	@Override
    public void notifyObservers(Object arg) {
        // 通知前に、変更フラグを付加する.
        setChanged();
        super.notifyObservers(arg);
    }
}
