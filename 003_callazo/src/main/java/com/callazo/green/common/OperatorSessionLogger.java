package com.callazo.green.common;

import com.callazo.green.common.auth.IOperator;

/**
 * Methods used to log messages for an operator session.
 */
public interface OperatorSessionLogger {

	/**
	 * Logs an informational message.
	 * <p>
	 * To log a critical message please use {@link #logCriticalError(int, String, boolean)}.
	 * </p>
	 * @param key          message key, for localization purposes
	 * @param detailedMsg  detailed description of the condition, generally for developer review
	 * @param forceLogging always log the message, do not obey operator preferences.
	 */
	public void logInfo(int key, String detailedMsg, boolean forceLogging);

	/**
	 * Logs an informational message.
	 * <p>
	 * To log a critical message please use {@link #logCriticalError(int, String, boolean, Object[])}.
	 * </p>
	 *
	 * @param key          message key, for localization purposes
	 * @param detailedMsg  detailed description of the condition, generally for developer review
	 * @param forceLogging always log the message, do not obey operator preferences.
	 * @param args         args supplied to the message to localize
	 */
	public void logInfo(int key, String detailedMsg, boolean forceLogging, Object[] args);

	/**
	 * Logs an error message.
	 * <p>To log a critical message please use {@link #logCriticalError(int, String, boolean)}.</p>
	 * @param key          message key, for localization purposes
	 * @param detailedMsg  detailed description of the condition, generally for developer review
	 * @param forceLogging always log the message, do not obey operator preferences.
	 */
	public void logError(int key, String detailedMsg, boolean forceLogging);

	/**
	 * Logs an error message.
	 * <p>To log a critical message please use {@link #logCriticalError(int, String, boolean, Object[])}.</p>
	 *
	 * @param key          message key, for localization purposes
	 * @param detailedMsg  detailed description of the condition, generally for developer review
	 * @param forceLogging always log the message, do not obey operator preferences.
	 * @param args         args supplied to the message to localize
	 */
	public void logError(int key, String detailedMsg, boolean forceLogging, Object[] args);

	/**
	 * Logs a critical error.
	 *
	 * @param key             message key, for localization purposes
	 * @param detailedMessage detailed description of the condition, generally for developer review.
	 * @param forceLogging    if true, override operator preferences.
	 */
	public void logCriticalError(int key, String detailedMessage, boolean forceLogging);

	/**
	 * Logs a critical error.
	 *
	 * @param key             message key, for localization purposes
	 * @param detailedMessage detailed description of the condition, generally for developer review.
	 * @param forceLogging    if true, override operator preferences.
	 * @param args            args supplied to the message to localize.
	 */
	public void logCriticalError(int key, String detailedMessage, boolean forceLogging, Object[] args);

	/**
	 * Notifies the user of an error.
	 *
	 * @param messageKey     key used for localization.
	 * @param userFriendlyMessage the message that user will see.
	 */
	void notifyUserOfError(int messageKey, String userFriendlyMessage);

	/**
	 * Notifies the user of an error.
	 *
	 * @param messageKey     key used for localization.
	 * @param userFriendlyMessage the message that user will see.
	 * @param args           the arguments to be substituted into the message
	 */
	void notifyUserOfError(int messageKey, String userFriendlyMessage, Object[] args);

	/**
	 * Notifies the user with a message.
	 *
	 * @param messageKey     key used for localization.
	 * @param userFriendlyMessage a description that the user will see.
	 */
	void notifyUser(int messageKey, String userFriendlyMessage);


	/**
	 * Notifies the user with a message.
	 *
	 * @param messageKey     key used for localization.
	 * @param userFriendlyMessage a description that the user will see.
	 * @param args           the arguments to be substituted into the message
	 */
	void notifyUser(int messageKey, String userFriendlyMessage, Object[] args);


	/**
	 * @return the operator owning this session.
	 */
	IOperator getSessionOperator();
}
