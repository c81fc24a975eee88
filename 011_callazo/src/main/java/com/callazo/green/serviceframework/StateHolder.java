/*
 * Holds a service's lifecycle state together with an observable text status of the form "STATE:
 * message", and lets threads block until a given state is reached. Every state change happens
 * under the object's monitor and is followed by notifyAll, which wakes waitFor; the volatile field
 * lets get read without locking.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

/**
 * Service state status holder.
 */
public class StateHolder extends CJObservableValueImpl<String> implements ServiceStatusObservable {
    private volatile ServiceState state = ServiceState.UNKNOWN;
    private static final CJTrace trace = new CJTrace(StateHolder.class);

    public StateHolder() {
        super("");
    }

    /**
     * <b>NOTE:</b> this only performs a {@link #notifyAll() notify} when a state <i>change</i> is made.
     * @param newState
     */
    public void set(ServiceState newState) {
        // Checked before taking the lock, so setting the current state again neither rewrites the
        // status text nor wakes waiters.
        if (state != newState) {
            synchronized (this) {
                state = newState;
                setValue("" + state + ": Service state changed.");
                notifyAll();
            }
        }
    }

    public ServiceState get() {
        return state;
    }

    public ServiceState waitFor(ServiceState waitState, int timeout) {
        final CJTimer timer = new CJTimer(timeout);
        synchronized(this) {
            try {
                // Rechecks after each wakeup because notifyAll fires on any state change; each
                // wait can last up to the full timeout in milliseconds, and the loop also ends
                // once the CJTimer expires.
                while (state != waitState && ! timer.expired()) {
                    this.wait(timeout);
                }
            }
            catch (InterruptedException e) {
                if (trace.general) trace.info("wait for change state ended in interrupt exception.");
            }
            // Returns the current state, which can differ from waitState after a timeout or an
            // interrupt.
            return state;
        }
    }

    public void setStatus(ServiceState newState, String msg) {
        synchronized (this) {
            // For RUNNING and "idle" the text is "RUNNING: idle"; setValue is skipped when the
            // value already reads that.
            if (!(newState + ": " + msg).equals(getValue().toString())) setValue(newState + ": " + msg);
            if (newState != state) {
                state = newState;
                notifyAll();
            }
        }
    }

    public void setStatus(String msg) {
        synchronized (this) {
            if (!(state + ": " + msg).equals(getValue().toString())) setValue(state + ": " + msg);
        }
    }
}
