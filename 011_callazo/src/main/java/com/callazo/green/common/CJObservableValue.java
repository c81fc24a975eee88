package com.callazo.green.common;

/**
 * A value, usually owned by a server, that clients can monitor
 * for changes.
 *
 */
public interface CJObservableValue<T> {
    /**
     * @return The current value
     */
    public T getValue();

    /**
     * Blocks until the value changes from the specified old value or the specified maximum waiting time
     * elapses.
     * @param oldValue The old value should equal the current value
     * @param maxWaitTime The maximum time to wait before returning. Must be >= 0.
     * @return The current value when returning
     */
    public T waitForValueChange(T oldValue, long maxWaitTime);

    /**
     * Blocks until the specified value becomes the current value or the specified
     * maximum waiting time elapses
     * @param waitValue The value to wait for
     * @param maxWaitTime The maximum time to wait before returning
     * @return The current value when returning
     */
    public T waitForValue(T waitValue, long maxWaitTime);

    /**
     * Implementations return the current value's text, which may be null when the value is null.
     */
    public String toString();

    /**
     * Add an observer to this value
     * @param o The observer to add
     */
    public void addObserver(CJObserver<T> o);
    /**
     * Remove an observer from this value
     * @param o The observer to remove
     */
    public void removeObserver(CJObserver<T> o);

    /**
     * Set a new value and notify waiters and observers
     * @param newVal The new value
     */
    public void setValue(T newVal);
}
