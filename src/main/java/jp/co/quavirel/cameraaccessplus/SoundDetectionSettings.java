/*
 * Holds sound detection parameters with their defaults, plus three runtime fields that reset
 * clears while leaving the parameters untouched.
 */
package jp.co.quavirel.cameraaccessplus;

public final class SoundDetectionSettings
{
    public int threshold;
    public int baseOffset;
    public int maxCount;
    public int resetDuration;
    public int minDuration;
    public int waitTime;
    public boolean aboveThreshold;
    public int count;
    public long aboveSince;
    
    public SoundDetectionSettings()
    {
        threshold = 500;
        baseOffset = DEFAULT_BASE_OFFSET;
        maxCount = 3;
        resetDuration = 1000;
        minDuration = 150;
        waitTime = 1000;
        aboveThreshold = false;
        count = 0;
        aboveSince = 0L;
    }

    public final void reset()
    {
        aboveThreshold = false;
        count = 0;
        aboveSince = 0L;
    }
    
    /**
     * Public and mutable. A change affects only instances constructed afterwards, since the
     * constructor copies the value.
     */
    public static int DEFAULT_BASE_OFFSET = -5;
}
