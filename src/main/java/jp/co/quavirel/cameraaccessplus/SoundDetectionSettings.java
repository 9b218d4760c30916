package jp.co.quavirel.cameraaccessplus;

public final class SoundDetectionSettings
{
    public int threshold;
    public int baseOffset;
    public int retryCount;
    public int holdTimeMs;
    public int delayMs;
    public int windowMs;
    public boolean active;
    public int count;
    public long startTime;
    
    public SoundDetectionSettings()
    {
        threshold = 500;
        baseOffset = DEFAULT_BASE_OFFSET;
        retryCount = 3;
        holdTimeMs = 1000;
        delayMs = 150;
        windowMs = 1000;
        active = false;
        count = 0;
        startTime = 0L;
    }

    /**
     * Clears only runtime state; threshold and timing values stay.
     */
    public final void reset()
    {
        active = false;
        count = 0;
        startTime = 0L;
    }
    
    /**
     * Copied at construction, so a change affects only instances built afterwards.
     */
    public static int DEFAULT_BASE_OFFSET = -5;
}
