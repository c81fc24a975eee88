package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/************************************************************************
 *
 * ErrorManager - A class that handles ErrorNumber strings and
 * 				reporting them to the user as well as the system error
 * 				event log.
 *
 ************************************************************************/
 
public class ErrorManager
{
	private static final CJTrace trace = new CJTrace(ErrorManager.class);

	// Since the client's language may not be the default language,
	// keep the error text resource specific to the client.
	private PropertyResource userLanguageResource;
	private ErrorNotificationHandler notificationHandler;

	private List userErrorQueue = new ArrayList();
	
	/**
	 * Uses the operator's locale only when a resource loads for exactly that locale; a fallback to
	 * another locale or a load failure switches to the system locale.
	 */
	public ErrorManager(Operator op, ErrorNotificationHandler handler)
	{
		notificationHandler = handler;
		userLanguageResource = getErrorResource(op.getUserLocale());
		if (userLanguageResource==null || !userLanguageResource.getLocale().equals(op.getUserLocale()))
			userLanguageResource = getErrorResource(LanguageManager.getSystemLocale());
	}
	
	/**
	 * Used only for the system-wide manager, which has no notification handler, so its user
	 * notifications are dropped.
	 */
	private ErrorManager()
	{
		userLanguageResource = getErrorResource(LanguageManager.getSystemLocale());
	}
	
	public PropertyResource getUserLanguageResource()
	{
		return userLanguageResource;
	}

	/**
	 * Returns null when the resource cannot be loaded instead of throwing.
	 */
	private PropertyResource getErrorResource(Locale loc)
	{
		try {
			return new PropertyResource(loc, "MessageLanguageResource");
		} catch(Exception e) {
			return null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Error notification
	////////////////////////////////////////////////////////////////////////////
	
	// Send the user an error message through the notification handler
	public void notifyUser(int errornum, String detailText, boolean isInfo)
	{
		String message = ErrorNumber.numberToText(errornum, userLanguageResource, isInfo, null);
	    notificationHandler.handleUserNotification(this, new ErrorMessage(message, detailText, isInfo));

	}

	public void notifyUser(int errornum, String detailText, boolean isInfo, Object [] errArguments)
	{
		String message = ErrorNumber.numberToText(errornum, userLanguageResource, isInfo, errArguments);
	    notificationHandler.handleUserNotification(this, new ErrorMessage(message, detailText, isInfo));
	}

	public void logError(int severity, int errornum, String detailText, boolean notifyUser, boolean isInfo)
	{
		logError(severity, errornum, detailText, notifyUser, isInfo, null);
	}
	
	/**
	 * Text for the event log comes from the default resource, while any user notification is
	 * formatted in the user's language.
	 */
	public void logError(int severity, int errornum, String detailText, boolean notifyUser, boolean isInfo, Object[] errArguments)
	{
		String message = ErrorNumber.numberToText(errornum, isInfo, errArguments);

		// Use the CoreEventManager, if it is running, to log a "system error" type
		// event.  If not, force the user notification.
		if (CoreEventManager.hasStarted()) {
			try {
				CoreEventManager.systemError(severity,
										   message, 
										   detailText, 
										   HSUtil.getRealRootDbid());
			} catch( CoreEventManagerException ex ) {			
				// The failure message replaces the original one, with the original folded into the
				// detail text.
				detailText = "The original error was: \n"+message+"\n"+detailText;
				message = "The ErrorManager was unable log a system error as an event.";
				if (trace.on) {
					trace.error(message);
					trace.error(detailText);
				}
				
				// If the log fails, force the notification process
				notifyUser = true;
			}
		} else
			notifyUser = true; // if the eventmanager isn't up yet, always notify the user

		if (notificationHandler != null) {
			// If requested to notify the user, send the message
			if (notifyUser)
				notifyUser(errornum, detailText, isInfo, errArguments);
		}
	}

	public void logErrorWithTheseMessages(int severity, String message, String detailText)
	{
		try {
			CoreEventManager.systemError(severity,
									   message,
									   detailText,
									   HSUtil.getRealRootDbid());
		} catch( CoreEventManagerException ex ) {
			detailText = "The original error was: \n"+message+"\n"+detailText;
			message = "The ErrorManager was unable log a system error as an event.";
            // always output, regardless of trace settings
			trace.error(message);
			trace.error(detailText);
		}
	}

	public static void logCriticalError(int errornum, String detailText)
	{
		logCriticalError(errornum, detailText, null);
	}
	
	/**
	 * Severities used below are 1 for critical, 2 for error and 3 for info; when the database is
	 * unavailable these go to stderr only.
	 */
	public static void logCriticalError(int errornum, String detailText, Object[] errArguments)
	{
		if (!CoreDatabaseServer.isDatabaseAvailable())
			System.err.println("Error #"+errornum+": "+detailText);
		else
			getSystemErrorManager().logError(CoreEventManager.SYSTEM_CRITICAL_ERROR, errornum, detailText, false, false, errArguments);
	}

	public static void logError(int errornum, String detailText)
	{
		logError(errornum, detailText, null);
	}
	
	public static void logError(int errornum, String detailText, Object[] errArguments)
	{
		if (!CoreDatabaseServer.isDatabaseAvailable())
			System.err.println("Error #"+errornum+": "+detailText);
		else
			getSystemErrorManager().logError(CoreEventManager.SYSTEM_ERROR, errornum,
				detailText, false, false, errArguments);
	}

	public static void logInfo(int errornum, String detailText)
	{
		logInfo(errornum, detailText, null);
	}
	
	public static void logInfo(int errornum, String detailText, Object[] errArguments)
	{
		if (!CoreDatabaseServer.isDatabaseAvailable())
			System.err.println("Error #"+errornum+": "+detailText);
		else
			getSystemErrorManager().logError(CoreEventManager.SYSTEM_INFO, errornum, detailText,
				false, true, errArguments);
	}

	////////////////////////////////////////////////////////////////////////////
	// User errors
	//
	// addUserError() adds an error to the queue
	// hasUserErrors() lets someone know if any errors have been added
	// getUserErrors() return a list of all the errors that have been added
	// 				   and clears the error queue.
	////////////////////////////////////////////////////////////////////////////
	private static ErrorManager systemErrorManager;

	// lazily creates the system-wide error manager
	public static ErrorManager getSystemErrorManager()
	{
		if (systemErrorManager == null) {
			systemErrorManager = new ErrorManager();
		}

		return systemErrorManager;
	}

	public void addUserError(ErrorMessage message)
	{
		userErrorQueue.add(message);		
	}

	public boolean hasUserErrors() 
	{
		return !userErrorQueue.isEmpty();
	}
	
	/**
	 * Hands over the current list and starts an empty one, so each error is returned only once.
	 */
	public List getUserErrors() 
	{
		List tempList = userErrorQueue;
		userErrorQueue = new ArrayList();
		return tempList;
	}
	
	public static class ErrorMessage {
		public String message;
		public String detailText;
		public boolean infoOnly = false;
		
		public ErrorMessage(String message, String detailText, boolean infoOnly ) 
		{
			this.message = message;
			this.detailText = detailText;
			this.infoOnly = infoOnly;
		}
	}
	
	public interface ErrorNotificationHandler
	{
		void handleUserNotification(ErrorManager manager, ErrorMessage messages);
	}
}
