package com.callazo.green.serviceframework;

/**
 * Handshake between the queue and its workers: workers wait on one side, and completed tasks
 * signal on the other.
 */
public interface SignalMechanism {
    void waitAndRelease() throws InterruptedException ;

    void signalAndAcquire();
}
