package com.callazo.green.comm;

import java.util.EventListener;

/**
 *
 * Interface for a stack listener to receive meaningful
 * and well defined calls from the stack
 *
 */
public interface StackListener extends EventListener {
    /**
     * Event codes passed as the first argument of stackEvent; the meaning of the data argument
     * depends on the code.
     */
    public final int I_COULD_BE_ROUTER = 1;
    public final int I_AM_ROUTER = 2;
    public final int REJECT_MESSAGE = 3;
    public final int SL_CONNECTED = 4;
    public final int SL_DISCONNECTED = 5;
    public final int ROUTE_TABLE = 6;

    /**
     * Called by the stack in order to notify this listener of an
     * event or condition in the stack. A code and some data are
     * passed to the receiver.
     *
     * @param code
     * @param data
     */
    public void stackEvent(final int code, final Object data);
}
