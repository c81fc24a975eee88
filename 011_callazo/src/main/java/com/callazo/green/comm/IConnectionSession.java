package com.callazo.green.comm;

public interface IConnectionSession {
    /**
     * For a full reset get the session state back to its original
     * state as if it was when you created it.
     */
    void reset();
}
