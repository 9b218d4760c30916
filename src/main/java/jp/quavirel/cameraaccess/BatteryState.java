package jp.quavirel.cameraaccess;

/**
 * Battery level and plug state, filled by BatteryInfoReceiver from the BATTERY_CHANGED broadcast.
 * Created eagerly, so getInstance never returns null.
 */
public final class BatteryState {
	static BatteryState instance = new BatteryState();
	/** percent, 0 to 100 */
	int level = 0;
	/** -1 while running on the battery, otherwise the plug type of the broadcast */
	int plugged = 0;

	private BatteryState() {
	}

	public static BatteryState getInstance() {
		return instance;
	}

	final void setLevel(int inLevel) {
		level = inLevel;
	}

	final void setPlugged(int inPlugged) {
		plugged = inPlugged;
	}

	public final int getLevel() {
		return level;
	}

	public final int getPlugged() {
		return plugged;
	}
}
