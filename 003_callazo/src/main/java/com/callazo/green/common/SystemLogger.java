package com.callazo.green.common;

/**
 * Interface providing methods for logging system messages.
 */
public interface SystemLogger {
	/**
	 * Logs a fatal error that has no cause attached.
	 */
	void logFatalError( String userMsg );

	/**
	 * Logs a fatal error to the system in general.
	 *
	 * @param userMsg   the externally visible message string
	 * @param exception the internally visible cause being logged.
	 * @see #logSystemWarning(String)
	 */
	void logFatalError( String userMsg, Throwable exception );

	/**
	 * Logs a system warning.
	 *
	 * @param partnerMsg the full warning message.
	 */
	void logSystemWarning( String partnerMsg );

	/**
	 * Logs a critical message.
	 *
	 * @param uniqueMsgKey     the unique message key
	 * @param defaultUserMsg   the full (English) message
	 * @param arg              an argument for the message
	 * @param operatorThanker  a flag passed along with the message
	 */
	void logCriticalMessage( int uniqueMsgKey, String defaultUserMsg, String arg, boolean operatorThanker );
}
