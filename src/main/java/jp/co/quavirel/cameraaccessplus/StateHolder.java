/*
 * Lazily created singleton holding one int mode shared across the app. mode starts at 1 until
 * setMode changes it.
 */
package jp.co.quavirel.cameraaccessplus;

public final class StateHolder
{
	private static StateHolder instance = null;
	
    private StateHolder()
    {
        mode = 1;
    }

    public static StateHolder getInstance()
    {
        if (instance == null)
        {
            instance = new StateHolder();
        }
        return instance;
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    public final int getMode()
    {
        return mode;
    }
    
    int mode;
}
