/*
 * Runs the alarm manager as a queued service. Static helpers such as systemError,
 * addEventToServiceQueue and reloadAutoDelete wrap work in an EventRequestContainer and put it on
 * this service's queue, and processRequest sends each request to a handler based on its type. An
 * incoming alarm passes entitlement, read-only, unknown-source and out-of-service checks, then
 * gets a level path and a field acknowledgement if one is needed, is checked for duplicates, may
 * trigger pruning of the oldest alarms, and is stored through CoreEventRecordManager. Bulk
 * acknowledge and delete requests handle one bounded batch per request and requeue themselves with
 * the same container, adding to a running count, until a short batch ends the chain with one audit
 * entry. Static state set in startupService (the service user session, geographic root levels and
 * batch limits) must exist before the static helpers, getLevels and doFieldAck can be relied on.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetAckAlarmContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceCallbackImpl;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.field.Coder;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.repactions.CoreRAManager;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Built on the service base class, which supplies the request queue, serviceTimeout, serviceName,
 * disconnectInterval and getQueueSize used throughout; every request is handled one at a time
 * through processRequest.
 */
public class CoreEventManager extends CJServiceImplBase
{
    /**
     * Severity codes for systemError; any other value, including SYSTEM_INFO, is filed under the
     * system_info category.
     */
    public static final int SYSTEM_CRITICAL_ERROR = 1;
    public static final int SYSTEM_ERROR = 2;
    public static final int SYSTEM_INFO = 3;
    public static final int SHORT_TEXT = 1;
    public static final int LONG_TEXT = 2;

    private static final CJTrace trace = new CJTrace(CoreEventManager.class);


    /**
     * A value of -1 turns off the alarm cap in deleteOldestAlarmsIfNecessary.
     */
    private static int maxAllowedAlarms;        // read from the product in startupService()
    /**
     * Headroom allowed above the cap before pruning: with a cap of 1000 and a batch of 20, nothing
     * is deleted until the store holds 1020 records, and then it is trimmed back to 1000.
     */
    private static int deleteBatchSize = 20;    // This is the number of alarms that hit the max before we start deleting
    /**
     * Page size for ackAllEvents; a full page makes it queue another acknowledge-all pass.
     */
    private static int maxAckEventCount = 500;
    /**
     * Page size for bulk and automatic deletes when archiving is off.
     */
    private static int maxDelEventCount = 1000;
    /**
     * Computed here from the default, and again in startupService once maxDelEventCount has been
     * read, so archived deletes run in thirds: for example 1000 gives 333 per batch.
     */
    private static int maxDelEventWithArchivingCount = maxDelEventCount / 3;
    /**
     * Fallback level path, with only slot 0 filled in by initGeoRootLevels. getLevels and
     * getTestRecord hand out this same array, and it stays null until startup has run.
     */
    private static long[] GEO_ROOT_LEVELS;

    /**
     * Static so that static helpers, doFieldAck and disconnectEvent share one connection identity.
     * It is non-null only between startupService and endService.
     */
    private static ServiceUserSession serviceUserSession;

    /**
     * This and the archive settings below are overwritten by loadAutoDelete from the eventDeletion
     * settings node; the values here apply only until the first load.
     */
    private int autoDeleteAge = 10;             // in days
    private boolean archiveEnabled = false;
    private String archiveFileName = "alarmdel.txt";
    /**
     * Template of $NAME$ field codes that resolveFieldCodes fills in for each archived record;
     * every non-empty line of the result becomes one line in the archive file.
     */
    private String archiveEventInfo
        = "$Generation_Time$,$To_State$,$Location_Path$,$Event_Template$,$Short_Text$";

    /**
     * Lazy cache for getIsIgnoreEventsEnabled: the value is read once while initialized is false,
     * and resetInitialized forces a fresh read.
     */
    private static boolean ignoreUnknownEvents = false;
    private static boolean initialized = false;

    /**
     * Entitlement flags read in startupService and consulted by isEventLoggingEnabled for each
     * incoming record type.
     */
    private boolean bacnetEventsEnabled = false;  //as determined by the version of the software in operation
    private boolean cmnetEventsEnabled = false;   //as determined by the version of the software in operation
    private boolean propServEventsEnabled;        // as determined by HSUtil
    /**
     * When false, logEvent sends no notifications, and LAUNCHACTIVERAS requests do nothing.
     */
    private boolean repActionsEnabled = false;      //as determined by the product entitlements

    /**
     * Attached to every field-acknowledge request that doFieldAck builds; it is created in
     * startupService and is null before then.
     */
    private FieldAckCallback theFACallback = null;

    /**
     * Fires at the time chosen by loadAutoDelete. Instead of deleting on the timer thread, it
     * queues an AUTODELETE request stamped with the current time, and it then always reschedules
     * itself one day later.
     */
    private TimedEvent autoDeleteRunnable = new TimedEvent()
    {
        public void run()
        {
            AuditLog.logComment(null, null, "Beginning to delete expired alarms", "");
            try
            {
                EventRequestContainer
                    container = new EventRequestContainer();
                // The action time sets the age cutoff, and because the same container is passed to
                // every follow-up batch, one run keeps a single fixed cutoff.
                container.setActionTime(CJIO.currentTimeMillis());
                requestAction(EventServiceRequest.TYPE_EVENT_AUTODELETE,
                    container, null, 20);
            }
            catch (CoreEventManagerException ex)
            {
                if (trace.general)
                    trace.error("Could not launch AutoDelete, rescheduling in 24 hours: ", ex);
            }
            // Placed after the try so that a failure to queue still leaves the next daily run
            // scheduled.
            rescheduleInDays(1);
        }
        @Override
        public String getName()
        {
            return "Alarm Auto-Delete";
        }
    };

    /**
     * Drops the service user session's device connections through ConnectionManager.
     * processRequest schedules it once the queue is empty and cancels it at the start of each
     * request.
     */
    private static TimedEvent disconnectEvent = new TimedEvent()
    {
        public void run()
        {
            ConnectionManager.disconnectUser(serviceUserSession);
        }
        @Override
        public String getName()
        {
            return "Disconnect CoreEventManager Service";
        }
    };

    /**
     * ErrorManager-side code such as logInfoAtLocation uses this to decide whether an error can be
     * posted as an alarm.
     */
    public static boolean hasStarted()
    {
        return serviceUserSession != null;
    }

    public void startupService() throws CJServiceStartupException
    {
        setStatus("Starting up service");
        super.startupService();
        // Creating the session first also makes hasStarted return true from this point on, even if
        // the rest of startup throws.
        serviceUserSession   = new ServiceUserSession(serviceName); // Connect early, so it will be there when we need it

        // Entitlements are read only here, so they stay fixed for the life of the service
        // instance.
        bacnetEventsEnabled = CoreProduct.doesBACnetEvents();
        cmnetEventsEnabled = CoreProduct.doesCMnetEvents();
        repActionsEnabled = CoreProduct.doesAnyRAs();

        CoreDataSession tmpSession = null;

        try
        {
            tmpSession = CoreDataSession.open();

            // The tmpSession opened above is used only during startup and is closed in the finally
            // block.
            propServEventsEnabled = HSUtil.isEnabled(tmpSession);
            if(trace.detail)
            {
                        trace.info("BACnet alarms are " + (bacnetEventsEnabled ? "ENABLED" : "DISABLED"));
                        trace.info("CMnet alarms are " + (cmnetEventsEnabled ? "ENABLED" : "DISABLED"));
                        trace.info("PropServ alarms are " + (propServEventsEnabled ? "ENABLED" : "DISABLED"));
                        trace.info("Reporting alarms are " + (repActionsEnabled ? "ENABLED" : "DISABLED"));
            }

            // Read once per startup; -1 means no cap on the number of stored alarms.
            maxAllowedAlarms = CoreProduct.getMaxAlarmsCount();

            // Product properties override the defaults above, and the archiving batch size is
            // recomputed so that it stays a third of the delete count.
            deleteBatchSize = CJProduct.getIntProperty("event.batch.delete.count", deleteBatchSize);
            maxAckEventCount = CJProduct.getIntProperty("event.maxackeventcount", maxAckEventCount);
            maxDelEventCount = CJProduct.getIntProperty("event.maxdeleventcount", maxDelEventCount);
            maxDelEventWithArchivingCount = maxDelEventCount / 3;

            if (trace.detail)
            {
                trace.info("Max Ack Alarm Count: " + Integer.toString(maxAckEventCount));
                trace.info("Max Del Alarm Count: " + Integer.toString(maxDelEventCount));
            }

            // This needs to be run on every startup
            CoreEventRecordManager.initialize();

            // Must exist before any field acknowledgement is sent, because doFieldAck passes it as
            // the completion callback.
            theFACallback = new FieldAckCallback();

            // Load the alarm count information in a low priority background thread
            Thread eventCountThread = new Thread( new Runnable()
            {
                // Runs alongside the rest of startup. A failure is traced and reported through
                // ErrorManager, and the thrown exception then ends only this thread.
                public void run()
                {
                    try
                    {
                        CoreEventRecordManager.getEventInfo();
                    }
                    catch (CJRuntimeException ex)
                    {
                        String msg = "Error when loading alarm count information.";
                        if (trace.general)
                            trace.error(msg, ex);
                        ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, msg+ex.getMessage());
                        throw new CJServiceStartupException(msg+ex.getMessage(), ex);
                    }
                }
            });

            // Minimum priority lets the count load give way to startup and request handling.
            eventCountThread.setPriority(Thread.MIN_PRIORITY);
            eventCountThread.start();

            // Cache the levels of the geographic tree root
            initGeoRootLevels(tmpSession);

            try
            {
                // A failure to read the auto-delete settings is reported but does not stop
                // startup; the service then runs without a daily deletion timer.
                loadAutoDelete(tmpSession);
            }
            catch (CoreEventManagerException ex)
            {
                if (trace.general)
                    trace.error("Exception: ", ex);
                ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, ex.getMessage());
            }

            // The relaunch is queued instead of called directly, so it runs through processRequest
            // on the service thread after startup returns.
            if(repActionsEnabled)
            {
                try
                {
                    requestAction(EventServiceRequest.TYPE_EVENT_LAUNCHACTIVERAS, null,
                        null, 20);
                }
                catch (CoreEventManagerException ex)
                {
                    if (trace.general)
                        trace.error("Exception: ", ex);
                    ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, ex.getMessage());
                }
            }

        }
        catch (CoreDatabaseException e)
        {
            // Only database errors fail startup, and they are rethrown as a startup exception.
            throw new CJServiceStartupException(e.getMessage(), e);
        }
        finally
        {
            // The startup session is closed on every path, including failures.
            if (tmpSession != null)
                tmpSession.close();
        }

        if (trace.general)
            trace.info("Event Manager Service Started");
    }

    public void endService()
    {
        setStatus("Service shutdown");
        // After this, hasStarted answers false, so static callers fall back to other handling.
        serviceUserSession.close();
        // hasStarted answers false again once the service has ended, so ErrorManager no longer
        // hands errors to a stopped event manager
        serviceUserSession = null;
    }

    /**
     * Handles one dequeued request: arguments come from the EventRequestContainer in
     * request.getArgs(), failures leave as exceptions after logging, and the method itself always
     * returns 0.
     */
    public int processRequest(CJServiceRequest request) throws CJException
    {
        // The service timeout is restored to this value when the request is done
        int originalServiceTimeout = serviceTimeout;
        try
        {
            // If another request comes in before this one's finished, don't disconnect until
            //  all work is finished.
            disconnectEvent.unschedule();
            // The cast runs before the switch, so every request type must carry an
            // EventRequestContainer or null; LAUNCHACTIVERAS and LOADAUTODELETE are queued with
            // null and never read it.
            EventRequestContainer container = (EventRequestContainer) request.getArgs();

            switch (request.getType())
            {
                case CJServiceRequest.TYPE_NULL:
                    if (trace.verbose)
                        trace.info("NULL service request responds with SC_OK.");
                    break;
                case CJServiceRequest.TYPE_MULTI:
                    if (trace.verbose)
                        trace.info("Received a MULTI service request.");
                    processMulti(request);
                    break;
                // Alarms from addEventToServiceQueue (EVENT_LOG) and from systemError (EVENT_CORE)
                // go through the same logging path.
                case EventServiceRequest.TYPE_EVENT_LOG:
                case EventServiceRequest.TYPE_EVENT_CORE:
                    setStatus("Processing incoming alarm");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LOG");
                    logEvent(container.getEventRecord());
                    setStatus("Finished processing incoming alarm");
                    break;
                case EventServiceRequest.TYPE_EVENT_ACKNOWLEDGE:
                    setStatus("Processing alarm acknowledgement");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_ACKNOWLEDGE");
                    // The record ID and operator come from the container; ackEvent only traces a
                    // record that cannot be found.
                    ackEvent(container.getRecordID(), container.getOperator());
                    setStatus("Finished processing alarm acknowledgement");
                    break;
                case EventServiceRequest.TYPE_EVENT_DELETE:
                    setStatus("Processing alarm delete");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETE");
                    deleteEvent(container.getRecordID(), container.getOperator());
                    setStatus("Finished processing alarm delete");
                    break;
                case EventServiceRequest.TYPE_EVENT_FORCENORMAL:
                    setStatus("Processing alarm force normal");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_FORCENORMAL");
                    // The operator must be set on the container here, because its dbid is read
                    // without a null check.
                    logForceNormalEvent(container.getRecordID(), container.getOperator().getDbid());
                    setStatus("Finished processing alarm force normal");
                    break;

                    // These requests get a longer service timeout
                case EventServiceRequest.TYPE_EVENT_AUTODELETE:
                    setStatus("Processing alarm auto-deletion");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_AUTODELETE");
                    serviceTimeout = 3600;
                    // Auto-delete batches requeue themselves at priority 20 when the queue carries
                    // them; doAutoDeleteNow uses 30.
                    doAutoDelete(container, 20);
                    setStatus("Finished processing auto-deletion");
                    break;
                case EventServiceRequest.TYPE_EVENT_DELETEALL:
                    setStatus("Processing alarm delete all");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALL");
                    serviceTimeout = 3600;
                    deleteAllEvents(container);
                    setStatus("Finished processing alarm delete all");
                    break;
                case EventServiceRequest.TYPE_EVENT_DELETEALLCLOSED:
                    setStatus("Processing alarm delete all closed");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALLCLOSED");
                    serviceTimeout = 3600;
                    deleteAllClosedEvents(container);
                    setStatus("Finished processing alarm delete all closed");
                    break;
                case EventServiceRequest.TYPE_EVENT_ACKNOWLEDGEALL:
                    setStatus("Processing alarm acknowledge all");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_ACKNOWLEDGEALL");
                    serviceTimeout = 3600;
                    ackAllEvents(container);
                    setStatus("Finished processing alarm acknowledge all");
                    break;
                case EventServiceRequest.TYPE_EVENT_DELETEALLSYSTEM:
                    setStatus("Processing alarm all system events");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_DELETEALLSYSTEM");
                    serviceTimeout = 3600;
                    deleteAllSystemEvents(container);
                    setStatus("Finished processing alarm all system events");
                    break;
                case EventServiceRequest.TYPE_EVENT_LOADAUTODELETE:
                    setStatus("Processing load auto-delete info");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LOADAUTODELETE");
                    // The no-argument overload opens its own session, because no session is open
                    // in this method.
                    loadAutoDelete();
                    setStatus("Finished processing load auto-delete info");
                    break;
                case EventServiceRequest.TYPE_EVENT_LAUNCHACTIVERAS:
                    setStatus("Processing launch all active reporting actions");
                    if (trace.detail)
                        trace.info("Processing service request: EVENT_LAUNCHACTIVERAS");
                    // The entitlement is checked again, so a queued request does nothing on a
                    // product without reporting actions.
                    if (repActionsEnabled)
                        CoreRAManager.launchActiveRAs();
                    setStatus("Finished processing launch all active reporting actions");
                    break;
                default:
                    // An unrecognised type is traced and thrown back, so the base class sees the
                    // request as failed.
                    String msg = "Unknown request type for this service. Request was: " + request.getType();
                    if (trace.general)
                    {
                        trace.error(msg);
                    }
                    throw new CJException(msg);
            }
        }
        catch (CoreEventManagerException ex)
        {
            // Manager errors are also recorded by ErrorManager before being rethrown.
            if (trace.general)
                trace.error("Action failed: ", ex);
            ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, ex.getMessage());
            throw ex;
        }
        catch (CoreIntegrityException ie)
        {
            // Integrity failures are logged as product faults as well as errors, then rethrown
            // unchanged.
            CJProduct.logFault("Event manager could not log an alarm for the following reason.", ie);
            ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, ie.getMessage());
            throw ie;
        }
        finally
        {
            // Restore the timeout if a lengthy request changed it
            if (serviceTimeout != originalServiceTimeout)
                serviceTimeout = originalServiceTimeout;

            // Schedule the Event Manager Service to disconnect from CoreEventManager once all the work is finished.
            if (getQueueSize() == 0)
                disconnectEvent.schedule(disconnectInterval/1000);
        }

        return 0;
    }

    /**
     * Posts a system alarm to the Event Manager service.
     *
     * @param severity - There are three levels of errors. The severity
     *                  is one of CoreEventManager.SYSTEM_CRITICAL_ERROR,
     *                  CoreEventManager.SYSTEM_ERROR, or CoreEventManager.SYSTEM_INFO.
     * @param shortText - a short string that describes the message
     * @param longText - full text describing the message
     * @param locDbid - this is the dbid of a logical location.  log at this location if greater than 0
     * @throws CoreEventManagerException if the request could not be posted
     */
     public static void systemError(int severity, String shortText, String longText, long locDbid)
         throws CoreEventManagerException
     {
        // Builds the record in the caller's thread, then hands it to the running service; the
        // record is stored later, when processRequest reaches it.
        if (trace.detail)
            trace.info("Posting system error request...");

        //Create the event record that the CoreEventRecordManager will store
        CoreEventRecord eventRecord = new CoreEventRecord();
        // Device and object 0 mark the alarm as a system alarm, and getDeviceObjectString prints
        // these zeros in messages.
        eventRecord.setDevice( 0 );//set to 0 for system events
        eventRecord.setObject( 0 );//The bacnet object, set to 0 for system events
        eventRecord.setGenerationTime( new Date(CJIO.currentTimeMillis()) );
        eventRecord.setRecordType( CoreEventRecord.TYPE_CORE ); //internal system alarm, not field device
        eventRecord.setEventType( -1 );
        eventRecord.setFromState( 0 );
        // A to-state other than 0 keeps logEvent from setting a return time on this alarm.
        eventRecord.setToState( 1 );
        eventRecord.setMessageText( "" );
        eventRecord.setShortText( shortText );
        eventRecord.setLongText( longText );
        // Only a positive location dbid is stored; otherwise the record keeps whatever equipment
        // dbid it was created with.
        if (locDbid > 0)
             eventRecord.setEquipmentDbid( locDbid );
        switch (severity)
        {
            case SYSTEM_CRITICAL_ERROR:
                // The category string is what later code compares against; logEvent skips
                // notifications only for system_info.
                eventRecord.setCategory( "system_critical_error" );  //used to distinguish
                eventRecord.setCritical( true );
                break;
            case SYSTEM_ERROR:
                eventRecord.setCategory( "system_error" );
                eventRecord.setCritical( false );
                break;
            // Any unrecognised severity is treated as info rather than rejected.
            default:
                eventRecord.setCategory( "system_info" );
                eventRecord.setCritical( false );
                break;
        }

        EventRequestContainer
            container = new EventRequestContainer();
        container.setEventRecord(eventRecord);
        // Throws if the EventManager service is not registered, because requestActionWithService
        // checks for a null service.
        requestActionWithService(EventServiceRequest.TYPE_EVENT_CORE, container, null, 30);
   }


    /**
     * A simple action to trigger a reload of the autodelete settings
     *
     * @throws CoreEventManagerException
     */
    public static void reloadAutoDelete() throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Posting Load_AutoDelete request...");
        // The settings reload runs on the service thread, where loadAutoDelete opens its own
        // session.
        requestActionWithService(EventServiceRequest.TYPE_EVENT_LOADAUTODELETE,null,
            null, 30);
    }


    /**
     * Runs the first auto-delete batch on the caller's thread instead of through the queue; if
     * that batch is full, further batches are queued at priority 30 with the same container and
     * cutoff.
     */
    public static void doAutoDeleteNow() throws CJException
    {
        EventRequestContainer
            container = new EventRequestContainer();
        container.setActionTime(CJIO.currentTimeMillis());
        CoreEventManager theEventManager = (CoreEventManager) Core.findService("EventManager");
        theEventManager.doAutoDelete(container, 30);
    }

    /**
     * Stores an imported record directly, skipping the queue and every logEvent check
     * (entitlement, read-only, duplicates, pruning, notifications). The caller's session is used
     * only to compute the level path.
     */
    public static void insertXMLEvent(CoreEventRecord eventRecord, CoreDataSession session) throws CoreEventManagerException
    {
        if (trace.verbose)
            trace.info("Inserting XML event...");
        if (eventRecord == null)
            throw new CoreEventManagerException("Could not import alarm: record is null!");
        if (session == null)
            throw new CoreEventManagerException("Could not import alarm: session is null!");
        // Insert event
        eventRecord.setLevels(getLevels(eventRecord.getEquipmentDbid(), session));
        // Record manager initialization runs on each import, just before the insert.
        CoreEventRecordManager.initialize();
        CoreEventRecordManager.insertInDB(eventRecord);
        if (trace.verbose)
            trace.info("Alarm inserted successfully!");
    }

    /**
     * Determines if events of the specified record type should be stored.
     *
     * @param recordType the event record type
     * @return true if event logging is currently enabled for the record's type, false otherwise
     */
    private boolean isEventLoggingEnabled(int recordType)
    {
        if (recordType == CoreEventRecord.TYPE_BACNET)
            return bacnetEventsEnabled;
        if (recordType == CoreEventRecord.TYPE_S2020_ALERT
            || recordType == CoreEventRecord.TYPE_S2020_BIT)
            return cmnetEventsEnabled;
        if (recordType == CoreEventRecord.TYPE_PROPAGATE_SERVER)
            return propServEventsEnabled;
        if (recordType == CoreEventRecord.TYPE_CORE)
            return true;  //internal system alarms are never disabled
        return false;
    }

    /**
     * Runs on the service thread for each queued alarm. Filters apply in order: read-only
     * database, entitlement for the record type, unknown source, and out-of-service device. The
     * record is then completed, possibly field-acknowledged, checked for duplicates and stored.
     */
    private void logEvent(CoreEventRecord eventRecord) throws CJException
    {
        // In read-only mode the alarm is dropped and only traced; the request still finishes
        // normally.
        if (CoreDatabaseServer.isReadOnly())
        {
            if (trace.general)
                trace.info("Cannot log incoming alarms because database was opened in read-only mode");
            return;
        }

        if (!isEventLoggingEnabled(eventRecord.getRecordType()))
        {
            if (trace.general)
                trace.info("Cannot log incoming alarms because event logging has been disabled for " +
                    CoreEventRecord.getRecordTypeString(eventRecord.getRecordType()) + " types");
            return;
        }

        if (trace.verbose)
            trace.info("Logging incoming alarm...");

        // The receipt time is the moment of processing, not the moment the alarm was queued.
        eventRecord.setReceiptTime(new Date(CJIO.currentTimeMillis()));

        // A transition to state 0 is treated as a return to normal, so the return time equals the
        // generation time.
        if (eventRecord.getToState() == 0)
        {
            eventRecord.setReturnTime(eventRecord.getGenerationTime() );
        }

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
            // With the ignore setting on, an alarm whose adapter found no source is discarded;
            // system and propagate-server records are kept regardless.
            if ( getIsIgnoreEventsEnabled() && adapter.alarmSource==null
            && eventRecord.getRecordType()!=CoreEventRecord.TYPE_CORE
            && eventRecord.getRecordType()!=CoreEventRecord.TYPE_PROPAGATE_SERVER)
            {
                if (trace.general)
                {
                    trace.info("Throwing out this alarm -- no valid alarm source. "
                        + "Device=" + BACnet.intToDisplayString(eventRecord.getDevice())
                        + " Object=" + BACnet.intToDisplayString(eventRecord.getObject()));
                }
                return;
            }

            // Don't log or process alarms whose source is on an out-of-service device.
            if ( eventRecord.getRecordType()!=CoreEventRecord.TYPE_CORE
              && eventRecord.getRecordType()!=CoreEventRecord.TYPE_PROPAGATE_SERVER
              && adapter.getAlarmSource()!=null )
            {
                // The cast expects findMyDevice to yield a CoreHWDevice for any field alarm
                // source.
                CoreHWDevice device = (CoreHWDevice) adapter.getAlarmSource().findMyDevice();
                if (device.isOutOfService())
                {
                    if (trace.general)
                    {
                        trace.info("Ignoring alarm from the disabled device "+device
                            +" alarm details: "+ eventRecord.toString());
                    }
                    return;
                }
            }

            // Runs before fieldAckIfNeeded, which then reads the record's ack flags.
            adapter.setEventRecordParameters();
            // An equipment dbid of 0, or any node that cannot be found, gets the geographic root
            // levels from getLevels.
            eventRecord.setLevels(getLevels(eventRecord.getEquipmentDbid(), session));
            // The field acknowledgement is sent before the duplicate check, so a duplicate alarm
            // can still be acknowledged in the device.
            fieldAckIfNeeded(adapter, eventRecord);
            
            if(!CoreEventRecordManager.isDuplicateAlarm(eventRecord))
            {
                try
                {
                    // Pruning runs before the insert, so the new record cannot be among the oldest
                    // alarms selected for deletion.
                    deleteOldestAlarmsIfNecessary();
                    CoreEventRecordManager.addRecord(eventRecord);
                    if (trace.verbose)
                        trace.info("Alarm logged successfully!");
                }
                catch (CoreEventRecordException ex)
                {
                    String msg = "Cannot log alarm from (" + getDeviceObjectString(eventRecord) + ") to the database.";
                    ex.addInfo(msg);
                    if (trace.general)
                        trace.error(msg, ex);
                    throw ex;
                }

                // Notifications go out only after a successful insert, and never for system_info
                // alarms.
                if ( repActionsEnabled
                && !eventRecord.getCategory().equalsIgnoreCase("system_info") )
                    CoreRAManager.launchNotifications(adapter, eventRecord);
            }
            else if(trace.general)
            {
                trace.info("Not inserting alarm (device = " + eventRecord.getDevice() + ", object = " +
                eventRecord.getObject() + ", genTime = " + eventRecord.getGenerationTime() +
                ", toState = " + CoreEventRecord.getBACnetStateString(eventRecord.getToState()) +
                ") because it is a duplicate of an existing alarm in the database.");
            }

        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * This method determines if we are holding too many alarms and if so deletes some of the oldest.
     * @throws CoreEventRecordException
     */
    private void deleteOldestAlarmsIfNecessary() throws CoreEventRecordException
    {
        // Example with a cap of 1000 and a batch of 20: at 1019 stored records nothing happens; at
        // 1020, 1020 - 1000 = 20 of the oldest are deleted, and the new record then makes 1001.
        if(maxAllowedAlarms!=-1)
        {
            int numAlarmsInDB = CoreEventRecordManager.getRecordCount();
            if(numAlarmsInDB >= maxAllowedAlarms + deleteBatchSize)
            {   // should delete alarms
                int numAlarmsToDelete = numAlarmsInDB - maxAllowedAlarms;
                List alarmsToDelete = selectOldestAlarms(numAlarmsToDelete);
                deleteAlarms(alarmsToDelete);
            }
        }
    }

    /**
     * This and selectOldestAlarms pass straight through to CoreEventRecordManager.
     */
    private void deleteAlarms(List alarms) throws CoreEventRecordException
    {
        CoreEventRecordManager.deleteEventsInList(alarms);
    }

    private List selectOldestAlarms(int numAlarmsToDelete) throws CoreEventRecordException
    {
        return CoreEventRecordManager.selectOldestEvents(numAlarmsToDelete);
    }

    /**
     * When a record needs only a field acknowledgement, the device is acknowledged at once under
     * the name "System" and the pending flag is cleared. Otherwise the pending flag copies
     * fieldAckRequired, so the field acknowledgement waits for an operator acknowledgement through
     * ackEventRecord.
     */
    private void fieldAckIfNeeded(EventAdapter adapter, CoreEventRecord eventRecord)
    {
        String strOperatorName = null;
        if (!eventRecord.getAckRequired() && eventRecord.getFieldAckRequired())
        {   // field ack only, acknowledge the device right away
            try
            {
                CoreNode alarmSrc = adapter.getAlarmSource();
                // the alarm source can be null; only refuse when it exists and can't be written to
                if( alarmSrc!=null && !alarmSrc.canWriteToField() )
                    throw new CoreEventManagerException("Node currently marked for MPU or V; cannot write to field.");
                strOperatorName = "System";
                doFieldAck(eventRecord, strOperatorName);
            }
            catch (CJException ex)
            {
                String msg = "Field acknowledgement failed for alarm (" +
                    getDeviceObjectString(eventRecord) + "):";
                if (trace.general)
                    trace.error(msg, ex);
                ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, msg+ex.getMessage());
            }
            // The pending flag is cleared even if sending failed; that failure reaches only the
            // trace and ErrorManager.
            eventRecord.setFieldAckPending(false);
        }
        else // set the pending flag
            eventRecord.setFieldAckPending(eventRecord.getFieldAckRequired());

        if (trace.verbose)
        {
            trace.info("Ack required: " + eventRecord.getAckRequired()+
                ", Field ack required: " + eventRecord.getFieldAckRequired() +
                "Return expected: " + eventRecord.getReturnExpected());
        }
    }





    /**
     * Loads the record by ID, acknowledges it in the field and in the database, then writes an
     * audit entry against its equipment node. A record that cannot be loaded is only traced.
     */
    private void ackEvent(long recordID, Operator operator) throws CJException
    {
        if (trace.detail)
            trace.info("Acknowledging alarm...");

        try
        {
            CoreEventRecord eventRecord = CoreEventRecordManager.selectRecord(recordID);

            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open();

                ackEventRecord(session, eventRecord, operator);

                CoreNode eqNode;
                try
                {
                    // The equipment dbid is used as a node dbid; when no node has it, the audit
                    // falls back to the $geo node.
                    eqNode = session.getNode(new Long(eventRecord.getEquipmentDbid()).longValue());
                }
                catch(CoreNotFoundException e)
                {
                    eqNode = session.getExpectedNode("$geo");
                }

                String auditText = "Acknowledged " + getAuditText(eventRecord, eqNode);

                AuditLog.logComment(operator, eqNode, auditText, "");

            }
            finally
            {
                if (session != null)
                    session.close();
            }
        }
        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Could not get alarm record! Exception: ", ex);
        }
    }



    /**
     * Acknowledges one page of unacknowledged alarms that match the location, categories, critical
     * flags and action time. Example with pages of 500: passes that return 500, 500 and 200
     * records, all acknowledged, bring the container count to 1200, and the last pass writes
     * "Acknowledged all (1200)".
     */
    private void ackAllEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Acknowledging ALL alarms...");

        List eventCats = container.getEventCategories();

        Operator operator = container.getOperator();
        // The location dbid is narrowed to int before it is passed to the record manager.
        int locationDbid = (int) container.getLocationDbid();
        List list = CoreEventRecordManager.selectUnackedEvents(
            locationDbid, eventCats, maxAckEventCount, container.getActionTime(),
            container.doesAffectCritical(), container.doesAffectNonCritical());

        if (!list.isEmpty())			//if there alarms then ack all
        {
            int numAcked = 0;

            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open();

                CoreEventRecord eventRecord;
                Iterator it = list.iterator();
                while (it.hasNext())
                {
                    eventRecord = (CoreEventRecord) it.next();

                    // The critical and non-critical flags are checked again on each record, as
                    // well as being passed to the query.
                    if ( (container.doesAffectCritical() && eventRecord.getCritical())
                        || (container.doesAffectNonCritical() && !eventRecord.getCritical()) )
                    {
                        try
                        {
                            // One shared session serves every record on the page.
                            ackEventRecord(session, eventRecord, operator);
                            numAcked++;
                        }
                        catch (CoreEventManagerException ex)
                        {
                          // exception is already logged by ackEventRecord
                        }
                    }
                }

            }
            finally
            {
                if (session != null)
                    session.close();
            }

            container.setEventCount(container.getEventCount() + numAcked);

            // A full page requeues the same container. numAcked > 0 ends the chain when a full
            // page produced no successful acknowledgement.
            if(list.size() >= maxAckEventCount && numAcked > 0)
            {
                requestAction(EventServiceRequest.TYPE_EVENT_ACKNOWLEDGEALL, container, null,
                    20);
                return;
            }
        }

        // Reached on the final pass of the chain; if the chain acknowledged nothing at all, no
        // audit entry is written.
        if (container.getEventCount() > 0)
        {
            String auditText = "Acknowledged all (" + container.getEventCount() + ")";
            auditHelper(container, eventCats, auditText);
        }
    }


    /**
     * When a field acknowledgement is required, it is sent and marked in the database before the
     * record itself is acknowledged. Any failure in that step throws first, so the database
     * acknowledgement is skipped.
     */
    private void ackEventRecord(CoreDataSession session, CoreEventRecord eventRecord, Operator operator)
        throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Acking alarm record...");

        if(eventRecord.getFieldAckRequired())
        {
            if (trace.detail)
                trace.info("Field ack is required!");

            try
            {
                EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                CoreNode alarmSource = adapter.getAlarmSource();

                // the alarm source can be null; only refuse when it exists and can't be written to
                if( alarmSource!=null && !alarmSource.canWriteToField() )
                    throw new CoreEventManagerException("Node currently marked for MPU or V; can not write to field.");
                // doFieldAck only queues the BACnet request, so the record is marked
                // field-acknowledged before the device replies; a later failure shows up only in
                // FieldAckCallback.
                doFieldAck(eventRecord, operator.getDisplayName());
                CoreEventRecordManager.fieldAckRecord(eventRecord.getRecordID());
            }
            catch (CoreNotFoundException ex)
            {
                if (trace.general)
                    trace.error("Cannot determine if we can write to the field: ", ex);
                throw new CoreEventManagerException(ex.getMessage(), ex);
            }
            catch (CoreEventRecordException ex)
            {
                if (trace.general)
                    trace.error("Cannot field ack record in database: ", ex);
                throw new CoreEventManagerException(ex.getMessage(), ex);
            }
        }

        try
        {
            CoreEventRecordManager.ackRecord(eventRecord.getRecordID(), operator.getDbid());
            if (trace.verbose)
                trace.info("Alarm record acked successfully!");
        }
        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Alarm acknowledgement failed: ", ex);
            throw new CoreEventManagerException(ex.getMessage(), ex);
        }

    }

    // Logs a copy of the given alarm record that has been forced back to normal by the operator
    private  static void logForceNormalEvent(long recordID, long operatorDbid) throws CJException
    {
        if (trace.detail)
            trace.info("Logging Forced-Normal alarm...");

        // The same timestamp is used for generation, receipt, return and the text, so all of them
        // match.
        Date timeNow = new Date(CJIO.currentTimeMillis());

        CoreEventRecord origRecord;
        try
        {
            origRecord = CoreEventRecordManager.selectRecord(recordID);
            if (trace.verbose)
                trace.info("Found original alarm record!");
        }
        catch (CoreEventRecordException ex)
        {
            if (trace.general)
                trace.error("Could not get alarm record! Exception: ", ex);
            return;
        }

        // The clone keeps the original's source identity and category; the setters that follow
        // turn it into a state-0 return made by the operator.
        CoreEventRecord eventRecord = (CoreEventRecord) origRecord.clone();
        eventRecord.setToState(0);
        eventRecord.setGenerationTime(timeNow);
        eventRecord.setGenerationOperatorDbid(operatorDbid);

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);

            try
            {
                // The operator node supplies the display name; if it is missing, the method throws
                // before anything is stored.
                CoreNode nodeOperator = session.getNode(new Long(operatorDbid).longValue());
                StringBuffer strBuffer = new StringBuffer(128);
                strBuffer.append("Alarm was forced to NORMAL by operator ");
                strBuffer.append(nodeOperator.getDisplayName());
                strBuffer.append(" on ");
                strBuffer.append(timeNow);
                eventRecord.setShortText(strBuffer.toString());
                eventRecord.setLongText(strBuffer.toString());
            }
            catch (CoreNotFoundException ex)
            {
                String strMsg = "Alarm not forced to normal. Could not retrieve operator information";
                if (trace.general)
                    trace.error(strMsg, ex);
                ex.addInfo(strMsg);
                throw ex;
            }

            eventRecord.setReceiptTime(timeNow);
            // The adapter sets parameters after the text but before the overrides below, so the
            // ack, return and sort values assigned afterward take precedence.
            adapter.setEventRecordParameters();
            eventRecord.setReturnExpected(false);
            eventRecord.setReturnTime(timeNow);
            eventRecord.setAckTime(null);
            eventRecord.setAckOperatorDbid(0L);
            eventRecord.setFieldAckRequired(false);
            eventRecord.setFieldAckPending(false);
            eventRecord.setToDoSort(0);
            eventRecord.setIncidentClosedTime(null);
            eventRecord.setMessageText("");
            eventRecord.setEventValues(null);

            try
            {
                if (trace.verbose)
                    trace.info("Logging new alarm...");
                CoreEventRecordManager.addRecord(eventRecord);
                if (trace.verbose)
                    trace.info("Alarm logged successfully!");
            }
            catch (CoreEventRecordException ex)
            {
                String strMsg = "Alarm not forced to normal. Alarm log failed! Exception: ";
                if (trace.general)
                    trace.error(strMsg, ex);
                ex.addInfo(strMsg);
                throw ex;
            }

            // The notification is sent here without the repActionsEnabled and category checks that
            // logEvent applies.
            CoreRAManager.launchNotifications(adapter, eventRecord);

        }
        finally
        {
            if (session != null)
                session.close();
        }

    }

    /**
     * Returns null when archiving is off or the file cannot be opened. A relative name is resolved
     * against the system directory, and the file is opened for appending.
     */
    private PrintWriter openArchiveFile()
    {
        if (trace.detail)
            trace.info("openArchiveFile()...");
        if (archiveEnabled)
        {
            File file = new File( archiveFileName );
            if(!file.isAbsolute())
                file = new File(Core.getSystemDirectory(), archiveFileName);
            if(!file.exists())
            {
                if(trace.verbose)
                    trace.info("File not found!");
                File fileParentDir = file.getParentFile();
                // mkdirs creates any missing parent directories; FileWriter then creates the file
                // itself.
                if(fileParentDir != null && fileParentDir.mkdirs())
                {
                    if(trace.verbose)
                        trace.info("Successfully created all the directories!");
                    else if(trace.verbose)
                        trace.info("WARNING: Could not create all the directories! (They may already exist.)");
                }
            }

            try
            {
                // The true argument means append, so every archive run adds to the end of the
                // existing file.
                return new PrintWriter(
                    new BufferedWriter(new FileWriter(file.getCanonicalPath(), true)));
            }
            catch (IOException ex)
            {
                StringBuffer strBuffer = new StringBuffer(128);
                strBuffer.append("Could not open alarm deletion archive file '");
                strBuffer.append(archiveFileName);
                strBuffer.append("': ");
                if (trace.general)
                    trace.error(strBuffer.toString(), ex);
                ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, strBuffer.toString()+ex.toString());
            }
        }
        return null;
    }

    /**
     * Closing flushes the buffered writer; null is accepted because openArchiveFile may return it.
     */
    private static void closeArchiveFile(PrintWriter out)
    {
        if (out != null)
            out.close();
    }

    /**
     * Writes one record to the open archive by resolving the archive template against it. Source
     * and event-values nodes are looked up only for record types that have them.
     */
    private void updateArchive(CoreDataSession session, CoreEventRecord eventRecord, String archiveInfo,
                               PrintWriter out)
    {
        if (trace.verbose)
            trace.info("Archiving alarm record: " + eventRecord.getRecordID() );
        // Get out the alarm source and event values nodes, in case they are needed.
        CoreNode alarmSource = null;
        CoreNode eventValues = null;
        try
        {
            // Only these record types have alarm source particulars
            int recordType = eventRecord.getRecordType();
            // Other record types resolve the template with null source and null values nodes.
            if (recordType == CoreEventRecord.TYPE_BACNET
                || recordType == CoreEventRecord.TYPE_S2020_ALERT)
            {
                EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                alarmSource = adapter.getAlarmSource();
                eventValues = adapter.getEventValuesNode(eventRecord);
            }
        }
        catch (CoreEventManagerException e)
        {
            // An adapter failure is logged as a fault, and archiving continues with whatever nodes
            // were found.
            CJProduct.logFault(e.getMessage(), e);
        }

        String strOutput = resolveFieldCodes(archiveInfo, session, eventRecord, eventValues, alarmSource);
        // StringTokenizer skips empty tokens, so blank lines in the resolved text are not written.
        StringTokenizer tokens = new StringTokenizer(strOutput, "\n");
        while(tokens.hasMoreTokens())
            out.println(tokens.nextToken());
        if (trace.verbose)
            trace.info("Archived alarm record: " + eventRecord.getRecordID());
    }

    /**
     * The record is deleted first; the audit and archive steps then use the copy held in memory,
     * which deleteEventInDB has stamped with the delete time and operator.
     */
    private void deleteEvent(long recordID, Operator operator) throws CoreEventRecordException
    {
        CoreEventRecord eventRecord = CoreEventRecordManager.selectRecord(recordID);
        deleteEventInDB(eventRecord, operator);

        CoreDataSession tempSession = null;
        try
        {
            tempSession = CoreDataSession.open();

            CoreNode eqNode;
            try
            {
                eqNode = tempSession.getNode(new Long(eventRecord.getEquipmentDbid()).longValue());
            }
            catch (CoreNotFoundException e)
            {
                // no node for the equipment dbid, use the geographic root
                eqNode = tempSession.getExpectedNode("$geo");
            }
            String auditText = "Deleted " + getAuditText(eventRecord, eqNode);
            AuditLog.logComment(operator, eqNode, auditText, "");

            if (archiveEnabled)
            {
                PrintWriter writer = openArchiveFile();
                if (writer != null)
                    updateArchive(tempSession, eventRecord, archiveEventInfo, writer);
                closeArchiveFile( writer );
            }
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Cannot create temporary session", e);
            return;
        }
        finally
        {
            if (tempSession != null)
                tempSession.close();
        }
    }

    /**
     * Reporting actions tied to the record are aborted before the record is deleted. The delete
     * operator and time are set only on the in-memory object, for later archive output.
     */
    private static void deleteEventInDB(CoreEventRecord eventRecord, Operator operator) throws  CoreEventRecordException
    {
        if (trace.verbose)
            trace.info("Deleting alarm record: " + eventRecord.getRecordID() );
        // Abort all reporting actions associated with this event record before deleting it.
        CoreRAManager.deleteEventRAs(eventRecord.getRecordID());

        // Delete the record itself.
        CoreEventRecordManager.deleteRecord(eventRecord.getRecordID());

        if(operator != null)
            eventRecord.setDelOperator(operator);
        eventRecord.setDelTime( new Date(CJIO.currentTimeMillis()) );
        if (trace.verbose)
            trace.info("Alarm deleted successfully!");
    }


    /**
     * Deletes one batch of alarms that match the location, categories, flags and action time. With
     * archiving on, the records are selected, deleted and then written to the archive; without it,
     * all reporting actions are aborted and the store deletes the batch directly.
     */
    private void deleteAllEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL alarms...");

        int locationDbid = (int) container.getLocationDbid();
        List eventCats = container.getEventCategories();
        // Example with a delete count of 1000 and archiving on: batches of 333. For 700 matching
        // records the passes remove 333, 333 and 34, and the last pass writes "Deleted all (700)".
        int maxDeleteCount = maxDelEventCount;
        int nTotal;  //delete record count

        if (archiveEnabled)
        {
            maxDeleteCount = maxDelEventWithArchivingCount;

            // Get all the records.
            List listEvents =  CoreEventRecordManager.selectAllEvents(locationDbid, eventCats,
                maxDeleteCount,  container.getActionTime(),
                container.doesAffectCritical(), container.doesAffectNonCritical());
            // Delete the selected records, then write them to the archive file.
            nTotal = listEvents.size();
            // Deletion comes before archiving; the archive is written from the list of records
            // already removed.
            CoreEventRecordManager.deleteEventsInList(listEvents);

            archiveToFile(listEvents, container.getOperator());
        }
        else // archive is NOT enabled
        {
            // Abort all reporting actions in progress before deleting the event records.
            CoreRAManager.abortAllRAs();
            nTotal = CoreEventRecordManager.deleteAllRecords(locationDbid, eventCats, maxDeleteCount,
                                                             container.getActionTime(),
                                                             container.doesAffectCritical(),
                                                             container.doesAffectNonCritical());
            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);

        }

        // The running total lives in the container, so it carries across every requeued pass.
        container.setEventCount(container.getEventCount() + nTotal);

        // A full batch means more records may remain. If the total is an exact multiple, one final
        // empty pass writes the audit, for example 1000 then 0.
        if(nTotal >= maxDeleteCount)
        {
            requestAction(EventServiceRequest.TYPE_EVENT_DELETEALL, container, null,
                20);
        }
        else if (container.getEventCount() > 0)
        {
            String auditText = "Deleted all (" + container.getEventCount() + ")";

            auditHelper(container, eventCats, auditText);
        }
    }

    /**
     * Same batching and requeue pattern as deleteAllEvents, limited to closed alarms; this path
     * does not abort reporting actions.
     */
    private void deleteAllClosedEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL CLOSED alarms...");

        int locationDbid = (int) container.getLocationDbid();
        List eventCats = container.getEventCategories();
        int maxDeleteCount = maxDelEventCount;
        int nTotal;
        if (archiveEnabled)
        {
            maxDeleteCount = maxDelEventWithArchivingCount;

            List	listEvents =
                CoreEventRecordManager.selectClosedEvents(locationDbid, eventCats, maxDeleteCount,
                    container.getActionTime(), container.doesAffectCritical(),
                    container.doesAffectNonCritical());

            nTotal = listEvents.size();
            CoreEventRecordManager.deleteEventsInList(listEvents);
            archiveToFile(listEvents, container.getOperator());
        }
        else
        {
            nTotal = CoreEventRecordManager.deleteClosedRecords(locationDbid, eventCats, maxDeleteCount,
                container.getActionTime(), container.doesAffectCritical(), container.doesAffectNonCritical());
            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);

        }

        container.setEventCount(container.getEventCount() + nTotal);
        if(nTotal >= maxDeleteCount)
        {
            requestAction(EventServiceRequest.TYPE_EVENT_DELETEALLCLOSED, container, null,
                20);
        }
        else if (container.getEventCount() > 0)
        {
            String auditText = "Deleted (" + container.getEventCount() + ") closed ";
            auditHelper(container, eventCats, auditText);
        }
    }


    /**
     * Deletes system alarms in batches, with no location or category filter, and audits under the
     * single category reference "system".
     */
    private void deleteAllSystemEvents(EventRequestContainer container) throws CJException
    {
        if (trace.detail)
            trace.info("Deleting ALL SYSTEM alarms...");

        int maxDeleteCount = maxDelEventCount;
        int nTotal;
        if (archiveEnabled)
        {
            maxDeleteCount = maxDelEventWithArchivingCount;

            List	listEvents =
                CoreEventRecordManager.selectSystemEvents(maxDeleteCount, container.getActionTime(),
                    container.doesAffectCritical(), container.doesAffectNonCritical());

            nTotal = listEvents.size();
            CoreEventRecordManager.deleteEventsInList(listEvents);

            archiveToFile(listEvents, container.getOperator());
        }
        else
        {
            nTotal = CoreEventRecordManager.deleteSystemRecords(maxDeleteCount,
                container.getActionTime(), container.doesAffectCritical(), container.doesAffectNonCritical());
            if (trace.verbose)
                trace.info("Alarm records deleted: " + nTotal);
        }

        container.setEventCount(container.getEventCount() + nTotal);
        if(nTotal >= maxDeleteCount)
        {
            requestAction(EventServiceRequest.TYPE_EVENT_DELETEALLSYSTEM, container, null,
                20);
        }
        else if (container.getEventCount() > 0)
        {
            String auditText = "Deleted all (" + container.getEventCount() + ") system";
            // auditHelper looks up #eventcategories/system for a display name and falls back to
            // the word "system".
            auditHelper(container, Collections.singletonList("system"), auditText);
        }
    }


    /**
     * Gives each record its own delete time, and the operator if one is given, then appends it to
     * the archive. The file is closed in finally even when opening the session fails.
     */
    private void archiveToFile(List listEvents, Operator operator) throws CJException
    {
        int nTotal = listEvents.size();
        if (trace.verbose)
            trace.info("Alarm records to delete: " + nTotal);

        // An empty list writes nothing, not even the summary audit entry.
        if (nTotal == 0) return;

        PrintWriter out = openArchiveFile();
        // If the file cannot be opened, the records that callers have already deleted go
        // unarchived; openArchiveFile has reported why.
        if (out == null) return;

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            CoreEventRecord eventRecord;
            for (int inc = 0; inc < nTotal; inc++)
            {
                eventRecord = (CoreEventRecord)listEvents.get(inc);
                if(operator != null)
                    eventRecord.setDelOperator(operator);
                eventRecord.setDelTime( new Date(CJIO.currentTimeMillis()) );
                updateArchive(session, eventRecord, archiveEventInfo, out);
            }

            String summary = "Completed archiving " + nTotal + " alarm(s) to file \"" + archiveFileName + "\"";
            // The summary is logged with no operator and no node.
            AuditLog.logComment(null, null, summary, "");

        }
        finally
        {
            if (session != null)
                session.close();
            closeArchiveFile( out );
        }
    }

    /**
     * Puts a request on this instance's own queue; bulk handlers use it to chain their next batch.
     * A queue failure becomes a CoreEventManagerException.
     */
    private void requestAction(int action, EventRequestContainer container,
                               CJServiceCallback callback,
                               int priority) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Requesting: " + EventServiceRequest.getRequestString(action));
        CJServiceRequest request = new CJServiceRequest(action, priority, container, callback);
        try
        {
            putAsyncServiceRequest(request);
        }
        catch (CJServiceException ex)
        {
            if (trace.general)
                trace.error("Exception: ", ex);
            throw new CoreEventManagerException("Could not put alarm request on queue: ", ex);
        }
    }

    /**
     * Static entry point that finds the registered EventManager and queues on it, failing if the
     * service is not registered.
     */
    private static void requestActionWithService(int action, EventRequestContainer container,
                                          CJServiceCallback callback,
                                          int priority)
        throws CoreEventManagerException
    {
        CoreEventManager theEventManager = (CoreEventManager) Core.findService("EventManager");
        if (theEventManager ==null)
            throw new CoreEventManagerException("CoreEventManager service is not running");
        theEventManager.requestAction(action, container, callback, priority);
    }

    /**
     * Used only in log and error messages to identify an alarm's device and object.
     */
    private static String getDeviceObjectString(CoreEventRecord eventRecord)
    {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("Device=");
        strBuffer.append(BACnet.intToString(eventRecord.getDevice()));
        strBuffer.append(" Object=");
        strBuffer.append(BACnet.intToString(eventRecord.getObject()));
        return strBuffer.toString();
    }

    /**
     * Completion handler for field-acknowledge requests. A failure is traced and reported, but the
     * alarm record is not changed, because it was already marked when the request was sent.
     */
    public static class FieldAckCallback extends CJServiceCallbackImpl
    {
        @Override
        public void serviceCompleted(CJServiceRequest request)
        {
            if (trace.verbose)
                trace.info("Callback: >" + request + " <");
            if (request.failed())
            {
                String strMsg = "Field device acknowledgement failed: " + request;
                if (trace.general)
                    trace.error(strMsg);
                ErrorManager.logError(ErrorNumber.EVENT_MANAGER_ERROR, strMsg);
            }
            super.serviceCompleted(request);
        }
    } // class FieldAckCallback


    /**
     * Builds a BACnet acknowledge-alarm request from the record's device, object, process ID,
     * to-state and generation time, plus the operator name and the current time. It is sent
     * asynchronously at field-ack priority through the device connection's client service.
     */
    private void doFieldAck(CoreEventRecord eventRecord, String strOperatorName) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Field acknowledging the device...");

        // Fails at once when communications have not been initialized, instead of trying to
        // connect.
        if (!ConnectionManager.isInitialized())
        {
            throw new CoreEventManagerException("Communications are not enabled!");
        }

        String strDeviceID = BACnet.intToString(eventRecord.getDevice());
        String strObjectID = BACnet.intToString(eventRecord.getObject());
        // The character encoding is chosen from the device and the operator name together.
        byte encoding = Coder.findCharacterEncoding(strDeviceID, strOperatorName);

        if (trace.verbose)
            trace.info("Encoding for: " + strOperatorName + " is " + encoding +
                       " in device: " + strDeviceID);

        BACnetAckAlarmContainer container = new BACnetAckAlarmContainer(strDeviceID, strObjectID,
             eventRecord.getProcessID(), eventRecord.getToState(), eventRecord.getGenerationTime(),
             strOperatorName, new Date(CJIO.currentTimeMillis()), encoding);

        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ACKNOWLEDGE_ALARM,
            FieldPriority.FIELDACK.intValue(), container, theFACallback);

        try
        {
            // Connects under the shared service user session, which disconnectEvent later drops.
            ConnectionSession connSession = ConnectionManager.connectToDevice(strDeviceID, serviceUserSession);
            CJService theServer = connSession.getConnection().getClientService();
            theServer.putAsyncServiceRequest(request);

            if (trace.verbose)
                trace.info("Field acknowledgement request sent successfully!");
        }
        catch (CJException e)
        {
            throw new CoreEventManagerException(e.getMessage(), e);
        }
    }

    /**
     * Used from processRequest, where no session is open; a database failure becomes a
     * CoreEventManagerException.
     */
    private void loadAutoDelete() throws CoreEventManagerException
    {
        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open();
            loadAutoDelete(tmpSession);
        }
        catch (CoreDatabaseException e)
        {
            throw new CoreEventManagerException(e.getMessage(), e);
        }
        finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }
    }

    /**
     * Reads the enable flag, age, launch time and archive settings from the eventDeletion node,
     * then replaces the timer. Fields read before a failure keep their new values, and a failure
     * throws before the existing timer is touched.
     */
    private void loadAutoDelete(CoreDataSession session) throws CoreEventManagerException
    {
        if (trace.detail)
            trace.info("Loading AutoDelete info from database...");
        boolean autoDeleteEnabled;
        long autoDeleteTime;
        try
        {
            CoreNode root = session.getRoot();
            CoreNode nodeEventDeletion = root.evalToNode("/trees/config/system/eventDeletion");

            autoDeleteEnabled = nodeEventDeletion.getChild("autoDeleteEnable").getBooleanAttribute(CoreNode.VALUE);
            autoDeleteAge = nodeEventDeletion.getChild("eventAge").getIntAttribute(CoreNode.VALUE);
            autoDeleteTime = getAutoDeleteLaunchTime(nodeEventDeletion, "deletionTime");
            archiveEnabled = nodeEventDeletion.getChild("archiveEnable").getBooleanAttribute(CoreNode.VALUE);
            // The file name and line format take effect for the next archive written, including
            // deletes already waiting in the queue.
            archiveFileName = nodeEventDeletion.getChild("archiveFilename").getValueString();
            archiveEventInfo = nodeEventDeletion.getChild("archiveFileFormat").getValueString();

            if (trace.detail)
                trace.info("AutoDeleteEnabled: " + autoDeleteEnabled);
            if (trace.detail)
                trace.info("AutoDeleteTime:    " + new Date(autoDeleteTime));
            if (trace.detail)
                trace.info("AutoDeleteDays:    " + autoDeleteAge);
            if (trace.detail)
                trace.info("ArchiveEnabled:    " + archiveEnabled);
            if (trace.detail)
                trace.info("ArchiveFilename:   " + archiveFileName);
            if (trace.detail)
                trace.info("ArchiveFileFormat: " + archiveEventInfo);
        }
        catch (CJException ex)
        {
            String strMsg = "Alarm auto-deletion has been disabled. Error in reading system settings: ";
            autoDeleteEnabled = false;
            if (trace.general)
                trace.error(strMsg, ex);
            throw new CoreEventManagerException(strMsg, ex);
        }

        // Cancelling first ensures that a reload never leaves two pending runs.
        autoDeleteRunnable.unschedule();
        if (autoDeleteEnabled)
            autoDeleteRunnable.schedule(new Date(autoDeleteTime));
    }

    /**
     * If the configured time, taken relative to now, is already past, one day is added; for
     * example, 02:00 seen at 14:00 becomes 02:00 tomorrow.
     */
    private static long getAutoDeleteLaunchTime(CoreNode nodeParent, String strField) throws CoreEventManagerException
    {
        try
        {
            CJTimeContent timeContent = ((CoreTimeNode) nodeParent.getChild(strField)).getValue();
            Date time =  timeContent.getTimeRelativeToNow();
            if(time.getTime() < CJIO.currentTimeMillis())
                time.setTime(time.getTime() + 24 * 60 * 60 * 1000); // Tomorrow
            return time.getTime();
        }
        catch (CJException ex)
        {
            String strMsg = "Could not get core time node! Exception: ";
            if (trace.general)
                trace.error(strMsg, ex);
            throw new CoreEventManagerException(strMsg, ex);
        }
    }

    /**
     * Deletes one batch of alarms older than the age cutoff and archives them if archiving is on.
     * A full batch queues the next one with the same container, so the cutoff and the running
     * count carry over.
     */
    private void doAutoDelete(EventRequestContainer container, int priority) throws CJException
    {
        if (trace.detail)
            trace.info("Starting AutoDelete...");

        // The 24L forces long arithmetic, because 25 days is already 2,160,000,000 ms, more than
        // an int can hold. With an age of 10, the cutoff is 864,000,000 ms before the action time.
        long autoDeleteIncidentsTime = container.getActionTime() - autoDeleteAge * 24L * 60L * 60L * 1000L;
        int maxDeleteCount = archiveEnabled 
            ? maxDelEventWithArchivingCount : maxDelEventCount;

        List	listEvents =
            CoreEventRecordManager.selectAutoDeleteEvents(maxDeleteCount, autoDeleteIncidentsTime);

        int nTotal = listEvents.size();
        // The count is added before deletion and covers every record selected.
        container.setEventCount(container.getEventCount() + nTotal);

        if (trace.verbose)
            trace.info("Alarm records to autodelete: " + nTotal);


        // Delete the selected records in any case.
        CoreEventRecordManager.deleteEventsInList(listEvents);

        // No operator is passed, so archived records carry only the delete time.
        if (archiveEnabled)
            archiveToFile(listEvents, null);			// no operator available

        // Example with 1000 per batch: 2500 expired records take passes of 1000, 1000 and 500, and
        // the last pass logs "Completed deleting 2500 expired alarm(s)".
        if(nTotal >= maxDeleteCount)
            requestAction(EventServiceRequest.TYPE_EVENT_AUTODELETE, container, null, priority);
        else
        {
            // Log completion
            String summary = "Completed deleting " + container.getEventCount() + " expired alarm(s)";
            AuditLog.logComment(null, null, summary, "");
        }
    }

    /**
     * Only slot 0 receives the geographic tree's dbid; the other MAX_LEVELS slots stay 0.
     */
    private static void initGeoRootLevels(CoreDataSession session)
    {
        GEO_ROOT_LEVELS = new long[CoreEventRecord.MAX_LEVELS];
        GEO_ROOT_LEVELS[0] = session.getExpectedNode("/trees/geographic").getDbid();
    }

    /**
     * This gets the event values node for this alarm from its event adapter.
     *
     * @param eventRecord
     * @param session
     * @return the appropriate node, or null if it cannot be decoded
     */
    public static CoreNode getEventValuesNode(CoreEventRecord eventRecord, CoreDataSession session)
    {
        try
        {
            EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
            return adapter.getEventValuesNode(eventRecord);
        }
        catch (CoreEventManagerException e)
        {
            CJProduct.logFault("Cannot decode alarm values:", e);
            return null;
        }
    }


    /**
     * Returns the ancestor dbids from the tree root down to the node, padded with zeros. An
     * equipment dbid of 0, a missing node, or a chain deeper than MAX_LEVELS gets the shared
     * GEO_ROOT_LEVELS array instead.
     */
    private static long[] getLevels(long dbid, CoreDataSession session)
    {
        if (dbid == 0)
            return GEO_ROOT_LEVELS;

        long[] levels;
        long[] tmp;
        int i, j;

        CoreNode node;
        CoreNode parent;

        int MAX_DEPTH = CoreEventRecord.MAX_LEVELS;

        levels = new long[MAX_DEPTH];
        tmp = new long[MAX_DEPTH];

        try
        {
            i = 0;
            node = session.getNode(new Long(dbid).longValue());

            // Example: node 57 under 12 under tree root 3 fills tmp as [57, 12, 3] with i = 3.
            tmp[i++] = dbid;
            while (true)
            {
                if (TreeType.isTreeRoot( node ))
                    break;

                parent = node.getParent();
                // The check runs before each parent is stored, so a deep chain falls back to the
                // root levels instead of being cut short.
                if (i >= MAX_DEPTH) //System is to deep if level >= MAX_DEPTH
                    return GEO_ROOT_LEVELS;

                tmp[i++] = parent.getDbid();
                node = parent;
            } // while


            // i points one past the last filled slot; after stepping back, the reversal gives
            // levels [3, 12, 57, 0, ...] for the example above.
            i--;
            for (j = i; j >= 0; j--)
                levels[i - j] = tmp[j];

            return levels;
        } // try
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("getAncestorsToTree: Node with dbid :"	+ dbid + " not found", e);

            return GEO_ROOT_LEVELS;
        } // catch
    }



/**
 * addEventToServiceQueue
 * This method wraps a {@link CoreEventRecord} in a service request and puts it on the
 * queue of the EventManager service to be logged.
 *
 * @param eventRecord
 * @throws CJException
 */
    public static void addEventToServiceQueue(CoreEventRecord eventRecord) throws CJException
    {
        CJService service = Core.findService("EventManager");

        if (service == null)
            throw new CJException("EventManager service not found");

        try
        {
            //Now wrap the core event record in the serviceRequest and put it on the queue of the EventManager
            EventRequestContainer container = new EventRequestContainer();
            container.setEventRecord(eventRecord);

            // Queued as EVENT_LOG at priority 20, with no callback.
            EventServiceRequest serviceRequest = new EventServiceRequest(EventServiceRequest.TYPE_EVENT_LOG, 20, container, null);

            service.putAsyncServiceRequest(serviceRequest);
        }
        catch (CJServiceException ex)
        {
            String msg = "Error while notifying Event Manager of new alarm: ";
            if (trace.general)
                trace.error(msg, ex);
            // Failing to queue an alarm is treated as fatal for the product, and the exception is
            // still rethrown to the caller.
            Core.fatalError("Can not notify the Event Manager of an incoming alarm. ", ex);
            throw new CJException(ex.getMessage(), ex);
        }
    }


    /**
     * This method will take a string and return a formatted string.
     * The string may contain one or more field codes which will be
     * resolved based what is currently know about the event which was
     * passed in.
     * <br>
     * The field code must be delimited with a single '$' character and in the following form
     * $FIELD_NAME$
     * <br>
     * For example
     * The string "blah $BACNET_DEVICE_ID$ blah" has the field codes needing to be resolved.
     * <br>
     * Text between delimiters that is not a known field code is left as it is.
     * @param rawText the raw string which has the field codes.
     * @param session The dataSession, needed for database lookups.
     * @param eventRecord The record which is cause this lookup.
     * @param eventValues A Node that holds the event values. May be NULL.
     * @param alarmSource A Node that holds the alarm source. May be NULL.
     * @return the formatted string; if rawText is null or empty, returns empty string
     */

    public static String resolveFieldCodes(String rawText, CoreDataSession session,
                                           CoreEventRecord eventRecord, final CoreNode eventValues,
                                           final CoreNode alarmSource)
    {
        if(rawText == null || rawText.length() == 0)
            return "";

        StringBuffer formattedTextBuff = new StringBuffer(256);

        if (trace.verbose)
            trace.info("String to format: " + rawText);

        // Text with no '$' is returned as it is, without being copied.
        int beginIndex = rawText.indexOf("$");

        if(beginIndex == -1)
        {
            // No field codes to process
            return rawText;
        }

        int currentPos = 0;
        while(beginIndex != -1)
        {
            // Copies the plain text that lies between the previous position and this '$'.
            formattedTextBuff.append(rawText.substring(currentPos, beginIndex));

            currentPos = beginIndex;

            int endIndex = rawText.indexOf("$", beginIndex + 1);
            if(endIndex != -1)
            {
                String fieldCodeText = rawText.substring(beginIndex + 1, endIndex);

                EventFieldCode fieldCode = EventFieldCode.parseFieldCode(fieldCodeText);

                if(fieldCode != null)
                {
                    String fieldCodeValue = fieldCode.getValue(
                        session, eventRecord, eventValues, alarmSource);

                    if(fieldCode.isRecursible())
                    {
                        // Now remove any recursive field codes from the value, then resolve the rest
                        fieldCodeValue = fieldCode.removeRecusiveFieldCodes(fieldCodeValue);
                        fieldCodeValue = resolveFieldCodes(fieldCodeValue, session, eventRecord,
                            eventValues, alarmSource);
                    }
                    formattedTextBuff.append(fieldCodeValue);
                    // Resumes after the closing '$', so that '$' cannot start another code.
                    currentPos = endIndex + 1;
                }
                else
                {
                    // The string between the delimiters is not a field
                    // code. Ignore it an move on.
                    formattedTextBuff.append(rawText.charAt(currentPos++));
                }
                beginIndex = rawText.indexOf("$", currentPos);
            } // if(endIndex != -1)
            else // The field code has no ending delimiter
            {
                // An unmatched '$' ends the scan, and the tail step below copies it along with the
                // remaining text.
                beginIndex = -1;
            }
        } // while(beginIndex != -1)

        if(currentPos < rawText.length())
        {
            // Add the rest of the raw text to the formatted text
            formattedTextBuff.append(rawText.substring(currentPos));
        }

        if (trace.verbose)
            trace.info("Formatted text: " + formattedTextBuff);

        return formattedTextBuff.toString();
    }


    /**
     * Builds a sample critical BACnet alarm at the geographic root, stamped with the current time,
     * without storing it.
     */
    public static CoreEventRecord getTestRecord(CoreDataSession session)
    {
        Date timeNow = CJIO.currentDate();
        CoreEventRecord eventRecord = new CoreEventRecord();
        eventRecord.setGenerationTime(timeNow);
        eventRecord.setRecordType(CoreEventRecord.TYPE_BACNET);
        eventRecord.setEventType(1);
        eventRecord.setFromState(0);
        eventRecord.setToState(2);
        eventRecord.setMessageText("Sample field message for the TEST event.");
        eventRecord.setShortText("Sample short text for the TEST event.");
        eventRecord.setLongText("Sample long text for the TEST event.");
        eventRecord.setEquipmentDbid(0L);
        eventRecord.setSourcePath("");
        eventRecord.setCritical(true);
        eventRecord.setReceiptTime(timeNow);
        eventRecord.setReturnExpected(false);
        eventRecord.setAckRequired(true);
        eventRecord.setFieldAckPending(false);
        eventRecord.setTemplate("unknown");
        eventRecord.setCategory("system_info");

        // Shares the GEO_ROOT_LEVELS array, which is null until startup has run.
        eventRecord.setLevels(GEO_ROOT_LEVELS);

        return eventRecord;
    }

    /**
     * Produces a quoted state name followed by "alarm"; for non-system alarms it adds the source,
     * then the generation time on a new indented line if one is set. Because "alarm " is followed
     * by " from", the output contains a double space, as in: "<state>" alarm  from "AHU-1".
     */
    private static String getAuditText(CoreEventRecord record, CoreNode eqNode)
    {
        StringBuffer buff = new StringBuffer( "" );
        buff.append( "\"" );
        buff.append( CoreEventRecord.getBACnetStateString(record.getToState()) );
        buff.append( "\" alarm ");

        if( record.getRecordType() != CoreEventRecord.TYPE_CORE )
        {
            buff.append( " from \"" );
            try
            {
                // The source path is evaluated relative to the equipment node; if the expression
                // fails, the raw path is printed.
                String sourceName = eqNode.evalToNode(record.getSourcePath()).getDisplayName();
                buff.append( sourceName );
            }
            catch (CoreExpressionException e)
            {
                buff.append( record.getSourcePath() );
            }
            buff.append( "\"" );
        } // not a system alarm

        Date generationTime = record.getGenerationTime();
        if (generationTime != null)
        {
            buff.append("\r\n     Generation Time \"");

            buff.append( LanguageManager.getSystemDateFormat().format(generationTime) );
            buff.append("\"");
        }

        return buff.toString();
    }


    /**
     * Writes a bulk-action audit entry at the location node, or at $geo when the location is 0.
     * Categories are listed by display name, comma-separated and quoted, before the word "alarms",
     * for example: Deleted all (700) "Fire, HVAC" alarms.
     */
    private static void auditHelper(EventRequestContainer container, List eventCats, String auditText)
    {
        CoreDataSession tempSession = null;
        try
        {
            tempSession = CoreDataSession.open();

            int locationDbid = (int) container.getLocationDbid();   // 0 for entire system, else for specific location

            CoreNode location;
            if (locationDbid == 0)
            {
                location = tempSession.getExpectedNode("$geo");
            }
            else
            {
                location = tempSession.getNode(new Long(locationDbid).longValue());
            }

            // With no categories, the entry simply ends in " alarms".
            if (!eventCats.isEmpty())                                 // if action is for specific categories, add that
            {
                StringBuffer catsDeleted = new StringBuffer();
                for (Iterator it = eventCats.iterator(); it.hasNext();)
                {
                    final String catRefName = (String) it.next();
                    String catDisplayName;

                    try
                    {
                        // A category is looked up by its reference name under #eventcategories; if
                        // the lookup fails, the reference name itself is used.
                        final CoreNode eventCat = tempSession.getRoot().evalToNode("#eventcategories/" + catRefName);
                        catDisplayName = eventCat.getDisplayName();
                    }
                    catch (CoreExpressionException e)
                    {
                        // if the category can't be looked up by name, use the reference name instead
                        catDisplayName = catRefName;
                    }
                    catsDeleted.append(catDisplayName);
                    if (it.hasNext())
                        catsDeleted.append(", ");
                }
                auditText += " \"" + catsDeleted + "\" alarms";
            }
            else
                auditText += " alarms";

            AuditLog.logComment(container.getOperator(), location, auditText, "");
        }
        catch (CJException e)
        {
            // Any failure, including a missing location node, leaves no audit entry and is only
            // traced.
            if (trace.general)
                trace.error("Cannot create temporary session", e);
            return;
        }
        finally
        {
            if (tempSession != null)
                tempSession.close();
        }
    }


    /**
     * Each call creates a new configuration manager for the given node; nothing is cached.
     */
    public static EventConfigManager getEventConfigManager(CoreNode node)
        throws CJException
    {
        return new EventConfigManager(node);
    }

    // Logs the message as a system info alarm at the location; if that isn't possible, logs it as a fault.
    public static void logInfoAtLocation(int errornum, String longMsg, long locDbid)
    {
        // The short alarm text comes from the error number's registered text.
        String shortMsg = ErrorNumber.numberToText(errornum, true, null);
        if (hasStarted())
        {
            try
            {
                systemError(SYSTEM_INFO, shortMsg, longMsg, locDbid);
                return;
            }
            catch (CoreEventManagerException ex)
            {
                // drop through, log as a fault
            }
        }
        String fullMsg = "The original error was: \n" + shortMsg + "\n" + longMsg;
        String msg = "The ErrorManager was unable to log a system error as an alarm.";
        CJProduct.logFault(fullMsg+"\n"+msg);
    }

    // This method is maintained as a util for the reporting action package.
    public static void logRAInfo(int errornum, String longMsg, long locDbid)
    {
        // Delegates unchanged to logInfoAtLocation.
        logInfoAtLocation( errornum,  longMsg, locDbid);
    }

    /**
     * Reads the setting from the database the first time it is needed.
     * @return true if "unknownsource events" are to be ignored.
     */
    public static boolean getIsIgnoreEventsEnabled()
    {
        if(!initialized)
        {
            try
            {
                ignoreUnknownEvents = CoreDataSession
                .getBooleanAttribute("/trees/config/system/ignore_unknownsource_events",
                                     CoreNode.VALUE,  false);
                if(trace.detail)
                {
                    trace.info("Database value of ignoreUnknownEvents read. " + ignoreUnknownEvents);
                }
            }
            catch (CJException e)
            {
                CJProduct.logFault("Can't get database value of 'ignoreUnknownEvents'.  Defaulting to false.", e);
            }
            initialized = true;
        }
        return ignoreUnknownEvents;
    }
    
    /**
     * Clears the cache flag so that the next getIsIgnoreEventsEnabled call reads the setting
     * again.
     */
    protected static void resetInitialized()
    {
        initialized = false;
    }


}
