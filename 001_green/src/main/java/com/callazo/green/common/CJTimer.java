package com.callazo.green.common;

import java.util.concurrent.TimeUnit;

/**
 * A timer to be used for maintaining a millisecond scale time
 *
 */

public class CJTimer
{

    /**
     * Construct a CJTimer which is initially expired
     */
    public CJTimer()
    {
        clear();
    }

    /**
     * Construct a CJTimer which will expire
     *
     * @param millis to expiration
     */
    public CJTimer(int millis)
    {
        set(millis);
    }

    /**
     * Cancel this timer (will be expired)
     *
     * @see #expired
     */
    public void clear()
    {
        // Sets the mark to now, so the timer reads as expired immediately.
        mark = System.currentTimeMillis();
    }

    /**
     * Return the milliseconds that have elapsed since this timer was set
     */
    public int elapsed()
    {
        // Negative before the expiry point. The int result covers about 24.8 days either way.
        return (int) (System.currentTimeMillis() - mark);
    }

    /**
     * Set an expiration for this timer
     *
     * @see #expired
     */
    public void set(int millis)
    {
        mark = System.currentTimeMillis() + millis;
    }

    /**
     * Return the time remaining until expiration of this timer, or 0 if expired
     * or not set to expire at all
     *
     * @return milliseconds remaining
     */
    public int remaining()
    {
        long current = System.currentTimeMillis();
        int remainingMillis = (int) (mark - current);

        if (remainingMillis < 0)
        {
            // Once overdue, the mark is pulled up to now. elapsed() then restarts from 0, and
            // expired(period) schedules the next expiry from this check rather than from the old
            // mark.
            mark = current;
            return 0;
        }

        return remainingMillis;
    }

    /**
     * Determine if this timer is expired
     */
    public boolean expired()
    {
        return remaining() == 0;
    }

    /**
     * Determine if this timer is expired, with automatic
     * reset should it have expired
     *
     * @param period milliseconds to expire on restart
     */
    public boolean expired(int period)
    {
        if (remaining() == 0)
        {
            // remaining() has already moved the mark to now, so the next expiry is period ms after
            // this check.
            mark += period;
            return true;
        }
        else
            return false;
    }

    /**
     * Wait for another thread to either notify to resume or for this timer to expire.
     *
     * This will cause the caller to go inactive for the remaining
     * number of ms until the timer expires or another thread
     * invokes <code>waitObj.notify()</code>
     *
     * @param waitObj object to wait on
     * @throws InterruptedException
     */
    public void waitUntilExpired(final Object waitObj) throws InterruptedException
    {
        // Returns at once when nothing remains. Otherwise the caller must hold waitObj's monitor.
        TimeUnit.MILLISECONDS.timedWait(waitObj, remaining());
    }

    /**
     * Pause the current thread until this timer expires.
     *
     * @throws InterruptedException
     */
    public void sleepUntilExpired() throws InterruptedException
    {
        TimeUnit.MILLISECONDS.sleep(remaining());
    }

    private long mark;
}
