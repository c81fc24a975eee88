package com.callazo.green.common;

/**
 * Provides access to a cancellation mechanism for operations.  This is a simple interface that only allows the
 * operation being canceled to query the cancellation mechanism if the operation is canceled.  It is expected that
 * the canceled operation will raise an exception as soon as it is feasible to do so.
 *
 */
public interface CancelMechanism
{
    /**
     * Returns <code>true</code> if the operation has been cancelled.  The operation should raise an exception as soon
     * as it is feasible.
     *
     * @return <code>true</code> if the operation has been cancelled
     */
    public boolean hasCancelled();

    /**
     * Called when the operation has been canceled and completed the cancellation.  This can be used to notify users
     * about the success or failure of the cancellation operation in some way.
     */
    public void operationHasBeenCanceled();
}
