/*
 * Holds one value that threads can read, replace or wait on, plus a list of observers told after
 * each set. A single ReentrantLock guards the value. Waiters block on its Condition with a
 * deadline kept by CJTimer. setValue signals them while holding the lock and then calls the
 * observers outside it.
 */
package com.callazo.green.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The standard implementation of {@linkplain CJObservableValue}
 */
public class CJObservableValueImpl<T> implements CJObservableValue<T> {
    private static final CJTrace trace = new CJTrace(CJObservableValueImpl.class);

    private T currentValue;
    private final ListenerList<CJObserver<T>> observers;

    private final Lock lock = new ReentrantLock();
    private final Condition waitCondition = lock.newCondition();
    /**
     * Counts the threads blocked in wait, so setValue can skip signalAll when no thread is
     * waiting. It is changed only while the lock is held.
     */
    private int waiterCount;

    public CJObservableValueImpl(T initialValue) {
        this.currentValue = initialValue;
        this.observers = new ListenerList<CJObserver<T>>();
    }

    public CJObservableValueImpl() {
        this(null);
    }

    public String toString() {
        T currentVal = getValue();
        return currentVal == null ? null : currentVal.toString();
    }

    public T getValue() {
       lock.lock();
       try {
            return currentValue;
       } finally {
            lock.unlock();
       }
    }

    public T waitForValueChange(T fromValue, long timeout) {
        return wait(fromValue, false, timeout);
    }

    public T waitForValue(T waitValue, long timeout) {
        return wait(waitValue, true, timeout);
    }

    private T wait(T value, boolean forValue, long timeout) {
        // A zero or negative timeout never blocks; it just returns the current value.
        if (timeout <= 0) return getValue();

        final CJTimer timer = new CJTimer(timeout, TimeUnit.MILLISECONDS);
        lock.lock();
        try {
            waiterCount++;
            try {
                if (forValue) {
                    // Values are compared by reference, not equals, so an equal but distinct
                    // object counts as different. The loop rechecks after each wake-up because
                    // await can return early.
                    while ((currentValue != value) && !timer.expired()) {
                        waitCondition.await(timer.remaining(), TimeUnit.MILLISECONDS);
                    }
                } else {
                    while ((currentValue == value) && !timer.expired()) {
                        waitCondition.await(timer.remaining(), TimeUnit.MILLISECONDS);
                    }
                }
            } catch (InterruptedException e) {
                // return value just as spurious wake-up would
                if (trace.general) trace.info("waitForValueChange interrupted");
            } finally {
                // Decremented in finally so the count stays right even when the wait is
                // interrupted.
                waiterCount--;
            }
            return currentValue;
        } finally {
            lock.unlock();
        }
    }

    public void setValue(T newVal) {
        lock.lock();
        try {
            this.currentValue = newVal;
            if (waiterCount > 0) {
                waitCondition.signalAll();
            }
        } finally {
            lock.unlock();
        }
        // Observers run after the lock is released and on every call, even when the new value is
        // the same. They may read a later value if another thread sets one in between.
        for (CJObserver<T> o : observers) o.cjObservableValueChanged(this);
    }

    public void addObserver(CJObserver<T> o) {
        observers.add(o);
    }

    public void removeObserver(CJObserver<T> o) {
        observers.remove(o);
    }
}
