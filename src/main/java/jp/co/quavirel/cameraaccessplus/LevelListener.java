/*
 * Receives each level the monitor measures, in dB from -120 up to about 0.
 */
package jp.co.quavirel.cameraaccessplus;

public interface LevelListener {
	public abstract void onLevel(float level);
}
