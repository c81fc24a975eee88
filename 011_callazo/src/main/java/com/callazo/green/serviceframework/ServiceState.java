package com.callazo.green.serviceframework;

/**
 * Lifecycle states of a service; UNKNOWN is the value before any state is set.
 */
public enum ServiceState {
    INITIALIZING,   // Before queue is constructed.
    RUNNING,        // After queue is constructed, ready to dispatch requests
    HALTED,         // Queue is sleeping
    STOPPING,       // All worker threads are stopping.
    STOPPED,        // All worker threads are stopped.
    UNKNOWN;        // Used for initialization.
}
