package com.callazo.green.common;

/**
 * Methods available to allow a long operation thread to communicate with an indeterminate progress dialog.
 */
public interface IndeterminateLongOperationInteractionInterface extends CancelMechanism
{
	/**
	 * Called by the long operation to show that it is still alive.
	 */
	public void reportProgress();
}
