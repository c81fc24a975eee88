package com.callazo.green.common;

import java.util.concurrent.TimeUnit;

/**
 * Provides timer capability where timer expiration is stored as an actual time.  That is, the timer is started by
 * setting the timeout interval.  Rather than subtracting the lapsed time from a remaining interval, the timer
 * records the time in the future at which the timer will expire, and the elapsed time is calculated by subtracting
 * the stored time from the current time.  This eliminates the need for constantly adjusting the remaining
 * counter, leading to advantages including atomic updates to the timer and segregation of timer setting vs.
 * checking the timer.
 */
public final class CJTimer
{
// FIELDS ===============================================================================

/**
 * The expiration time stored as a {@link System#nanoTime()} value, that is the number of nanoseconds relative to
 * an arbitrary time.
 */
private volatile long mark;

// CONSTRUCTORS =========================================================================

public CJTimer()
{
    // A zero timeout makes a new timer expired right away.
    this(0, TimeUnit.NANOSECONDS);
}

public CJTimer(long time)
{
    this(time, TimeUnit.MILLISECONDS);
}

public CJTimer(long time, TimeUnit unit)
{
    set(time, unit);
}

// METHODS ==============================================================================

/**
 * Clears the timer such that it is in the expired state.  This may be called at any time to immediately transition
 * the timer to the expired state.
 */
public void clear()
{
    // Sets the deadline to now, so remaining() returns 0 at once.
    mark = System.nanoTime();
}

/**
 * Sets the timer to expire in the specified amount of time.  No more than two threads may call
 * <code>set()</code> or {@link #clear()} simultaneously or unpredictable behavior is expected.  This is not enforced
 * in any way by this class, but it is expected by this class.
 * @param time the amount of time in milliseconds until timer expiration
 */
public void set(long time)
{
    set(time, TimeUnit.MILLISECONDS);
}

/**
 * Sets the timer to expire in the specified amount of time.  No more than two threads may call
 * <code>set()</code> or {@link #clear()} simultaneously or unpredictable behavior is expected.  This is not enforced
 * in any way by this class, but it is expected by this class.
 * @param time the amount of time until timer expiration
 * @param unit the time units used to express the passed in timer expiration time
 */
public void set(long time, TimeUnit unit)
{
    // The stored deadline is absolute. nanoTime values must be compared only by subtraction, as
    // done below, so wraparound stays correct. Huge times saturate in toNanos and can overflow
    // here.
    mark = System.nanoTime() + unit.toNanos(time);
}

/**
 * Returns the elapsed time in milliseconds.  There is no requirement that the timer be expired at the time
 * this method is called.
 * @return the amount of time that has elapsed since the timer's expiration time (negative if not yet expired)
 */
public long elapsed()
{
    return elapsed(TimeUnit.MILLISECONDS);
}

/**
 * Returns the elapsed time in the specified time units.  There is no requirement that the timer be expired at the
 * time this method is called.
 * @param unit the time units in which the elapsed time is to be returned
 * @return the amount of time that has elapsed since the timer's expiration time (negative if not yet expired)
 */
public long elapsed(TimeUnit unit)
{
    // The difference is converted with truncation toward zero: -1.5 ms reads as -1.
    return unit.convert(System.nanoTime() - mark, TimeUnit.NANOSECONDS);
}

/**
 * Returns the time remaining until the timer expires.  If the timer is already expired, then <code>0</code> is
 * returned.
 * @return the number of milliseconds until timer expiration
 */
public long remaining()
{
    return remaining(TimeUnit.MILLISECONDS);
}

/**
 * Returns the time remaining until the timer expires.  If the timer is already expired, then <code>0</code> is
 * returned.  For convenience, the returned time will be in the same time units as was passed in.
 * @param unit the time units for the returned value
 * @return the number of time units remaining until timer expiration
 */
public long remaining(TimeUnit unit)
{
    long current = System.nanoTime();
    long i = mark - current;
    // Conversion truncates, so 999,999 ns left reads as 0 ms, and expired() turns true up to one
    // unit early.
    return i <= 0 ? 0 : unit.convert(i, TimeUnit.NANOSECONDS);
}

/**
 * Returns <code>true</code> if the timer has expired.
 * @return <code>true</code> if the timer has expired.
 */
public boolean expired()
{
    // True as soon as less than one millisecond remains.
    return remaining() == 0;
}

/**
 * Waits until this timer expires or until the specified object is notified.  No more than one thread may call this
 * method simultaneously. If this restriction is violated, then unpredictable behavior will result.
 * @param waitObj the object to wait on; the caller must hold its monitor
 * @throws InterruptedException if the invoking thread is interrupted
 */
public void waitUntilExpired(Object waitObj) throws InterruptedException
{
    waitUntilExpired(waitObj, TimeUnit.MILLISECONDS);
}

/**
 * Waits until this timer expires or until the specified object is notified.  No more than one thread may call this
 * method simultaneously. If this restriction is violated, then unpredictable behavior will result.
 *
 * @param waitObj the object to wait on; the caller must hold its monitor
 * @param unit the time units to use for the waiting.  For convenience, the amount to wait is calculated by converting
 *             the amount of time remaining to the specified time units.  This may result in a shorter wait period
 *             if a larger unit is specified than {@link java.util.concurrent.TimeUnit#MILLISECONDS}.
 * @throws InterruptedException if the invoking thread is interrupted
 */
public void waitUntilExpired(Object waitObj, TimeUnit unit) throws InterruptedException
{
    // A zero wait ends at once in timedWait, but Object.wait(0) would block forever. A notify can
    // end the wait early, so callers should recheck expired().
    unit.timedWait(waitObj, remaining(unit));
}

public void sleepUntilExpired() throws InterruptedException
{
    sleepUntilExpired(TimeUnit.MILLISECONDS);
}

public void sleepUntilExpired(TimeUnit unit) throws InterruptedException
{
    // The sleep may be up to one unit short, because remaining() truncates.
    unit.sleep(remaining(unit));
}

}
