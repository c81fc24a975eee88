package com.callazo.green.common;

import java.util.concurrent.TimeUnit;

/**
 *
 * A timer to be used for maintaining a second scale time
 */

public class CJSecondsTimer
{

    /**
     * Construct a CJSecondsTimer which is initially expired
     */
    public CJSecondsTimer()
    {
        // Marks the current second, so remaining() is 0 and the timer reads as expired.
        clear();
    }

    /**
     * Construct a CJSecondsTimer which will expire
     *
     * @param seconds number of seconds until expiration
     */
    public CJSecondsTimer(int seconds)
    {
        set(seconds);
    }

    /**
     * Cancel this CJSecondsTimer (will be expired)
     *
     * @see #expired
     */
    public void clear()
    {
        set(0);
    }

    /**
     * Set an expiration for this CJSecondsTimer
     *
     * @see #expired
     */
    public void set(int seconds)
    {
        // The mark is an absolute time in whole seconds and milliseconds are truncated. A timer
        // set for 1 second can therefore expire anywhere from just after the call to a full second
        // later.
        mark = (int) (CJIO.currentTimeMillis() / 1000) + seconds;
    }

    /**
     * Return the seconds that have elapsed since this timer was set
     */
    public int elapsed()
    {
        // Negative while the mark is still in the future.
        return (int) (CJIO.currentTimeMillis() / 1000) - mark;
    }

    /**
     * Return the number of seconds remaining until expiration of this CJSecondsTimer,
     * or 0 if expired or not set to expire at all
     */
    public int remaining()
    {
        int remainingSeconds = mark - (int) (CJIO.currentTimeMillis() / 1000);
        if (remainingSeconds < 0)
            return 0;
        return remainingSeconds;
    }

    /**
     * Determine if this CJSecondsTimer is expired
     */
    public boolean expired()
    {
        return remaining() == 0;
    }

    /**
     * Determine if this CJSecondsTimer is expired, with automatic
     * reset should it have expired
     *
     * @param period number of seconds to expire on restart
     */
    public boolean expired(int period)
    {
        if (expired())
        {
            // Advances from the old mark, not from now, which keeps a fixed cadence. If several
            // periods were missed, the following calls keep returning true until the mark catches
            // up.
            mark += period;
            return true;
        }
        else
            return false;
    }

    /**
     * Wait for another thread to either notify to resume or for this CJSecondsTimer to expire.
     *
     * This will cause the caller to go inactive for the remaining
     * number of seconds until the CJSecondsTimer expires or another thread
     * invokes <code>waitObj.notify()</code>
     *
     * @param waitObj object to wait on
     * @throws java.lang.InterruptedException
     */
    public void waitUntilExpired(Object waitObj) throws InterruptedException
    {
        // Returns at once when nothing remains. When time remains, the caller must hold waitObj's
        // monitor.
        TimeUnit.SECONDS.timedWait(waitObj, remaining());
    }

    /**
     * Pause the current thread until this timer expires.
     *
     * @throws java.lang.InterruptedException
     */
    public void sleepUntilExpired() throws InterruptedException
    {
        TimeUnit.SECONDS.sleep(remaining());
    }

    private int mark;
}
