package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static manager for reporting (alarm) actions: it launches, delays, discards, aborts and deletes
 * them. The public entry points synchronize on the class, and the delayed-action map also has its
 * own lock because timer callbacks touch it.
 */
public class CoreRAManager {
	private static final CJTrace trace = new CJTrace(CoreRAManager.class);

	/**
	 * The delayed alarm actions
	 *   Key: Alarm Action Record ID
	 *   Value: Alarm Action
	 *   (TimedEvent is used as DelayedAlarmAction)
	 */
	private static final Map<Long, TimedEvent> delayedActions = new HashMap<Long, TimedEvent>();

	// retrieve all pending reporting actions from the database and launch them
	public static synchronized void launchActiveRAs() {
		// Called to relaunch every record the database still holds as active. A failure on one
		// record is logged and the loop moves on to the next.
		if (trace.general) {trace.info("Getting all pending reporting actions...");}
		try {
			List listRA = CoreRARecordManager.getActiveRAs();
			if (trace.general) {trace.info("Pending reporting actions found: " + listRA.size());}

			// launch all reporting actions
			Iterator iter = listRA.iterator();
			while (iter.hasNext()) {
				CoreRARecord raRecord = (CoreRARecord)iter.next();
				try {
					launchNotification(raRecord);
				}
				catch (CJException ex) {
					// Log the failure if the reporting action could not
					//   be properly launched.
					ErrorManager.logInfo(7001, ex.toString());
				}
			}
		}
		catch (CoreRARecordException ex) {
			if (trace.general){trace.error("Exception: ", ex);}
			ErrorManager.logError(ErrorNumber.DATABASE_OPERATION_FAILED, ex.getMessage());
		}
	}

	// delete all reporting action records belonging to the given event
	public static synchronized void deleteEventRAs(long eventRecordID) {
		try {
			List listRA = CoreRARecordManager.getEventRAs(eventRecordID);
			if (trace.general) {trace.info("Number of reporting actions to delete: " + listRA.size());}
			// Walks the list from the end. Each record is aborted and then deleted from the
			// database.
			for (int inc = listRA.size()-1; inc >= 0; inc--) {
				CoreRARecord record = (CoreRARecord)listRA.get(inc);
				deleteRA(record);
			}
		}
		catch (CoreRARecordException ex) {
			String msg = "Exception when selecting alarm actions from event database: " + ex.getMessage();
			if (trace.general) {trace.error(msg, ex);}
			CoreProduct.logFault(msg, ex);
		}
	}

	// abort all reporting actions
	public static synchronized void abortAllRAs() {
		//Abort the delayed alarm actions
		synchronized (delayedActions) {
			// Only unschedules the timers here. The map entries stay in place, so a later
			// abortAlarmAction on the same ID still finds an entry, unschedules it again and
			// returns without asking the service to abort.
			for (TimedEvent delayedAlarmAction : delayedActions.values()) {
				delayedAlarmAction.unschedule();
			}
		}

		// A service name that cannot be resolved is traced and skipped, so the other services are
		// still aborted.
		String [] names = RAServiceBase.raServiceNames;
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (trace.general) {trace.info("Aborting all RAs from manager: " + name);}
			try {
				RAServiceBase service = RAServiceBase.getServiceFor(name);
				service.abortAll();
			}
			catch (CJException e) {
				if (trace.general) {trace.error("Could not find RA service manager: " + name); }
			}
		}
	}

	// update all reporting action records whose service has changed its status
	public static synchronized void updateStatus(RAServiceRequest requestRA, int nStatus, String strText) {
		if (trace.general) {trace.info("Status update: " + nStatus + ":" + strText);}

		// A type of 101 carries the CoreRARecord as its args and updates the database. A type of
		// 102 only sets the request's status text. Any other type is ignored.
		switch(requestRA.getType()) {
		// update the database
			case RAServiceRequest.TYPE_RA_EXECUTE: 
				CoreRARecord record = (CoreRARecord)requestRA.getArgs();
				if (record == null) {
					if (trace.general) {trace.error("Status update failed: Invalid RA record!");}
					return;
				}
				updateStatusInDb(record, nStatus, strText);
				break;
				// update the service status client object
			case RAServiceRequest.TYPE_RA_TEST:
				if (trace.general) {trace.info("Setting observable field: " + strText);}
				requestRA.setStatus(strText);
				break;
		}
	}

	// launch all notification event actions
	public static synchronized void launchNotifications(EventAdapter adapter, CoreEventRecord record) {
		// get all notification nodes for this event
		List notifications = EventConfigManager.getNotifications(adapter);

		// launch each notification
		for (Iterator iter = notifications.iterator(); iter.hasNext();) {
			CoreNode notificationNode = (CoreNode) iter.next();
			try {
				CoreRARecord rarecord = createNotRecord(notificationNode, adapter, record);
				// This filter runs before addRecord, so an action that fails the alarm-type check
				// never gets a record ID or a database row.
				if (!passesAlarmTypeCriteria(rarecord, record)) {
					if (trace.general) { trace.info("Discarding alarm action " + record + " because it does not satisfy alarm type criteria"); }
					continue;
				}
				CoreRARecordManager.addRecord(rarecord);    // store it in database
				if (trace.verbose) trace.info("Launching notification: " + notificationNode);
				launchNotification(rarecord, record);
			}
			catch (Exception ex) {	// catch generic Exception so the remaining notifications are still sent if one fails
				if (trace.general) trace.error(ex.getMessage(), ex);
				// If getParent() returns null here, the logging inside this catch throws, and the
				// remaining notifications in the loop are skipped.
				long raLocationDbid = notificationNode.getParent().getParent().getDbid();
				try {
					String raName = notificationNode.getAttribute(CoreNode.KEY);
					int raType = RAServiceBase.getServiceFor(raName).getType();
					CoreEventManager.logRAInfo(RAServiceBase.getInfoNumber(raType), ex.getMessage(), raLocationDbid);
				} catch (CJException e) {
					// Falls back to the generic info number when the service name cannot be
					// resolved to a type.
					CoreEventManager.logRAInfo(7001, ex.getMessage(), raLocationDbid);
				}
			}
		}
	}

	// update the status of a reporting action (see CoreRARecord for list of statuses)
	private static void updateStatusInDb(CoreRARecord record, int nStatus, String strText) {
		// Database errors are only traced, never thrown, so callers cannot tell whether the status
		// was stored.
		try {
			CoreRARecordManager.updateRecord(record, nStatus, strText, CJIO.currentDate());
		}
		catch (CoreRARecordException ex) {
			if (trace.general){trace.error("Exception: ", ex);}
		}
	}

	// delete a selected reporting action record from the database and abort it if needed
	private static void deleteRA(CoreRARecord record) {
		// abort it if needed
		int nStatus = record.getStatusCode();
		// Only actions that are not in a terminal state need aborting. A discarded action
		// (RA_DISCARDED) is not in this list, so it still goes through abortAlarmAction.
		if ((nStatus != CoreRARecord.RA_COMPLETED) &&
				(nStatus != CoreRARecord.RA_FAILED) &&
				(nStatus != CoreRARecord.RA_ABORTED)) {
			abortAlarmAction(record);
		}

		// delete it from the database
		try {
			if (trace.general){trace.info("Deleting RA record: " + record.getRecordID());}
			CoreRARecordManager.deleteRecord(record.getRecordID());
			if (trace.general){trace.info("RA deleted successfully!");}
		}
		catch (CoreRARecordException ex) {
			String msg = "Exception when deleting alarm action in event database: " + ex.getMessage();
			if (trace.general) {trace.error(msg, ex);}
			CoreProduct.logFault(msg, ex);
		}
	}

	// extract notification settings from the selected notification node
	private static CoreRARecord createNotRecord(CoreNode notNode, EventAdapter adapter, CoreEventRecord record) throws CJException {
		// get notification instance from notification node
		String serviceName = notNode.getAttribute(CoreNode.KEY, "ERROR");
		RAServiceBase service = RAServiceBase.getServiceFor(serviceName);

		// get the event context items
		CoreNode eventValues = adapter.getEventValuesNode(record);

		// resolve notification parameters
		String strConfigText = service.getConfigText(notNode, adapter, record, eventValues);
		String strOutput = service.getOutputText(strConfigText, notNode, adapter, record, eventValues);
		RunCondition runCondition = service.getRunCondition(notNode);

		// get the Alarm UI dbid
		long raLocationDbid = notNode.getParent().getParent().getDbid();

		// create the reporting action record
		CoreRARecord rarecord = new CoreRARecord();
		rarecord.setRAType(service.getType());
		rarecord.setEventRecordID(record.getRecordID());
		rarecord.setStatusCode(CoreRARecord.RA_PENDING);
		rarecord.setStatusText("Waiting to execute.");
		rarecord.setOutputText(strOutput);
		rarecord.setRALocation(raLocationDbid);
		rarecord.setConfigText(strConfigText);
		rarecord.setRunCondition(runCondition);
		return rarecord;
	}

	// launch the notification of the given record after looking up its event
	private static void launchNotification(CoreRARecord record) throws CJException {
		CoreEventRecord event = CoreEventRecordManager.selectRecord(record.getEventRecordID());
		launchNotification(record, event);
	}

	// launch the notification now, or queue it if its delay time has not yet passed
	private static void launchNotification(CoreRARecord record, CoreEventRecord event) throws CJException{
		// The run condition gives the delay in minutes. For example, 5 minutes becomes 5 * 60 *
		// 1000 = 300000 ms.
		long delayTime = record.getRunCondition().getDelayTime() * 60 * 1000;

		// The delay is measured from the event's receipt time, not from now. An action whose time
		// has already passed, for example one relaunched after a restart, runs straight away.
		if((delayTime != 0) && (CoreProduct.doesDelayedActions())) {
			Date executionTime = new Date(event.getReceiptTime().getTime() + delayTime);
			Date currentTime = new Date();
			if(currentTime.before(executionTime)) {
				if(trace.general) {trace.info("Queueing the alarm action " + record + " because it does not satisfy delay time criteria");}
				queueAlarmAction(record, executionTime);
				return;
			}
		}

		launchNotificationHelper(record, event);
	}

	/**
	 * Runs the delay-type and schedule-state checks, then hands the record to its service
	 * asynchronously. This path is used both for immediate launches and when a delay timer fires.
	 */
	private static void launchNotificationHelper(CoreRARecord record, CoreEventRecord event) throws CJException {
		// If the app needs to discard some notifications based on the run condition then discard it
		if(!passesDelayTypeCriteria(record, event)) {
			String msg = "Discarding alarm action because it does not satisfy delay type criteria";
			updateStatusInDb(record, CoreRARecord.RA_DISCARDED, msg);
			if(trace.general) trace.info(msg);
			return;// Discard this notification
		} 

		if(!passesScheduleStateCriteria(record)) {
			String msg = "Discarding alarm action because it does not satisfy schedule state criteria";
			updateStatusInDb(record, CoreRARecord.RA_DISCARDED, msg);
			if(trace.general) trace.info(msg);
			return;// Discard this notification
		}

		// Launch the notification if run condition passed
		try {
			RAServiceBase service = RAServiceBase.getServiceFor(record.getServiceName());
			// The request type 101 makes later status callbacks through updateStatus write to the
			// database for this record.
			RAServiceRequest request = new RAServiceRequest(RAServiceRequest.TYPE_RA_EXECUTE, CJServiceRequest.PRIORITY_NORMAL, record, null, null);
			service.putAsyncServiceRequest(request);
		}
		catch (CJServiceException ex) {
			String strErr = "Could not launch alarm action to service " + record.getServiceName() + ": " + ex.getMessage();
			if (trace.general){trace.error(strErr, ex);}
			// Wraps the service error so callers catch a CJException and log it against the
			// notification.
			throw new CJException(strErr, ex);
		}
	}

	private static void abortAlarmAction(CoreRARecord record) {
		try {
			synchronized (delayedActions) {
				// A queued action that has not fired yet is only cancelled. The service never saw
				// it, so there is nothing to abort there.
				TimedEvent delayedAlarmActionExecutor = delayedActions.remove(record.getRecordID());
				if(delayedAlarmActionExecutor != null) {
					delayedAlarmActionExecutor.unschedule();
					return;
				}
			}

			RAServiceBase service = RAServiceBase.getServiceFor(record.getServiceName());
			service.abort(record.getRecordID());
		}
		catch (CJException e) {
			if (trace.general) {trace.error("Error aborting notification. ", e); }
			CJProduct.logFault("Error aborting notification. " + record.getServiceName() , e);
		}
	}

	private static boolean passesAlarmTypeCriteria(CoreRARecord raRecord, CoreEventRecord eventRecord) {
		RunCondition.AlarmType alarmType = raRecord.getRunCondition().getAlarmType();
		int eventToState =  eventRecord.getToState();

		// a "to state" of 0 means the event returned to normal
		if(alarmType == RunCondition.AlarmType.ON_ALARM) {
			// Any nonzero "to state" counts as an alarm.
			return (eventToState != 0);
		}
		else if(alarmType == RunCondition.AlarmType.ON_RETURN_TO_NORMAL) {
			return (eventToState == 0);
		}
		else {
			// any other alarm type passes
			return true;
		}
	}

	/**
	 * A delay time of 0, or delayed actions being turned off, skips the delay-type check
	 * completely.
	 */
	private static boolean passesDelayTypeCriteria(CoreRARecord raRecord, CoreEventRecord eventRecord) {
		// if delaytime or delaytype are 'No Delay' or delayed actions are deactivated, then alarm actions pass the criteria
		if((raRecord.getRunCondition().getDelayTime() == 0) || (!CoreProduct.doesDelayedActions())){
			return true;
		}

		// Check for alarm action's delay type criteria
		RunCondition.DelayType delayType = raRecord.getRunCondition().getDelayType();
		if (delayType == RunCondition.DelayType.NOT_ACKNOWLEDGED){
			return eventRecord.getAckPending();
		}
		else if (delayType == RunCondition.DelayType.NOT_RETURNED_TO_NORMAL){
			return eventRecord.getReturnPending();
		}
		else {
			// Any delay type other than these two is treated as a configuration error and
			// propagates as an unchecked exception.
			throw new IllegalStateException("Unexpected delay type: " + delayType);
		}
	}

	private static boolean passesScheduleStateCriteria(CoreRARecord raRecord) throws CJException{
		String schGroup = raRecord.getRunCondition().getScheduleGroup();
		// The schedule check applies only when a group is named and scheduled actions are enabled.
		if(schGroup != null && CoreProduct.doesScheduledActions()) {
			// if run condition has a schedule group set, then check if occupancy state matches the run condition
			Boolean currentState;
			CoreDataSession tmpSession = null;
			try {
				tmpSession = CoreDataSession.open();
				// Opens a session for this lookup only. The finally block always closes it, even
				// if evaluation throws.
				CoreNode scheduleGroupNode = tmpSession.getRoot().evalToNode("$grp/schedulegroups/" + schGroup);
				Calendar now = new GregorianCalendar();

				String isOccupied = ScheduleUtility.getScheduleState(scheduleGroupNode, ScheduleCategory.OCCUPANCY.toString(), now);
				// Boolean.valueOf gives false for any text other than "true" (case ignored),
				// including null, so an unknown state counts as unoccupied.
				currentState = Boolean.valueOf(isOccupied); 
			} finally {
				if(tmpSession != null)
					tmpSession.close();
			}

			RunCondition.ScheduleState expectedState = raRecord.getRunCondition().getScheduleState();

			// Auto-unboxing here is safe, because Boolean.valueOf never returns null.
			if(currentState)
				return expectedState == RunCondition.ScheduleState.OCCUPIED;

			return expectedState == RunCondition.ScheduleState.UNOCCUPIED;
		} else {
			// if run condition does not have a schedule group set or scheduled actions are disabled, then return pass
			return true;
		}
	}

	/**
	 * Timer task for one delayed action. When it fires, it removes itself from the map and
	 * launches the action only if its database record still exists.
	 */
	private static class DelayedAlarmActionExecutor extends TimedEvent {
		CoreRARecord alarmAction;

		public DelayedAlarmActionExecutor(CoreRARecord record) {
			alarmAction = record;
		}

		public void run() {
			synchronized (delayedActions) {
				// Removed before launching, so an abort that arrives during the launch goes to the
				// service instead of to this spent timer.
				delayedActions.remove(alarmAction.getRecordID());
			}
			try {
				// If the record was deleted while waiting, for example because its event was
				// deleted, nothing is sent.
				if(CoreRARecordManager.raExists(alarmAction.getRecordID())) {
					CoreEventRecord event = CoreEventRecordManager.selectRecord(alarmAction.getEventRecordID());
					launchNotificationHelper(alarmAction, event);
				} else {
					if(trace.general) {trace.info("Discarding the delayed alarm action because the associated alarm has been deleted");}
				}
			} catch (Exception ex) {
				// catch generic Exception and log it (like in launchNotifications)
				String msg = "Could not launch alarm action after the delay: " + ex.getMessage();
				if(trace.general) {trace.error(msg, ex);}
				// Marks the record failed, because no caller is left on the timer thread to handle
				// the exception.
				updateStatusInDb(alarmAction, CoreRARecord.RA_FAILED, msg); 
				CoreEventManager.logRAInfo(7001, msg, alarmAction.getRALocation());
			}
		}

		@Override
		public String getName() {
			return "Delayed " + RAServiceBase.getName(alarmAction.getRAType()) + " alarm action defined at DBID: " + alarmAction.getRALocation();
		}
	}//class 

	private static void queueAlarmAction(CoreRARecord alarmAction, Date executionTime) {
		TimedEvent alarmActionExecutor = new DelayedAlarmActionExecutor(alarmAction);

		// put it in hashtable to enable elimination of the delayed alarm before its
		//  execution time expires
		synchronized (delayedActions) {
			// The action is put in the map before it is scheduled, so an abort can find it as soon
			// as the timer can fire.
			delayedActions.put(alarmAction.getRecordID(), alarmActionExecutor);
		}

		alarmActionExecutor.schedule(executionTime);
	}
}
