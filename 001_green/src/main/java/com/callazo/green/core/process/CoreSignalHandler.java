package com.callazo.green.core.process;

/**
 * This interface is intended to be used as part of the implementation
 * of an application "runnable" which can receive signals.  A signal
 * handler method is provided (and registered as a signal target) by
 * the application runnable, and signals sent to that class will be
 * passed to the signal handler method.
 */
public interface CoreSignalHandler {
	/**
	 * The return code to indicate that a signal has not been handled
	 * by the signal handler method.
	 */
	public static final int SIGNAL_NOT_HANDLED = 0;

	/**
	 * The return code to indicate that a signal has been handled
	 * by the signal handler method.
	 */
	public static final int SIGNAL_HANDLED = 1;

	/**
	 * An application runnable's signal handling method.
	 * @param signal The CoreSignal to be handled
	 * @return SIGNAL_HANDLED on success
	 */
	public int handle(CoreSignal signal);
}
