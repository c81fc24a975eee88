/*
 * Runs a queued service that copies trend records from field devices into a historian database and
 * answers application queries by merging stored records with records still held in the field.
 * Static entry points look up the running instance by name and post requests to its queue. Reads,
 * calculations, metadata lookups, deletes and immediate stores are posted as synchronous critical
 * requests with a tuned timeout. Buffer-ready notifications, auto-delete, auto-delete reloads and
 * start/stop markers are posted asynchronously, and asyncCallback reports their failures.
 * processRequest handles each request by type on the service thread and, once the queue is empty,
 * schedules a timed event that disconnects the shared service user session. init sets the static
 * session and timeouts and loads the auto-delete schedule, so it has to run before any request is
 * posted.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestAbortedException;
import com.callazo.green.common.service.CJServiceRequestQ;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The instance holds the record manager and the auto-delete settings, while statics hold the
 * service user session and the timeouts that the static entry points also use.
 */
public final class TrendHistorianService extends CJServiceImplBase {

    private final static CJTrace trace = new CJTrace(TrendHistorianService.class);
    /**
     * Created in init; every trend record and metadata read or write below goes through this
     * manager.
     */
    private TrendRecordManager trendRecordManager;
    /**
     * Together with autoDeleteTime and autoDeleteDays, these defaults (disabled, 0, 30 days) stay
     * in force until loadAutoDelete reads the configuration; autoDeleteTime holds epoch
     * milliseconds of the next run.
     */
    private boolean autoDeleteEnabled = false;
    private long autoDeleteTime = 0;
    private int autoDeleteDays = 30;
    /**
     * Static and set in init; used to open every database session and to read source properties,
     * closed in shutdownService and disconnected by disconnectEvent when the queue goes idle.
     */
    private static ServiceUserSession serviceUserSession;
    /**
     * Timeout of synchronous requests that only touch the database (metadata, delete all);
     * fieldTimeout below is used by requests that may contact the field. Both default to 60 * 1000
     * = 60,000 ms.
     */
    private static TuningProperty dbTimeout;
    private static TuningProperty fieldTimeout;
    /**
     * Codes stored through setValueAsAlcStatus in special marker records: enable/disable come from
     * start/stop requests, DATATYPE_CHANGE from a source property change, MANUAL_START/MANUAL_END
     * bracket a manual save.
     */
    public static int HISTORIAN_DISABLE = 0;
    public static int HISTORIAN_ENABLE = 1;
    public static int DATATYPE_CHANGE = 2;
    public static int MANUAL_START = 3;
    public static int MANUAL_END = 4;
    /**
     * 5 * 60 * 1000 = 300,000 ms; hasUnreadCMnetTrends needs the gap since the newest stored
     * sample to exceed both this and the trend log's interval.
     */
    private static final long MIN_ELAPSED_TIME = 5 * 60 * 1000; //5 Minutes
    /**
     * Global switch read by getAppTrendDataHelper; when true and metadata exists, answers come
     * from the database only.
     */
    public static boolean skipFieldData = false;


    /**
     * TrendHistorianService service request types
     */
    private final static int TREND_DATA_REQUEST         = 101;
    private final static int BUFFER_READY_EVENT         = 102;
    private final static int META_DATA_REQUEST          = 103;
    private final static int DELETE_ALL_TRENDLOG_TRENDS = 104;
    private final static int AUTODELETE                 = 105;
    private final static int LOAD_AUTODELETE            = 106;
    private final static int LOG_START_TREND            = 107;
    private final static int LOG_STOP_TREND             = 108;
    /**
     * The manual and automatic log types run the same logTrends call and differ only in the
     * manualSave flag, which adds start/end markers and makes comm errors reach the caller.
     */
    private final static int TYPE_MANUAL_LOG_TRENDS     = 110;
    private final static int TYPE_AUTO_LOG_TRENDS       = 111;
    private final static int TYPE_CALCULATION           = 112;

    /**
     * Disconnects the service user once the queue has been idle for the disconnect interval.
     */
    private static TimedEvent disconnectEvent = new TimedEvent() {

        // Runs only if processRequest scheduled it on an empty queue and no later request
        // unscheduled it first.
        public void run() {
            ConnectionManager.disconnectUser(serviceUserSession);
        }

        public String getName() {
            return "Disconnect TrendHistorianService";
        }
    };

    /**
     * Type of calculation requested from getCalculatedData.
     */
    public static class CalculationType extends Constant {
        public CalculationType(String strVal) {
            super(strVal);
        }
    }

    /**
     * Compared by reference (==) in getCalculatedTrendData, so callers must pass these shared
     * instances; a new CalculationType with the same string matches no branch and leaves a null
     * result.
     */
    public static final CalculationType CALC_COUNT = new CalculationType("count");
    public static final CalculationType CALC_MINIMUM = new CalculationType("minimum");
    public static final CalculationType CALC_MAXIMUM = new CalculationType("maximum");

    /**
     * sum of the value of the samples, not sum of the deltas for cumulative samples
     */
    public static final CalculationType CALC_TOTAL = new CalculationType("total");

    /**
     * Called by the base class to create the service queue.
     */  
    protected void createServiceQ()
    {
        // The cast to RequestQ in queueCMnetTrends depends on this queue type, which adds the
        // duplicate check for pending buffer-ready requests.
        theQueue = new RequestQ();
    }

    /**
     * Start the service and set up the autoDelete timed event.
     *
     * @param propertyKey Key to the property field in the service object in /trees/factory/Services
     * @param prop object representation of the property in the composition.
     * @param errHandler object which handles configuration errors.
     */
    public void init(String propertyKey, Properties prop, CJService.ErrorHandler errHandler){

        // Base class setup runs first; serviceName, used for the user session below, comes from
        // the base class.
        super.init(propertyKey, prop, errHandler);

        if (trace.general) {
            trace.info("Starting up service.");
        }
        setStatus("Starting up service.");
        // Each timeout is a tuning property keyed by this service's propertyKey plus a suffix,
        // with a 60,000 ms default.
        dbTimeout = TuningProperty.createTimeout(propertyKey + ".dbtimeout", 60*1000);
        fieldTimeout = TuningProperty.createTimeout(propertyKey + ".fieldtimeout", 60*1000);

        // The manager and the session must exist before loadAutoDelete, which opens a database
        // session as this user and queries the configuration tree.
        trendRecordManager = new TrendRecordManager();
        serviceUserSession = new ServiceUserSession(serviceName);

        // A failed load is logged rather than thrown, so the service still starts; loadAutoDelete
        // throws before touching the schedule, so no auto-delete event is scheduled in that case.
        try {
            loadAutoDelete();
        } catch (TrendHistorianServiceException e) {
            if( trace.general ) {
                trace.error("Trend Historian error ", e);
            }

            ErrorManager.logError(ErrorNumber.TREND_MANAGER_AUTO_DELETE, e.getMessage());

        }
    }
    
    /**
     * Closes the shared service user session, then returns whatever the base class shutdown
     * returns.
     */
    public int shutdownService() {
        setStatus("Service shutdown.");
        serviceUserSession.close();
        return super.shutdownService();
    }

    /**
     * Wraps a failure in a new CoreDatabaseException whose message carries the cause's text and
     * keeps the cause; callers pair each open with closeSession in a finally block.
     */
    private CoreDataSession openSession() throws CoreDatabaseException {
        try {
            CoreDataSession session = CoreDataSession.open(serviceUserSession);
            if (trace.verbose) {
                trace.info("Session opened.");
            }
            return session;
        } catch (CoreDatabaseException e) {
            if( trace.general )
                trace.error("Database session could not be obtained: ", e);

            throw new CoreDatabaseException("Database session could not be obtained: " + e.getMessage(), e);
        }
    }

    /**
     * Accepts null so callers can call it in finally even when openSession threw before assigning
     * the session.
     */
    private void closeSession(CoreDataSession session) {
        if (session != null) {
            session.close();
            if (trace.verbose) {
                trace.info("Session closed.");
            }
        }
    }

    /**
     * Queue type installed by createServiceQ, adding a lookup over pending requests.
     */
    private static class RequestQ extends CJServiceRequestQ
    {
        /**
         * Scans the pending requests under the lock on contents and returns true if any
         * BUFFER_READY_EVENT has the same device and object ids; the cast holds because
         * requestBufferReadyEventHelper builds those requests with a NotifyBufferReadyContainer.
         */
        public boolean isCMnetQueued(String strDeviceID, String strObjectID)
        {
            synchronized (contents) {
                Iterator it = contents.iterator();
                while (it.hasNext()) {
                    CJServiceRequest req = (CJServiceRequest)it.next();
                    if (req.getType() == BUFFER_READY_EVENT) {
                        NotifyBufferReadyContainer container = (NotifyBufferReadyContainer)req.getArgs();
                        if (container.getDeviceID().equals(strDeviceID) && container.getObjectID().equals(strObjectID)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }  // end of RequestQ class 

    /**
     * Process an existent service request.
     *
     * @param request The request object.
     *
     * @throws CJException if there are any errors encountered while processing the request.
     */
    public int processRequest(CJServiceRequest request) throws CJException {
    
        // The disconnect timer is cancelled before any work so the shared user is not disconnected
        // mid-request; the finally block re-arms it only when nothing else is queued.
        try {
            disconnectEvent.unschedule();

            // Each case unpacks request.getArgs() as the type its poster used, so a request type
            // and its argument type must stay paired with the matching post method below.
            switch (request.getType()) {
                case TREND_DATA_REQUEST:
                    setStatus("Processing Trend Data request.");
                    if (trace.detail) {
                        trace.info("Processing service request: TREND_DATA_REQUEST");
                    }
                    // The result may be null (missing node, disabled node or a session exception
                    // in the helper), and getByRange checks for that.
                    ApplicationRequestContainer container = (ApplicationRequestContainer)request.getArgs();
                    TrendResponseObject responseobj = getAppTrendData(container, false);
                    request.setResults(responseobj);
                    setStatus("Finished processing Trend Data request.");
                    break;
    
                case BUFFER_READY_EVENT:
                    setStatus("Processing incoming BACnet trends.");
                    if (trace.detail) {
                        trace.info("Processing service request: BUFFER_READY_EVENT");
                    }
                    processBufferReadyNotification(request);
                    setStatus("Finished processing BACnet incoming trends.");
                    break;
    
                case META_DATA_REQUEST:
                    setStatus("Processing MetaData request.");
                    if (trace.detail) {
                        trace.info("Processing service request: META_DATA_REQUEST");
                    }
                    // Metadata is looked up without creating it, so the result can be whatever the
                    // manager returns for an unknown path.
                    MetaDataObject metadata = getAppMetaData(request);
                    request.setResults(metadata);
                    setStatus("Finished processing MetaData request.");
                    break;
    
                case DELETE_ALL_TRENDLOG_TRENDS:
                    setStatus("Deleting Trend Log trends.");
                    if (trace.detail) {
                        trace.info("Processing service request: DELETE_ALL_TRENDLOG_TRENDS");
                    }
    
                    processDeleteAllTrendLogTrends(request);
                    setStatus("Finished deleting Trend Log trends.");
                    break;
    
                case AUTODELETE :
                    setStatus("Deleting all expired trends.");
                    if (trace.detail) {
                        trace.info("Processing service request: AUTODELETE");
                    }
                    // The expiration state carries progress between requests, because
                    // processAutoDelete can re-post itself with the same object.
                    processAutoDelete((TrendExpirationState)request.getArgs());
                    setStatus("Finished deleting all expired trends.");
                    break;
    
                case LOAD_AUTODELETE :
                    setStatus("Processing load auto-delete info.");
                    if (trace.detail) {
                        trace.info("Processing service request: LOAD_AUTODELETE");
                    }
                    loadAutoDelete();
                    setStatus("Finished processing load auto-delete info.");
                    break;
    
                case LOG_START_TREND:
                    setStatus("Processing Log_Start_Trend request.");
                    if (trace.detail) {
                        trace.info("Processing service request: LOG_START_TREND");
                    }
                    logSpecialTrend(request, HISTORIAN_ENABLE);
                    setStatus("Finished processing Log_Start_Trend request.");
                    break;
    
                case LOG_STOP_TREND:
                    setStatus("Processing Log_Stop_Trend request.");
                    if (trace.detail) {
                        trace.info("Processing service request: LOG_STOP_TREND");
                    }
                    logSpecialTrend(request, HISTORIAN_DISABLE);
                    setStatus("Finished processing Log_Stop_Trend request.");
                    break;
    
                case TYPE_MANUAL_LOG_TRENDS:
                    setStatus("Logging trends now.");
                    if (trace.detail) {
                        trace.info("Processing service request: TYPE_MANUAL_LOG_TRENDS");
                    }
                    
                    // Uses the session of the node the caller passed, not a service session, and
                    // the current time as notification time, so logTrends fetches only if that
                    // time is after the newest stored sample.
                    TrendAdapter ta = TrendAdapter.getMyAdapter((CoreNode)request.getArgs());
                    logTrends(ta.getNode().getSession(), ta, new Date(), true, false);
    
                    setStatus("Finished logging trends.");
                    break;

                case TYPE_CALCULATION:
                    setStatus("Processing Trend Data request.");
                    if (trace.detail) {
                        trace.info("Processing service request: TREND_DATA_REQUEST");
                    }
                    // The results array has one entry per calculation plus a trailing
                    // field-communication flag; see getCalculatedTrendData.
                    CalculationRequestContainer calcContainer = (CalculationRequestContainer)request.getArgs();
                    Object[] results = getCalculatedTrendData(calcContainer, false);
                    request.setResults(results);
                    setStatus("Finished processing Trend Data request.");
                    break;

                case TYPE_AUTO_LOG_TRENDS:
                    setStatus("Logging trends now.");
                    if (trace.detail) {
                        trace.info("Processing service request: TYPE_AUTO_LOG_TRENDS");
                    }
                    
                    TrendAdapter adapter = TrendAdapter.getMyAdapter((CoreNode)request.getArgs());
                    logTrends(adapter.getNode().getSession(), adapter, new Date(), false, false);
    
                    setStatus("Finished logging trends.");
                    break;
    
                default :
                    String msg = "Invalid request type: " + request.getType();
                    if (trace.general) {
                        trace.error(msg);
                    }
                    // The unknown-type exception is caught just below and wrapped again like every
                    // other failure.
                    throw new CJException(msg);
            }
        }
        catch (Exception ex) {
            // Every exception, checked or not, reaches the caller as a CJException whose message
            // and cause come from the original.
            throw new CJException(ex.getMessage(), ex);
        }
        finally {
            // Runs on success and failure alike; disconnectInterval is divided by 1000 before it
            // is passed to schedule.
            if (getQueueSize() == 0) {
                disconnectEvent.schedule(disconnectInterval / 1000);
            }
        }
        // Returns 0 whenever processing completes without an exception.
        return 0;
    }
    
    /**
     * Opens its own session for the delete and closes it in finally; only CJException is wrapped
     * with the message prefix.
     */
    private void processDeleteAllTrendLogTrends(CJServiceRequest req) throws TrendHistorianServiceException{

        if (trace.general) {
            trace.info("Deleting ALL of Trend Log's trends...");
        }

        CoreDataSession session = null;

        try {
            session = openSession();
            TrendsDeleteRequestContainer container = (TrendsDeleteRequestContainer)req.getArgs();            
            trendRecordManager.deleteAllTrendLogTrends(session, container.getTrendLogSourcePath());            
        }
        catch (CJException ex) {
            String strMsg = "Could not delete ALL of Trend Log's trends: ";
            if (trace.general) {
                trace.error(strMsg, ex);
            }
    
            throw new TrendHistorianServiceException(strMsg, ex);
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Deletes in batches until the manager reports nothing more to delete, yielding to other
     * queued work in between.
     */
    private void processAutoDelete(TrendExpirationState expState) throws TrendHistorianServiceException {

        if (trace.general) {
            trace.info("Deleting all expired trends...");
        }

        // The beginning audit comment is written only when the state's currentTID is -1.
        if (expState.currentTID == -1) {
            AuditLog.logComment(null, null, "Beginning to delete expired trends", "");
        }

        try {
            // Each loop pass is one batch; the manager returns false when the work is done, and
            // only then is the completion comment written.
            while (trendRecordManager.processAutoDelete(expState, false)) {
                // 1 is the running state
                if (getServiceState() != 1) {
                    // A stop request ends the run with no completion comment and no re-post.
                    if (trace.general) {
                        trace.info("Stopping trend autodelete -- service is stopping.");
                    }
                    return;
                }
                else if (getQueueSize() > 0) {
                    // Other work is waiting, so the same state object is re-posted with priority 0
                    // and this request returns; the next request continues from that state.
                    requestAutoDelete(expState, 0);
                    if (trace.general) {
                        trace.info("Rescheduling trend autodelete.");
                    }
                    return;
                }
            }
    
            AuditLog.logComment(null, null, "Completed deleting expired trends", "");
        }
        catch (Exception ex) {
            // Any failure, including one from the re-post, is wrapped with the original as cause.
            throw new TrendHistorianServiceException("Could not delete all expired trends! Exception: ", ex);
        }
    }
    
    /**
     * Opens a session only for the lookup and closes it directly in finally; the false argument
     * asks the manager not to create metadata.
     */
    private MetaDataObject getAppMetaData(CJServiceRequest req) throws TrendHistorianServiceException {

        MetaDataRequestContainer container = (MetaDataRequestContainer)req.getArgs();
        CoreDataSession session = null;

        try {
            session = openSession();
            return trendRecordManager.getMetaData(session, container.getSourcePath(), false);

        } catch (CJException ex) {
            String strErr = "MetaData object could not be found or created for trend log object " +
                            container.getSourcePath() + ": ";
            if (trace.general) {
                trace.error(strErr, ex);
            }
            throw new TrendHistorianServiceException(strErr + ex.getMessage(), ex);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
    
    /**
     * Resolves the notifying device object, skips out-of-service devices, then either logs that
     * trend log's records or fans out CMnet requests, depending on node type.
     */
    private void processBufferReadyNotification(CJServiceRequest req) throws TrendHistorianServiceException {
        CoreDataSession session = null;

        try {
            session = openSession();
            NotifyBufferReadyContainer container = (NotifyBufferReadyContainer)req.getArgs();

            // The connection travels with the request so field reads can reuse the channel the
            // notification arrived on.
            Connection conn = container.getConnection();

            CoreNode trendObject;
            try {
                // Lookup by device and object id; a miss is logged as an error but does not fail
                // the request.
                trendObject = DeviceAndObjectCache.findObjectNode(session, container.getDeviceID(), container.getObjectID());
            }
            catch (CoreNotFoundException ex) {
                if (trace.general) {
                    trace.error("Could not find Trend Log corenode - trends not logged. ", ex);
                }

                // if(event is supposed to be ignored/suspended)
                if ( CoreEventManager.getIsIgnoreEventsEnabled() ) {
                    // While event ignoring is enabled, the unknown source is traced only and no
                    // error is logged.
                    return;
                }

                String msg;
                // The container's details text, when present, replaces the plain device and object
                // id message.
                if (container.getDetails() != null) {
                    msg = container.getDetails();
                }
                else {
                    msg = " Device ID=" + container.getDeviceID() + " Object ID=" + container.getObjectID();
                }

                ErrorManager.logError(ErrorNumber.TREND_UNKNOWN_SOURCE, msg);

                // Returning here still runs the finally block that closes the session.
                return; // Don't propagate this exception.
            }

            CoreHWDevice device = (CoreHWDevice)trendObject.findMyDevice();
            // The cast assumes findMyDevice returns a CoreHWDevice for any node found in the
            // cache.
            if (device.isOutOfService()) {
                if(trace.general) {
                    trace.info("Ignoring trend notification from the disabled device " + device);
                }
                return;
            }

            switch (trendObject.getNodeType()) {
                // These types are trend logs handled directly: a log with enabled and historical
                // trending gets its new records fetched right away.
                case 230:
                case 252:
                case 342:
                case 343:
                case 344:
                case 345:
                    TrendAdapter ta = TrendAdapter.getMyAdapter(trendObject);
                    if (hasTrends(ta)) {
                        // The adapter holds the connection only for the logTrends call and is
                        // cleared to null right after it.
                        ta.setConnection(conn);
                        logTrends(session, ta, container.getCurrentNotificationTime(), false, false);
                        ta.setConnection(null);
                    }
                    break;
                    
                // These types are program nodes; their sibling trend logs are checked and each
                // gets its own queued buffer-ready request.
                case 304:
                case 312:
                    queueCMnetTrends(session, trendObject, container.getDeviceID(), conn);
                    break;
                
                // This node type is reported as an error naming the device and details, and the
                // request fails.
                case 309:
                    StringBuffer strbuf1 = new StringBuffer();
                    strbuf1.append("Trend from device does not exist in database. Can not process trends.");
                    strbuf1.append("  Device ID: ");
                    strbuf1.append(container.getDeviceID());
                    strbuf1.append("  Event Information: ");
                    strbuf1.append(container.getDetails());

                    if (trace.general) {
                        trace.error(strbuf1.toString());
                    }

                    throw new TrendHistorianServiceException(strbuf1.toString());

                // Any other node type fails the request with the numeric type, its NodeType name,
                // the ids and the node path.
                default:
                    StringBuffer strbuf = new StringBuffer();
                    strbuf.append("Buffer Ready Notification ignored due to invalid node type: ");
                    strbuf.append(trendObject.getNodeType());
                    strbuf.append(" (");
                    strbuf.append(NodeType.toString(trendObject.getNodeType()));
                    strbuf.append(")");
                    strbuf.append("  Device ID: ");
                    strbuf.append(container.getDeviceID());
                    strbuf.append("  Object ID: ");
                    strbuf.append(container.getObjectID());
                    strbuf.append("  Path: ");
                    strbuf.append(trendObject);

                    if (trace.general) {
                        trace.error(strbuf.toString());
                    }

                    throw new TrendHistorianServiceException(strbuf.toString());
            }

        } catch (TrendHistorianServiceException ex) {
            // Caught ahead of the general CJException branch so the service's own exception passes
            // through without a second prefix.
            throw ex;

        } catch (CJException ex) {
            String strErr = "Could not log incoming trends: ";
            if (trace.general) {
                trace.error(strErr, ex);
            }

            throw new TrendHistorianServiceException(strErr + ex.getMessage(), ex);
        }
        finally {
            // Closes the session on every exit, including the early returns above.
            closeSession(session);
        }
    }
    
    /*
     * This static function provides a way to log trends for all trend log objects
     * underneath a particular equipment object node.
     */
    public static void logTrendsForEquipment(CoreNode eqNode) throws TrendHistorianServiceException{
        // Gathers every trend log tied to the equipment node, by equipment dbid or by a source
        // path under the node, and stores new field records for each historical one.
        try {
            //first get all metadata objects for the specified equipment node
            List eqMetadata = TrendRecordManager.getAllMetaData(eqNode.getDbid());

            //get all metadata objects referencing the equipment node by src path.
            List eqSrcPathMetadata = TrendRecordManager.getAllMetaData(eqNode.getPath()+"/");

            // union the two lists together, adding only new and unadded metadata.
            for (Iterator srcPathIt = eqSrcPathMetadata.iterator(); srcPathIt.hasNext();) {
                // Entries whose equipment dbid equals the node's are skipped because the dbid
                // query already returned them; the others are appended, so the combined list has
                // no repeats from this overlap.
                MetaDataObject srcPathMetaData = (MetaDataObject) srcPathIt.next();
                    if(srcPathMetaData.getEquipmentDbid() != eqNode.getDbid()){
                        eqMetadata.add(srcPathMetaData);
                    }
            }

            //We now have a complete list of all Metadata, go through it and log trends for each metadata object
            for (Iterator metadataIt = eqMetadata.iterator(); metadataIt.hasNext();) {
                // For each metadata entry the trend log is resolved in the equipment node's
                // session; an entry whose trend log no longer exists is skipped.
                MetaDataObject metaDataObject = (MetaDataObject) metadataIt.next();
                CoreNode trendLog;
                try{
                    trendLog = metaDataObject.getTrendLogObject(eqNode.getSession());
                }catch(CoreExpressionException e){
                    //Trend log doesn't exist, skip this
                    continue;
                }
                TrendAdapter ta = TrendAdapter.getMyAdapter(trendLog);
                // Only historical trend logs are stored; storeTrendsNow posts a synchronous
                // automatic-log request for each one, one after another.
                if (ta.isHistorical()){
                    storeTrendsNow(trendLog, false);
                }
            }
        } catch (CJException ex) {
            throw new TrendHistorianServiceException(ex.getMessage(), ex); 
        }
    }
    
    /**
     * Fetches new field records into the database when there is no notification time, or when the
     * notification time is later than the newest stored sample.
     */
    private void logTrends(CoreDataSession session, TrendAdapter ta, Date dateCurrentNotificationTime, boolean manualSave, boolean useFakeFieldData) throws TrendHistorianServiceException {

        try {
            if (trace.general) {
                trace.info("Logging incoming trend records from: " + ta.getFullPath());
            }
            
            // This two-argument lookup is used for logging, while query paths pass false
            // explicitly to avoid creating metadata.
            MetaDataObject metadata = trendRecordManager.getMetaData(session, ta.getFullPath());

            if (dateCurrentNotificationTime == null) {
                logLatestFieldTrends(ta, metadata, null, manualSave, useFakeFieldData);
            }
            else if (dateCurrentNotificationTime.compareTo(metadata.getNewestSampleTime()) > 0) {
                logLatestFieldTrends(ta, metadata, null, manualSave, useFakeFieldData);
            }
        }
        catch (TrendHistorianServiceException ex) {
            // Adds the trend log path to an existing service exception and rethrows the same
            // object, so its original message is kept.
            ex.addInfo("Could not log trends for trend log: " + ta.getFullPath());
            throw ex;
        }
        catch (Exception ex) {
            String strErr = "Could not log trends for trend log: " + ta.getFullPath();
            if (trace.general) {
                trace.error(strErr, ex);
            }

            // Other exceptions are wrapped; the path and the cause's message are concatenated
            // without a separator.
            throw new TrendHistorianServiceException(strErr + ex.getMessage(), ex);
        }
    }
    
    /**
     * For each eligible trend log under the program's equipment, posts a buffer-ready request when
     * records are overdue and none is already pending for that object.
     */
    private void queueCMnetTrends(CoreDataSession session, CoreNode nodeProgram, String strDeviceID, Connection conn) {

        if (trace.general) {
            trace.info("Queueing CMnet trends for program node: " + nodeProgram.getReferenceName());
        }

        try {
            // The list holds the program's siblings of the three node types returned by
            // getCMnetTrendLogList.
            List list = getCMnetTrendLogList(nodeProgram);
            if (trace.general) {
                trace.info("Found number of cmnet trend log objects: " + list.size());
            }
    
            for (Iterator it = list.iterator(); it.hasNext();) {
                CoreObjectNode nodeTrendLog = (CoreObjectNode)it.next();
                String objId = nodeTrendLog.getObjectId();

                TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);
                if (!hasTrends(ta)) {
                    continue;
                }

                // Elapsed-time check against the site's local clock; an error inside it is logged
                // and counts as nothing unread.
                if (hasUnreadCMnetTrends(session, ta)) {
                    if (trace.general) {
                        trace.info("Inserting cmnet trend log request on queue: " + nodeTrendLog.getReferenceName());
                    }
                    // Prevents piling up duplicate requests for one trend log when notifications
                    // arrive faster than they are processed.
                    if (((RequestQ)theQueue).isCMnetQueued(strDeviceID, objId)) {
                        if (trace.general) {
                            trace.info("Found on queue - not reinserting!");
                        }
                        continue;
                    }
                    NotifyBufferReadyContainer container = new NotifyBufferReadyContainer(strDeviceID, objId, null, null);
                    // Posting goes through the same helper as outside callers, so nothing is
                    // posted while the service is not running.
                    requestBufferReadyEventHelper(container, conn);
                }
            }
        }
        catch (CJException ex) {
            // Errors are traced only; a CJException from one trend log ends the loop for the
            // remaining ones.
            if (trace.general) {
                trace.error("Exception: ", ex);
            }
        }
    }
    
    /**
     * Reads the trend logs stored as children of the program node's parent, filtered by the three
     * node types in the array.
     */
    private List getCMnetTrendLogList(CoreNode nodeProgram) {
        CoreNode nodeEquipment = nodeProgram.getParent();
        if (trace.verbose) {
            trace.info("Checking CMnet equipment node: " + nodeEquipment.getReferenceName());
        }

        short[] nodeTypes = { 342, 343, 344 };
        return nodeEquipment.getChildrenByType(nodeTypes);
    }
    
    /**
     * A trend log qualifies only when its trending is enabled and also historical; the disabled
     * reason is traced at verbose level.
     */
    private boolean hasTrends(TrendAdapter ta) {
        if (!ta.isEnabled()) {
            if (trace.verbose) {
                trace.info("Module trending not enabled for: " + ta.getFullPath());
            }
            return false;
        }
        else if (!ta.isHistorical()) {
            if (trace.verbose) {
                trace.info("Historical trending not enabled for: " + ta.getFullPath());
            }
            return false;
        }

        return true;
    }
    
    /**
     * Set only through ztestSetupFakeData and returned unfiltered, possibly null, when a caller
     * asks for fake field data.
     */
    private List fakeFieldData = null;
    /**
     * Returns field records in the given range, an empty list when the adapter cannot read the
     * field, or the test list when useFakeFieldData is set.
     */
    private List getLatestFieldTrends(TrendAdapter ta, Date startDate, Date endDate, boolean dataSamplesOnly, boolean useFakeFieldData) throws CJException {

        if (trace.general) {
            trace.info("Getting trend records from field service...");
        }

        // the ztest methods set this flag to supply fake field data
        if (useFakeFieldData) {
            // The fake list is returned before the download check and without the dataSamplesOnly
            // filter.
            return fakeFieldData;
        }

        if (!ta.canGetFieldTrends()) {
            if (trace.general) {
                trace.error("Device marked for download. Cannot get field trends for: " + ta.getFullPath());
            }

            // The shared empty list cannot be modified, which the callers do not attempt since
            // they only add records when size is above zero.
            return Collections.EMPTY_LIST;
        }

        // Null start or end dates are passed through to the adapter as they are.
        List fieldTrends = ta.getByRange(startDate, endDate);

        if (dataSamplesOnly) {
            // keep only data sample value types (1..7)
            for (Iterator it = fieldTrends.iterator(); it.hasNext();) {
                // Removing through the iterator edits the list the adapter returned in place, so
                // that list must support removal.
                CoreTrendRecord trendRecord = (CoreTrendRecord)it.next(); 
                // Records with value types outside 1 to 7 are dropped, leaving only data samples.
                if (!(trendRecord.getValueType() >= 1 &&
                    trendRecord.getValueType() <= 7)) {
                    it.remove();
                }
            }
        }
        
        return fieldTrends;
    }
    
    /**
     * Brings the stored metadata in line with the trend log node, then fetches field records newer
     * than the newest stored sample and adds them, with optional manual-save markers around them.
     */
    private void logLatestFieldTrends(TrendAdapter ta, MetaDataObject metadata, Date endDate, boolean manualSave, boolean useFakeFieldData) throws TrendHistorianServiceException {

        if (trace.general) {
            trace.info("Getting trend records from field service...");
        }
        CoreNode trendLog = ta.getNode();
        
        // check to see if the source property has changed. If so, add a marker
       if (trendLog.getNodeType() == 252) {         
            // Only node type 252 is checked for a source property change; the adapter's current
            // property is read as the service user and compared with the stored one.
            String trendLogSrcProperty = ta.getSourceProperty(serviceUserSession); 
            String dbSrcProperty = metadata.getSourceProperty();
            if (!trendLogSrcProperty.equals(dbSrcProperty)) {
                // if db metadata has a different property than the trend log now, change it.
                metadata.setSourceProperty(trendLogSrcProperty);
                
                // add trend record marker to indicate the change.
                try{
                    // The change marker carries DATATYPE_CHANGE and the site's current local time;
                    // if it cannot be stored, an info entry is logged and logging of the records
                    // still continues.
                    CoreTrendRecord markerRecord = createSpecialTrendRecord(DATATYPE_CHANGE, ta.getNode());
                    trendRecordManager.addSpecialRecord(metadata, markerRecord);
                    if( trace.detail ) {
                        trace.info("Marker trend record for source property change logged successfully");
                    }
                } catch(CJException ex){
                    if (trace.general) {
                        trace.error("Could not insert souce property change marker trend: ", ex);
                    }
                    ErrorManager.logInfo(0, "Cannot add marker trend record for trend source " +
                    ta.getNode() + ". Source property has changed from " + dbSrcProperty + " to " + trendLogSrcProperty);
                }
            }
        }
        
        // keep the stored trend log path in sync with the node
        String trendLogSrcPath = trendLog.getPath();
        // The comparison ignores case, so a path differing only in letter case is not rewritten.
        if(!trendLogSrcPath.equalsIgnoreCase(metadata.getTrendLogSourcePath())) {
            metadata.setTrendLogSourcePath(trendLogSrcPath);
        }


       
        try {
            // start the query at newest sample time + 1 millisecond so we don't get a record which is already in the db.
            Date startDate = new Date(metadata.getNewestSampleTime().getTime() + 1);
            if (trace.detail) {
                trace.info("Requesting trends from field: " + startDate + " - " + endDate);
            }

            // With endDate null the range is open at the end; the call can throw CommException,
            // which is handled separately below.
            List list = getLatestFieldTrends(ta, startDate, endDate, false, useFakeFieldData);

            // Example: newest sample 12:00:00.000 gives a start of 12:00:00.001, so a record
            // stamped exactly 12:00:00.000 is not fetched again.
            if (list.size() != 0) {
                if (trace.general) {
                    trace.info("Inserting number of trends into db: " + list.size());
                }

                // The start marker reuses the timestamp of the first fetched record and is stored
                // before the records.
                if (manualSave) {
                    Date startrecordDate = ((CoreTrendRecord)list.get(0)).getTimestamp();
                    logManualTrendMarker(metadata, true, startrecordDate);
                }

                // Records are added in the order the field returned them; the end marker below
                // takes the last record's timestamp.
                trendRecordManager.addRecords(metadata, list);

                if (trace.detail) {
                    trace.info("Last Sample Time after recording in db: " + metadata.getNewestSampleTime());
                }

                if (manualSave) {
                    Date endrecordDate = ((CoreTrendRecord)list.get(list.size() - 1)).getTimestamp();
                    logManualTrendMarker(metadata, false, endrecordDate);
                }
                
                if (trace.general) {
                    trace.info("Trends logged successfully!");
                }
            }
            else {
                if (trace.general) {
                    trace.info("No new trends to insert into db for " + ta.getNode());
                }
            }
        } catch( CommException ce ) {
            // For automatic logging a comm failure is traced and dropped; only a manual save
            // reports it to the caller.
            if( trace.on ) {
                trace.error("Comm error for " + ta.getNode(), ce);
            }
            // comm errors are only reported for manual saves
            if( manualSave )
                throw new TrendHistorianServiceException("Could not log field trends: " + ce.getMessage(), ce);
        } catch (CJException ex) {
            if (trace.general) {
                trace.error("Could not log field trends: ", ex);
            }

            // Any other CJException fails the call whether or not it is a manual save.
            throw new TrendHistorianServiceException("Could not log field trends: " + ex.getMessage(), ex);

        }
    }
    
    /*
     * Helper method to get the property which is recorded by a particular trend log.
     * Uses serviceUserSession as the user to perform the action.
     */
    public static String getTrendLogSourceProperty(CoreNode nodeTrendLog) throws TrendHistorianServiceException {
        // Reads the recorded property through the trend log's adapter as the shared service user,
        // so init must have created that session first.
        try {
            TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);
            return ta.getSourceProperty(serviceUserSession);
        } catch (CJException e) {
            throw new TrendHistorianServiceException("Error getting TrendLogSourceProperty for node: "+nodeTrendLog, e);
        }
    }
  
    private TrendResponseObject getAppTrendData(ApplicationRequestContainer container, boolean useFakeFieldData) throws TrendHistorianServiceException {

        // The actual work is delegated to getAppTrendDataHelper. If fewer records than requested
        // were returned, further subqueries are made to fill in the missing records.
        TrendResponseObject tro = getAppTrendDataHelper(container, useFakeFieldData);

        // If there is no result list or it is empty, we'll just return the TRO as is.
        if (tro != null && tro.getResultList() != null) {
            // numRecordsRequested of 0 means no limit; then 0 > size is false and no follow-up
            // queries are made.
            List results = tro.getResultList();
            int numRecordsRequested = container.getLimitNumOfRecords();
            if (!results.isEmpty() && numRecordsRequested > results.size()) {
                // So we have data in our result list and the number of records requested
                // is greater than the number of results returned.  Now we can check to see
                // if there were any additional records that could have been returned.
                CoreNode trendLogNode = container.getTrendLogNode();
                boolean limitFromStart = container.getLimitFromStart();
                boolean dataSamplesOnly = container.isDataSamplesOnly();
                Date requestedStartDate = container.getStartDate();
                Date requestedEndDate = container.getEndDate();
                int subNumRecordsRequested;

                // Keep doing this until there are no more additional records found.
                boolean foundRecords = true;
                // Each pass queries one side only, either after the last record or before the
                // first, and stops once the limit is reached or a pass adds nothing.
                while (foundRecords && numRecordsRequested > results.size()) {

                    // Request 10% more than the missing amount to reduce the number of iterations,
                    // and at least 20 records.
                    subNumRecordsRequested = Math.max((int)(1.1 * (numRecordsRequested - results.size())), 20);

                    // Keep track of what our start and end timestamps are as we may need to shift forwards
                    // or backwards in time to search for data.
                    Date firstRecordTimestamp = ((CoreTrendRecord)results.get(0)).getTimestamp();
                    Date lastRecordTimestamp = ((CoreTrendRecord)results.get(results.size()-1)).getTimestamp();

                    // We'll keep track of how many records we currently have so we can check to see
                    // if we've been able to get any additional records with the last query.
                    int startResultsSize = results.size();
                    // The end side is tried only when counting from the start and an end date was
                    // given; otherwise the start side is tried if a start date exists. Example:
                    // 100 requested, 60 returned gives max((int)(1.1 * 40), 20) = 44; 95 returned
                    // gives max(5, 20) = 20.
                    if (limitFromStart && requestedEndDate != null && lastRecordTimestamp.getTime() < requestedEndDate.getTime()) {
                        // We need to get more records from the end of the results
                        addMoreRecordsAtEnd(results, trendLogNode, requestedEndDate, limitFromStart, numRecordsRequested, dataSamplesOnly, useFakeFieldData, lastRecordTimestamp, subNumRecordsRequested);
                    } else if (requestedStartDate != null && firstRecordTimestamp.getTime() > requestedStartDate.getTime()) {
                        // We need to get more records from the start of the results
                        addMoreRecordsAtStart(results, trendLogNode, requestedStartDate, limitFromStart, numRecordsRequested, dataSamplesOnly, useFakeFieldData, firstRecordTimestamp, subNumRecordsRequested);
                    }

                    // If we have the same number of results as before, we can stop here.
                    foundRecords = (startResultsSize != results.size());
                }
            }
        }

        return tro;
    }

    /**
     * Queries the span ending 1000 ms before the current first record and prepends sub-results
     * until the limit is reached.
     */
    private void addMoreRecordsAtStart(List results, CoreNode trendLogNode, Date requestedStartDate, boolean limitFromStart, int numRecordsRequested, boolean dataSamplesOnly, boolean useFakeFieldData, Date subEndTimestamp, int subNumRecordsRequested) throws TrendHistorianServiceException {
        // Example: first record 10:00:05.000 gives a sub-query end of 10:00:04.000, so nothing in
        // that last second is requested.
        Timestamp subEndDate = new Timestamp(subEndTimestamp.getTime() - 1000);  // Moving back one second
        Timestamp subStartDate = (requestedStartDate != null) ? new Timestamp(requestedStartDate.getTime()) : null;

        // The sequence number is -1 for these sub-queries.
        ApplicationRequestContainer subContainer = new ApplicationRequestContainer(trendLogNode, subStartDate, subEndDate, subNumRecordsRequested, limitFromStart, dataSamplesOnly, -1);
        TrendResponseObject subTRO = getAppTrendDataHelper(subContainer, useFakeFieldData);

        if (subTRO != null && subTRO.getResultList() != null) {
            List subResults = subTRO.getResultList();
            // Walking from the end and inserting at index 0 keeps the sub-results in order and
            // takes those nearest the existing first record first.
            ListIterator it = subResults.listIterator(subResults.size());
            while (results.size() < numRecordsRequested && it.hasPrevious()) {
                CoreTrendRecord record = (CoreTrendRecord)it.previous();
                results.add(0, record);
            }
        }
    }

    /**
     * Queries from the current last record's timestamp to the requested end and appends records
     * that are strictly newer.
     */
    private void addMoreRecordsAtEnd(List results, CoreNode trendLogNode, Date requestedEndDate, boolean limitFromStart, int numRecordsRequested, boolean dataSamplesOnly, boolean useFakeFieldData, Date subStartTimestamp, int subNumRecordsRequested) throws TrendHistorianServiceException {
        // The start is not shifted, so the last record can come back again, and the timestamp
        // check below drops it.
        Timestamp subStartDate = new Timestamp(subStartTimestamp.getTime());
        Timestamp subEndDate = (requestedEndDate != null) ? new Timestamp(requestedEndDate.getTime()) : null;

        ApplicationRequestContainer subContainer = new ApplicationRequestContainer(trendLogNode, subStartDate, subEndDate, subNumRecordsRequested, limitFromStart, dataSamplesOnly, -1);
        TrendResponseObject subTRO = getAppTrendDataHelper(subContainer, useFakeFieldData);

        if (subTRO != null && subTRO.getResultList() != null) {
            List subResults = subTRO.getResultList();
            Iterator it = subResults.iterator();
            while (results.size() < numRecordsRequested && it.hasNext()) {
                CoreTrendRecord record = (CoreTrendRecord)it.next();
                // The comparison uses the last record of the growing list, so each appended record
                // raises the bar for the next one.
                CoreTrendRecord currentLastRecord = (CoreTrendRecord)results.get(results.size()-1);

                // Timestamps between the two queries could be the same, so only
                // records strictly newer than the current last record are added.
                if (record.getTimestamp().getTime() > currentLastRecord.getTimestamp().getTime()) {
                    results.add(record);
                }
            }
        }
    }

    /**
     * Builds one response from stored records and field records not yet stored, or from field
     * records alone when the trend log has no metadata.
     */
    private TrendResponseObject getAppTrendDataHelper(ApplicationRequestContainer container, boolean useFakeFieldData) throws TrendHistorianServiceException {

        if (trace.general) {
            trace.info("Getting trend data for application...");
        }

        try {
            // make sure valid start and end date are passed in if number of records equals to 0.
            if((container.getLimitNumOfRecords() == 0) && 
               ((container.getStartDate() == null)||(container.getEndDate() == null))){
                   // This is caught by the general handler at the end and reaches the caller as a
                   // TrendHistorianServiceException.
                   throw new IllegalArgumentException("Start time and end time should be specified when number of records is 0.");
            }

            CoreNode nodeTrendLog = container.getTrendLogNode();
            
            // A null node is logged as an error and yields a null response rather than an
            // exception.
            if (nodeTrendLog == null) {
                if (trace.general) {
                    trace.error("Could not get Trend Data: Trend Log node is null!");
                }

                ErrorManager.logError(ErrorNumber.TREND_MANAGER_TREND_LOG, "Could not get Trend Data: Trend Log node is null!");

                return null;
            }
            
            TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);

            // For nodes in category 524288, a disabled adapter yields null instead of data.
            if (nodeTrendLog.isInCategory(524288) && !ta.isEnabled()) {
                return null;
            }
            
            // Metadata is not created here; a null result sends the request to the field-only path
            // below.
            MetaDataObject metadata = trendRecordManager.getMetaData(nodeTrendLog.getSession(), ta.getFullPath(), false /*no create*/);
            if (metadata != null) {

                // Stays an empty list when the field is skipped or fails, which leads to the
                // database-only branch.
                List data = new ArrayList();

                boolean fieldCommFailed = false;
                if (!skipFieldData) {
                    // The field is queried only if the requested end is open or later than the
                    // newest stored sample.
                    if (container.getEndDate() == null || container.getEndDate().getTime() > metadata.getNewestSampleTime().getTime()) {
                        try {
                            Date startDate = container.getStartDate();
                            // Example: newest stored 10:00 and requested start 09:00 gives a field
                            // start of 10:00:00.001; requested start 10:30 gives 10:29:59.999.
                            if (startDate != null && startDate.getTime() >= metadata.getNewestSampleTime().getTime()) {
                                startDate = new Date(startDate.getTime() - 1);
                            }
                            else {
                                startDate = new Date(metadata.getNewestSampleTime().getTime() + 1);
                            }

                            data = getLatestFieldTrends(ta, startDate, container.getEndDate(), container.isDataSamplesOnly(), useFakeFieldData);
                        }
                        catch (TrendHistorianServiceException ex) {
                            if (trace.general) {
                                trace.error("Could not get latest trends from the field.", ex);
                            }
                            // A field failure does not fail the request; the response is flagged
                            // after the database read.
                            fieldCommFailed = true;
                        }
                        catch (CJException ex) {
                            if (trace.general) {
                                trace.error("Getting latest from the field failed.", ex);
                            }

                            fieldCommFailed = true;
                        }
                    }
                    else if (trace.general) {
                        trace.info("NOT checking for new field trends: EndTime is not after NewestSampleTime");
                        trace.info("NewestSampleTime: " + metadata.getNewestSampleTime() + ", EndTime: " + container.getEndDate());
                    }
                }

                TrendResponseObject trendresponseobj;
                // With field records the merge depends on direction: counting from the start puts
                // stored records first, counting from the end may use field records alone.
                if (data.size() > 0) {
                    CoreTrendRecord firstRecord = (CoreTrendRecord)data.get(0);

                    if (container.getLimitFromStart()) {

                        if (trace.detail) {
                            trace.info("Retreiving trends from database...");
                        }

                        // Stored records come from the full requested range with the requested
                        // limit; field records then fill whatever room is left.
                        trendresponseobj = trendRecordManager.getRecords(metadata,
                                                                               container.getStartDate(),
                                                                               container.getEndDate(),
                                                                               container.getLimitNumOfRecords(),
                                                                               container.getLimitFromStart(),
                                                                               container.isDataSamplesOnly(),
                                                                               container.getSequenceNumber());
                        List results = trendresponseobj.getResultList();
                        int size;
                        // A limit of 0 appends all field records; otherwise only the room left
                        // under the limit. Example: limit 50, 45 stored and 10 field records gives
                        // room for 5, and the last bookend is set because 5 < 10.
                        if(container.getLimitNumOfRecords() == 0){
                            size = data.size();
                        }else{
                            size = Math.min(data.size(), container.getLimitNumOfRecords() - results.size());
                        }
                        // With no room left, or nothing stored, the stored result stands or the
                        // branch below takes the field records alone.
                        if (results.size() > 0 && size > 0) {
                            CoreTrendRecord lastDbRecord = (CoreTrendRecord)results.get(results.size() - 1);
                            // If the field starts after the last stored record, it is appended
                            // directly; otherwise overlapping field records are skipped first.
                            if (firstRecord.getTimestamp().getTime() > lastDbRecord.getTimestamp().getTime()) {
                                // add all data
                                if (size < data.size()) {
                                    trendresponseobj.setLastBookend();
                                }
                                results.addAll(data.subList(0, size));
                            }
                            else {
                                // add subset of data since some records are older than those on db
                                int i;
                                // Finds the first field record strictly newer than the last stored
                                // one. Example: last stored 10:00 and field 09:59, 10:00, 10:01,
                                // 10:02 with room 2 gives i = 2, size = min(4, 4) = 4, appending
                                // 10:01 and 10:02.
                                for (i=0; i < data.size(); i++) {
                                    CoreTrendRecord nextRecord = (CoreTrendRecord)data.get(i);
                                    if (nextRecord.getTimestamp().getTime() > lastDbRecord.getTimestamp().getTime()) {
                                        break;
                                    }
                                }
                                size = Math.min(data.size(), size + i);
                                if (size < data.size()) {
                                    trendresponseobj.setLastBookend();
                                }

                                results.addAll(data.subList(i, size));
                            }
                        }
                        else if (size > 0) {  // no data on db
                            if (size < data.size()) {
                                trendresponseobj.setLastBookend();
                            }
                            results.addAll(data.subList(0, size));
                        }
                    }
                    else if (data.size() >= container.getLimitNumOfRecords() && container.getLimitNumOfRecords() !=0 ) {   // do not use DB
                        data = data.subList(data.size() - container.getLimitNumOfRecords(), data.size());

                        trendresponseobj = new TrendResponseObject();
                        trendresponseobj.setResultList(data);
                        trendresponseobj.setFirstBookend();
                    }
                    else {  // use db as well
                        if (trace.detail) {
                            trace.info("Retreiving trends from database...");
                        }

                        // The database supplies the rest, ending 1 ms before the first field
                        // record. Example: limit 20 and 8 field records ask for 12; limit 0 passes
                        // 0, the no-limit value.
                        int numRecordsFromDb =  container.getLimitNumOfRecords()==0?0 : container.getLimitNumOfRecords() - data.size();
                        // will load numRecordsFromDb by using getRecords
                        trendresponseobj = trendRecordManager.getRecords(metadata,
                                                           container.getStartDate(),
                                                           new Timestamp(firstRecord.getTimestamp().getTime() - 1),
                                                           numRecordsFromDb,
                                                           container.getLimitFromStart(),
                                                           container.isDataSamplesOnly(),
                                                           container.getSequenceNumber());
                        List results = trendresponseobj.getResultList();
                        results.addAll(data);

                        // Field records come last here, so the last bookend set by the database
                        // query is cleared.
                        trendresponseobj.resetLastBookend();
                    }
                }
                else {
                    if (trace.detail) {
                        trace.info("Retreiving trends from database...");
                    }

                    // No field records: the answer is the plain database query.
                    trendresponseobj = trendRecordManager.getRecords(metadata,
                                                           container.getStartDate(),
                                                           container.getEndDate(),
                                                           container.getLimitNumOfRecords(),
                                                           container.getLimitFromStart(),
                                                           container.isDataSamplesOnly(),
                                                           container.getSequenceNumber());
                }

                // The flag is set only on failure, so a successful field read leaves the
                // response's default.
                if (fieldCommFailed) {
                    trendresponseobj.setFieldCommunicationFailed(fieldCommFailed);
                }

                return trendresponseobj;
            }

            // Only trend logs without stored metadata reach this point.
            if (trace.detail) {
                trace.info("No Historical data exists displaying only field data.");
            }

            // no data in the db. data only from the field
            if (trace.detail) {
                trace.info("Checking for new field trends...");
            }
            TrendResponseObject trendresponseobj = new TrendResponseObject();

            try {
                Date startDate = container.getStartDate();

                // A given start is moved 1 ms earlier; a null start is passed as null.
                if (startDate != null) {
                    startDate = new Date(startDate.getTime() - 1);
                }

                List list = getLatestFieldTrends(ta, startDate, container.getEndDate(), container.isDataSamplesOnly(), useFakeFieldData);

                if (trace.general) {
                    trace.info("Number of trends returned to UI: " + list.size());
                }

                // A limit of 0 or a list within the limit is returned whole.
                if (list.size() <= container.getLimitNumOfRecords() || container.getLimitNumOfRecords() == 0) {
                    trendresponseobj.setResultList(list);
                }
                else {
                    int size = Math.min(list.size(), container.getLimitNumOfRecords());
                    
                    // Counting from the start keeps the first limit records; counting from the end
                    // keeps the last limit records and sets the first bookend.
                    if (container.getLimitFromStart()) {
                        if (size < list.size()) {
                            trendresponseobj.setLastBookend();
                        }
                        trendresponseobj.setResultList(list.subList(0, size));
                    }
                    else {
                        if (size < list.size()) {
                            trendresponseobj.setFirstBookend();
                        }
                        trendresponseobj.setResultList(list.subList( list.size() - container.getLimitNumOfRecords(), list.size()));
                    }
                }
            } catch (TrendHistorianServiceException ex) {
                if (trace.on) {
                    trace.error("Could not get latest trends from the field.", ex);
                }

                // Field failures give an empty, flagged response instead of an exception.
                trendresponseobj.setResultList(new ArrayList());
                trendresponseobj.setFieldCommunicationFailed(true);
            } catch (CJException ex) {
                    if (trace.on) {
                        trace.error("Getting latest from the field failed.", ex);
                    }

                trendresponseobj.setResultList(new ArrayList());
                trendresponseobj.setFieldCommunicationFailed(true);
            }

            return trendresponseobj;
        }
        catch (CoreDataSession.ZombieException ex) {
            if (trace.on) {
                trace.error("Could not get trend data: ", ex);
            }
            
            return null;
        }
        catch (Exception ex) {
            if (trace.on) {
                trace.error("Could not get trend data :", ex);
            }
            // Every other exception is wrapped, keeping its message.
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }


    /**
     * Computes the requested statistics over the field records not yet stored and over stored
     * records separately, then merges both into one array.
     */
    private Object[] getCalculatedTrendData(CalculationRequestContainer container, boolean useFakeFieldData) throws TrendHistorianServiceException
    {
        if (trace.general) {
            trace.info("Getting calculated trend data for application...");
        }

        try {
            TrendAdapter ta = TrendAdapter.getMyAdapter(container.trendLogNode);

            // Same category 524288 check as the data query: a disabled adapter yields null.
            if (container.trendLogNode.isInCategory(524288) && !ta.isEnabled()) {
                return null;
            }

            CalculationType[] calcs = container.calcs;
            Date minDate = null;
            Date maxDate = null;
            // Null metadata means nothing stored, so only field records count.
            MetaDataObject metadata = trendRecordManager.getMetaData(container.trendLogNode.getSession(), ta.getFullPath(), false /*no create*/);

            int fldCount = 0; 
            // Starting at the infinities makes the first real value the min and max; these values
            // also mark "no data" in the merge below.
            float fldMin = Float.POSITIVE_INFINITY;
            float fldMax = Float.NEGATIVE_INFINITY;
            double fldTot = 0;

            Object[] fieldResults = null;
            boolean fieldCommFailed = false;
            
            // Query the field unless the stored trends already cover the requested end date.
            if (container.endDate == null || metadata == null || container.endDate.getTime() > metadata.getNewestSampleTime().getTime()) {
                // The field is read if the end is open, nothing is stored, or the end is after the
                // newest stored sample.
                try {
                    Date startDate = container.startDate;

                    // With metadata, the field start moves past the newest stored sample unless
                    // the requested start is later, in which case the requested start is moved 1
                    // ms earlier; with no metadata and no start it stays null.
                    if (metadata != null && (startDate == null || metadata.getNewestSampleTime().getTime() >= startDate.getTime())) {
                        startDate = new Date(metadata.getNewestSampleTime().getTime() + 1);
                    }
                    else if (startDate != null) {
                        startDate = new Date(startDate.getTime() - 1);
                    }

                    List fieldData = getLatestFieldTrends(ta, startDate, container.endDate, false, useFakeFieldData);
                    if (!fieldData.isEmpty()) {
                        for (Iterator it = fieldData.iterator(); it.hasNext();) {
                            CoreTrendRecord record = (CoreTrendRecord)it.next();
                            // The loop stops at the first record at or after the end date, so
                            // field records are counted only before the end.
                            if (container.endDate != null && record.getTimestamp().getTime() >= container.endDate.getTime()) {
                                // We stop here because there is no need to go further.
                                break;
                            }
                            // only real values are included
                            if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL) {
                                // Only real-valued records are counted; other value types are
                                // skipped.
                                float value = record.getValueAsReal();
                                fldCount++;
                                fldMin = Math.min(fldMin, value);
                                fldMax = Math.max(fldMax, value);
                                fldTot += value;
                                // Equality after the min/max update means this record set or tied
                                // the extreme, so on ties the later record's timestamp is kept.
                                // Example: 5 at t1, 3 at t2, 3 at t3 gives minimum 3 at t3.
                                if (value == fldMin) {
                                    minDate = record.getTimestamp();
                                }
                                if (value == fldMax) {
                                    maxDate = record.getTimestamp();
                                }
                            }
                        }

                        // Fill in fieldResults array
                        fieldResults = new Object[calcs.length];

                        for (int i=0; i < calcs.length; i++) {
                            CalculationType type = calcs[i];
                            // Built only when the field returned records; with none of them real,
                            // the count is 0 and min/max keep infinity with a null date.
                            if (type == CALC_COUNT) {
                                fieldResults[i] = new Integer(fldCount);
                            }
                            else if (type == CALC_MINIMUM) {
                                fieldResults[i] = new TrendDB.TrendSample(fldMin, minDate);
                            }
                            else if (type == CALC_MAXIMUM) {
                                fieldResults[i] = new TrendDB.TrendSample(fldMax, maxDate);
                            }
                            else if (type == CALC_TOTAL) {
                                fieldResults[i] = new Double(fldTot);
                            }
                        }
                    }
                }
                catch (TrendHistorianServiceException ex) {
                    if (trace.general) {
                        trace.error("Could not get latest trends from the field.", ex);
                    }

                    fieldCommFailed = true;
                }
                catch (CJException ex) {
                    if (trace.general) {
                        trace.error("Getting latest from the field failed.", ex);
                    }
    
                    fieldCommFailed = true;
                }
            }

            Object[] dbResults = null;

            if (metadata != null) {
                // Stored results are computed over the requested range; the merge reads them by
                // the same index as calcs.
                dbResults = trendRecordManager.getCalculatedData(metadata, container.startDate, container.endDate, calcs);
            }

            // fieldResults and/or dbResults could and should be null if either of them has no results. Fine, as long as we check for that.
            Object[] combindedResults = new Object[calcs.length + 1];

            // The result has one slot per calculation plus one for the flag; a type other than the
            // four constants leaves its slot null.
            for (int i=0; i < calcs.length; i++) {
                CalculationType type = calcs[i];
                if (type == CALC_COUNT) {
                    // Counts add, treating a missing side as 0. Example: 12 field and 40 stored
                    // give 50.
                    int field = (fieldResults == null)?0:((Number)fieldResults[i]).intValue();
                    int db = (dbResults == null)?0:((Number)dbResults[i]).intValue();
                    combindedResults[i] = new Integer(field + db);
                }
                if (type == CALC_MINIMUM) {
                    double field = (fieldResults == null)?Float.POSITIVE_INFINITY:((TrendDB.TrendSample)fieldResults[i]).value;
                    double db = (dbResults == null)?Float.POSITIVE_INFINITY:((TrendDB.TrendSample)dbResults[i]).value;
                    // Both sides absent or empty give a +infinity sample with no timestamp; on an
                    // equal value the stored sample wins because only a strictly smaller field
                    // value is chosen.
                    if (field == Float.POSITIVE_INFINITY && db == Float.POSITIVE_INFINITY) {
                        combindedResults[i] = new TrendDB.TrendSample(Float.POSITIVE_INFINITY, null);
                    }
                    else if (field < db) {
                        combindedResults[i] = fieldResults[i];
                    }
                    else {
                        combindedResults[i] = dbResults[i];
                    }
                }
                if (type == CALC_MAXIMUM) {
                    double field = (fieldResults == null)?Float.NEGATIVE_INFINITY:((TrendDB.TrendSample)fieldResults[i]).value;
                    double db = (dbResults == null)?Float.NEGATIVE_INFINITY:((TrendDB.TrendSample)dbResults[i]).value;
                    // Mirror of the minimum case: strictly larger field values win, ties go to the
                    // stored sample.
                    if (field == Float.NEGATIVE_INFINITY && db == Float.NEGATIVE_INFINITY) {
                        combindedResults[i] = new TrendDB.TrendSample(Float.NEGATIVE_INFINITY, null);
                    }
                    else if (field > db) {
                        combindedResults[i] = fieldResults[i];
                    }
                    else {
                        combindedResults[i] = dbResults[i];
                    }
                }
                if (type == CALC_TOTAL) {
                    // Totals add as doubles; per the CALC_TOTAL note they are sums of sample
                    // values.
                    double field = (fieldResults == null)?0:((Number)fieldResults[i]).doubleValue();
                    double db = (dbResults == null)?0:((Number)dbResults[i]).doubleValue();
                    combindedResults[i] = new Double(field + db);
                }
                
            }

            // The last slot holds the comm failure flag as a Boolean. Example: calcs {COUNT,
            // TOTAL} gives [Integer, Double, Boolean].
            combindedResults[calcs.length] = fieldCommFailed;

            return combindedResults;
        }
        catch (CoreDataSession.ZombieException ex) {
            if (trace.on) {
                trace.error("Could not get trend data: ", ex);
            }

            // As in the data query, the session exception yields null instead of an exception.
            return null;
        }
        catch (Exception ex) {
            if (trace.on) {
                trace.error("Could not get trend data :", ex);
            }
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }


    /**
     * Static method that returns TrendHistorianService object if service is up and running.
     *
     * @return Service object
     * @throws TrendHistorianServiceException if TrendHistorianService is not running
     */
    public static TrendHistorianService getTrendHistorianService() throws TrendHistorianServiceException {

        // Looked up by the fixed name "TrendHistorianService"; a missing service is an exception
        // here, while isRunning below reports it as false.
        TrendHistorianService theService = (TrendHistorianService)Core.findService("TrendHistorianService");

        if (theService == null) {
            if (trace.general) {
                trace.error("TrendHistorianService is not running.");
            }

            throw new TrendHistorianServiceException("TrendHistorianService is not running.");
        }

        return theService;
    }

    /**
     * Static method that returns if instance of TrendHistorianService is running.
     *
     * @return Returns true if instance of TrendHistorianService is running else false.
     */
    public static boolean isRunning() {

        // Same lookup as getTrendHistorianService but without tracing or throwing.
        TrendHistorianService service = (TrendHistorianService)Core.findService("TrendHistorianService");

        return (service != null);
    }

    /**
     * Runs getAppMetaData on the service thread and waits up to dbTimeout; the lookup there does
     * not create metadata.
     */
    public static MetaDataObject getMetaData(String path) throws TrendHistorianServiceException {

        try {
            TrendHistorianService theService = getTrendHistorianService();

            MetaDataRequestContainer container = new MetaDataRequestContainer(path);
            CJServiceRequest request = new TrendServiceRequest(META_DATA_REQUEST, CJServiceRequest.PRIORITY_CRITICAL, container, null);

            // The caller blocks until the service finishes the request or the timeout ends.
            theService.doSyncServiceRequest(request, dbTimeout);
            return (MetaDataObject)request.getResults();
        }
        catch (CJException ex) {
            if (trace.general) {
                trace.error("Could not get MetaData object: ", ex);
            }
            
            throw new TrendHistorianServiceException("Could not get MetaData object: " + ex.getMessage(), ex);
        }
    }


    /**
     * Async notification that the object buffer is full
     * Used to notify the service when the buffer is full.
     *
     * @throws TrendHistorianServiceException if there are any errors encountered while adding the notification to the service queue.
     */
    public static void requestBufferReadyEvent(NotifyBufferReadyContainer container, Connection conn) throws TrendHistorianServiceException {
    
        // Public entry for buffer-ready notifications; it only enqueues, and failures of the later
        // processing are reported through asyncCallback.
        try {
            TrendHistorianService theService = getTrendHistorianService();
        
            theService.requestBufferReadyEventHelper(container, conn);

        } catch (CJException ex) {
            if (trace.general) {
                trace.error("Could not notify with buffer ready event: ", ex);
            }
            
            throw new TrendHistorianServiceException("Could not notify with buffer ready event: " + ex.getMessage(), ex);
        }
    }

    private void requestBufferReadyEventHelper(NotifyBufferReadyContainer container, Connection conn) throws TrendHistorianServiceException {

        try {
            // 1 is the running state
            if (getServiceState() != 1) {
                // While the service is not running the notification is dropped silently, with no
                // error.
                return;
            }

            // The connection is stored in the container so processBufferReadyNotification can hand
            // it to the adapter.
            container.setConnection(conn);
            // Normal priority puts these behind the critical synchronous requests posted by the
            // query methods.
            CJServiceRequest request = new TrendServiceRequest(BUFFER_READY_EVENT, CJServiceRequest.PRIORITY_NORMAL, container, new asyncCallback());
            putAsyncServiceRequest(request);
        } catch (CJException ex) {
            if (trace.general) {
                trace.error("Could not notify with buffer ready event: ", ex);
            }

            throw new TrendHistorianServiceException("Could not notify with buffer ready event: " + ex.getMessage(), ex);
        }
    }

    /**
     * Get trend records from database and field. Needs authorization to read trends. 
     * 
     * @param trendLogNode The CoreNode for the trend log
     * @param startDate can not be greater than end date
     * @param endDate cannot be smaller than start date
     * @param limit the maximum number of records to return, 0 means no limit
     * @param directionFromStart specifies if limit is counted from start date.
     * @param limitDataToRange removes samples at or beyond the start or end time
     * @param dataSamplesOnly
     * @param nSeqNum
     * @throws TrendHistorianServiceException
     * @return a TrendResponseObject holding the trend data requested
     */
    public static TrendResponseObject getByRange(CoreNode trendLogNode, Timestamp startDate, Timestamp endDate, int limit, boolean directionFromStart, boolean limitDataToRange, boolean dataSamplesOnly, int nSeqNum)
             throws TrendHistorianServiceException
    {
        // Waits up to fieldTimeout because the service may contact the field device while
        // answering.
        try {
            if (trace.detail) {
                trace.info("TrendLogNode = " + trendLogNode + ", StartDate = " + startDate + ", EndDate = " + endDate + ", limit = " + limit + ", directionFromStart = " + directionFromStart + ", dataSamplesOnly = " + dataSamplesOnly + ", nSeqNum = " + nSeqNum);
            }
            
            TrendHistorianService theService = getTrendHistorianService();

            ApplicationRequestContainer container = new ApplicationRequestContainer(trendLogNode, startDate, endDate, limit, directionFromStart, dataSamplesOnly, nSeqNum);
            CJServiceRequest request = new TrendServiceRequest(TREND_DATA_REQUEST, CJServiceRequest.PRIORITY_CRITICAL, container, null);

            theService.doSyncServiceRequest(request, fieldTimeout);
            
            TrendResponseObject respObj = (TrendResponseObject)request.getResults();
            // Trimming runs on the caller's thread after the service returns, and only for a
            // non-null response.
            if (respObj != null && limitDataToRange) {
                excludeSampleAtStartOrEndTime(respObj, startDate, endDate, directionFromStart); 
            }
            return respObj;
        }
        catch (Exception ex) {
            if (trace.general) {
                trace.error("Could not get trends by range: ", ex);
            }
            
            // Any exception, including a timeout, is wrapped with its message only.
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Get calculated trend data. Needs authorization to read trends. 
     * 
     * @param trendLogNode  The CoreNode for the trend log
     * @param startDate     the start date of retrieving records 
     * @param endDate       the end date of retrieving records
     * @param calcs         a list of calculations
     * @throws TrendHistorianServiceException
     * @return an Object[] holding results
     */
    public static Object[] getCalculatedData(CoreNode trendLogNode, Date startDate, Date endDate, CalculationType[] calcs) throws TrendHistorianServiceException
    {
        // Returns the array described in getCalculatedTrendData, or null for a disabled node or a
        // session exception; waits up to fieldTimeout.
        try {
            TrendHistorianService theService = getTrendHistorianService();
            CalculationRequestContainer container = new CalculationRequestContainer(trendLogNode, startDate, endDate, calcs);
            CJServiceRequest request = new TrendServiceRequest(TYPE_CALCULATION, CJServiceRequest.PRIORITY_CRITICAL, container, null);
            theService.doSyncServiceRequest(request, fieldTimeout);
            return (Object[])request.getResults();
        }
        catch (Exception ex) {
            if (trace.general) {
                trace.error("Could not get trends by range: ", ex);
            }
            
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * This method will tell the TrendHistorianService to add record(s) to the trend log in the DB
     * based on an immediate call to the field.
     * If there are no new records in the field, we will do nothing.
     * 
     * @param trendLogNode  The CoreNode for the trend log
     * @param manualSave    whether manual save markers are logged around the new records
     * @throws TrendHistorianServiceException
     */
    public static void storeTrendsNow(CoreNode trendLogNode, boolean manualSave) throws TrendHistorianServiceException
    {
        // Blocks until the field records are stored; the manualSave flag picks the request type
        // and so whether markers are added and comm errors are reported.
        try {
            if (trace.detail) {
                trace.info("TrendLogNode = " + trendLogNode);
            }
            
            TrendHistorianService theService = getTrendHistorianService();
            int requestType = (manualSave) ? TYPE_MANUAL_LOG_TRENDS : TYPE_AUTO_LOG_TRENDS;
            CJServiceRequest request = new TrendServiceRequest(requestType, CJServiceRequest.PRIORITY_CRITICAL, trendLogNode, null);

            theService.doSyncServiceRequest(request, fieldTimeout);
        }
        catch (Exception ex) {
            if (trace.general) {
                trace.error("Could not get trends: ", ex);
            }
            
            throw new TrendHistorianServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * Trims the response's list in place and returns the same object.
     */
    private static TrendResponseObject excludeSampleAtStartOrEndTime(TrendResponseObject respObj,
                                                                      Timestamp startTime, Timestamp endTime,
                                                                      boolean directionFromStart) {
        List trendData = respObj.getResultList();

        // Remove the records at or beyond the requested end time (or at or before the
        // requested start time) from the list.

        if (directionFromStart) {
            // Counting from the start, records at or after the end time are removed from the tail.
            // Example: end 12:00 with last records 11:59, 12:00, 12:01 removes 12:01 and 12:00 and
            // stops at 11:59.
            if (endTime != null) {
                ListIterator lit = trendData.listIterator(trendData.size());
                while (lit.hasPrevious()) {
                    CoreTrendRecord trendRecord = (CoreTrendRecord)lit.previous();
                    if (trendRecord.getTimestamp().getTime() < endTime.getTime()) {
                        break;
                    }
                    lit.remove();
                }
            }
        }
        else {
            // Counting from the end, records at or before the start time are removed from the head
            // until a later record is found.
            if (startTime != null) {
                Iterator it = trendData.iterator();
                while (it.hasNext()) {
                    CoreTrendRecord trendRecord = (CoreTrendRecord)it.next();
                    if (trendRecord.getTimestamp().getTime() > startTime.getTime()) {
                        break;
                    }
                    it.remove();
                }
            }
        }

        return respObj;
    }

    public static void deleteAllTrendLogTrends(CoreNode nodeTrendLog)throws TrendHistorianServiceException {

        // A null node fails at once without a service lookup.
        if (nodeTrendLog == null) {
            throw new TrendHistorianServiceException("Trend Log corenode is null.");
        }

        deleteAllTrendLogTrends(nodeTrendLog.getPath());
    }

    /**
     * Deletes by the trend log's full path on the service thread and waits up to dbTimeout.
     */
    public static void deleteAllTrendLogTrends(String strTrendLogFullPath) throws TrendHistorianServiceException {

        try {
            TrendHistorianService theService = getTrendHistorianService();
            TrendsDeleteRequestContainer container = new TrendsDeleteRequestContainer(2, strTrendLogFullPath);
            CJServiceRequest request = new TrendServiceRequest(DELETE_ALL_TRENDLOG_TRENDS, CJServiceRequest.PRIORITY_CRITICAL, container, null);
            theService.doSyncServiceRequest(request, dbTimeout);
        }
        catch (CJException ex) {
            if (trace.general) {
                trace.error("Could not delete all trend log records: ", ex);
            }
            
            throw new TrendHistorianServiceException("Could not delete all trend log records: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reports true when the site-local time since the newest stored sample is longer than both the
     * trend log's interval and five minutes.
     */
    private boolean hasUnreadCMnetTrends(CoreDataSession session, TrendAdapter ta) {
        CoreNode nodeTrendLog = ta.getNode();
        
        try {
            // The cast requires these nodes' adapter to be a CMnetTrend; its interval is compared
            // with millisecond differences below.
            long lLogInterval = ((CMnetTrend)ta).getInterval();
            if (trace.verbose) {
                trace.info("CMnet log interval: " + lLogInterval);
            }

            MetaDataObject metadata = trendRecordManager.getMetaData(session, ta.getFullPath());

            Date dateNewestSampleTime = metadata.getNewestSampleTime();
            if (trace.verbose) {
                trace.info("Newest sample time: " + dateNewestSampleTime);
            }

            Date dateCurrentModuleTime = getCurrentLocalTime(nodeTrendLog);
            if (trace.verbose) {
                trace.info("Current module time: " + dateCurrentModuleTime);
            }

            long lExpiredMsecs = dateCurrentModuleTime.getTime() - dateNewestSampleTime.getTime();
            if (trace.verbose) {
                trace.info("Expired msecs: " + lExpiredMsecs);
            }

            // Example: interval 600,000 ms, newest sample 10:00, site time 10:08 gives 480,000 ms,
            // above 300,000 but not above 600,000, so false.
            return (lExpiredMsecs > lLogInterval && lExpiredMsecs > MIN_ELAPSED_TIME);
        }
        catch (CJException ex) {
            String strErr = "Could not determine if unread trends for trend log object " +
                            ta.getFullPath() + ": ";
            if (trace.general) {
                trace.error(strErr, ex);
            }
            
            ErrorManager.logError(ErrorNumber.TREND_MANAGER_CMNET, strErr + ex.getMessage());
            
            // Errors are logged and count as nothing unread, so no request is posted for that
            // trend log.
            return false;
        }
    }

    /**
     * Returns the current time at the site's time zone, read from the "timezone" child of the
     * trend log's site node.
     */
    private Date getCurrentLocalTime(CoreNode nodeTrendLog) throws TrendHistorianServiceException {

        try {
            CoreNode tzNode = nodeTrendLog.findMySite().getChild("timezone");
            String strTimeZone = tzNode.getValueString();

            if (strTimeZone == null) {
                throw new TrendHistorianServiceException("Could not get site time zone");
            }

            // java.util.TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an
            // unknown value is not reported as an error.
            CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(TimeZone.getTimeZone(strTimeZone));

            return timestamp.getDate();
        }
        catch (CJException ex) {
            String strErr = "Could not get current module time: ";
            if (trace.general) {
                trace.error(strErr, ex);
            }

            throw new TrendHistorianServiceException(strErr + ex.getMessage(), ex);
        }
    }

    /**
     * Reads enable, time and days from the configuration tree, then replaces any scheduled
     * auto-delete run with one at the new time.
     */
    private void loadAutoDelete() throws TrendHistorianServiceException {

        if (trace.general) {
            trace.info("Loading AutoDelete info from database...");
        }

        CoreDataSession session = null;

        try {
            session = openSession();

            CoreNode root = session.getRoot();
            CoreNode nodeTrendDeletion = root.evalToNode("/trees/config/system/historicalTrending");

            // A failure on any field throws before the schedule changes; fields read before the
            // failure keep their new values.
            autoDeleteEnabled = getAutoDeleteEnabled(nodeTrendDeletion, "autoDeleteEnable");
            autoDeleteTime = getAutoDeleteTime(nodeTrendDeletion, "deletionTime");
            autoDeleteDays = getAutoDeleteDays(nodeTrendDeletion, "deletionDays");

            if (trace.general) {
                trace.info("AutoDelete time: " + new Date(autoDeleteTime));
            }

            if (trace.general) {
                trace.info("AutoDelete days: " + autoDeleteDays);
            }

            if (trace.general) {
                trace.info("AutoDelete enabled: " + autoDeleteEnabled);
            }
        }
        catch (CJException ex) {

            String msg = "Trend auto-deletion has been disabled. Error in reading system settings: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
        finally {
            
            closeSession(session);
        }

        // Unscheduling first means a reload never leaves two pending runs; if disabled, nothing is
        // scheduled.
        autoDeleteRunnable.unschedule();

        if (autoDeleteEnabled) {
            autoDeleteRunnable.schedule(new Date(autoDeleteTime));
        }
    }


    /**
     * Timed event for daily auto-delete; it posts a request instead of deleting on the timer
     * thread.
     */
    private TimedEvent autoDeleteRunnable = new TimedEvent() {

        public void run() {
            if (autoDeleteEnabled) {
                try {
                    // The state is built from the current time and the configured days; priority 0
                    // matches the re-posts from processAutoDelete.
                    requestAutoDelete(new TrendExpirationState(CJIO.currentTimeMillis(), autoDeleteDays), 0);
                } catch (TrendHistorianServiceException e) {
                    if (trace.general) {
                        trace.error("Could not launch AutoDelete, rescheduling in 24 hours: ", e);
                    }
                }

                // Rescheduled one day ahead even if posting failed; if auto-delete is disabled
                // when the event fires, nothing is posted or rescheduled until a reload.
                rescheduleInDays(1); // run again in 24 hours
            
            }
        }

        public String getName() {
            return "Trend Auto-Delete";
        }
    };

    /**
     * Converts the configured time of day into the next epoch time at which it occurs.
     */
    private long getAutoDeleteTime(CoreNode nodeParent, String strField) throws TrendHistorianServiceException {
   
        try {
            CJTimeContent timeContent = ((CoreTimeNode)nodeParent.getChild(strField)).getValue();
            Date time = timeContent.getTimeRelativeToNow();
            // If time < current time, then assume that the date should be the next day.
            if (time.getTime() < CJIO.currentTimeMillis()) {
                // Example: a configured 02:00 read at 14:00 falls in the past and moves 24 * 60 *
                // 60 * 1000 = 86,400,000 ms ahead to 02:00 the next day.
                time.setTime(time.getTime() + 24 * 60 * 60 * 1000);
            }
            return time.getTime();
        } catch (CJException ex) {
            String msg = "Could not get trend auto-delete time: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    private int getAutoDeleteDays(CoreNode nodeParent, String strField) throws TrendHistorianServiceException {

        try {
            // The child is read as an integer node; a missing or wrongly typed child fails through
            // CJException.
            return nodeParent.getChild(strField).asInteger().getValue();
        }
        catch (CJException ex) {
            String msg = "Could not get trend auto-delete days: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    private boolean getAutoDeleteEnabled(CoreNode nodeParent, String strField) throws TrendHistorianServiceException {
        try {
            // The child is read as a boolean node, with the same wrapping of failures as the other
            // readers.
            return nodeParent.getChild(strField).asBoolean().getValue();

        } catch (CJException ex) {
            String msg = "Could not get node auto-delete enable: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Posts LOAD_AUTODELETE so the configuration is re-read on the service thread rather than the
     * caller's.
     */
    public static void reloadAutoDelete()throws TrendHistorianServiceException  {

        if (trace.general) {
            trace.info("Posting Load_AutoDelete request...");
        }

        try {
            TrendHistorianService theService = getTrendHistorianService();        
            CJServiceRequest request = new CJServiceRequest(LOAD_AUTODELETE, CJServiceRequest.PRIORITY_NORMAL, null, new asyncCallback());
            theService.putAsyncServiceRequest(request);
        }
        catch (CJException ex) {
            String msg = "Could not reload trend auto-delete: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Posts through the instance found by name, not this object, with the given priority and the
     * state object passed along unchanged.
     */
    private void requestAutoDelete(TrendExpirationState args, int priority) throws TrendHistorianServiceException {

        try {
            TrendHistorianService theService = getTrendHistorianService();        
            CJServiceRequest request = new CJServiceRequest(AUTODELETE, priority, args, new asyncCallback());
            theService.putAsyncServiceRequest(request);
        } catch (CJException ex) {
            String msg = "Could not put autodelete request on queue: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Runs an auto-delete now with the instance's current days and priority 30, separate from the
     * daily timer.
     */
    public static void requestAutoDeleteNow()throws TrendHistorianServiceException {
        
        TrendHistorianService theService = getTrendHistorianService();        
        theService.requestAutoDelete(new TrendExpirationState(CJIO.currentTimeMillis(), theService.autoDeleteDays), 30);
    }

    /**
     * Posts the node's path, not the node, so the service resolves it in its own session when it
     * runs.
     */
    public static void postStartTrendRequest(CoreNode nodeTrendLog) throws TrendHistorianServiceException {

        try {
            TrendHistorianService theService = getTrendHistorianService();        
            CJServiceRequest request = new CJServiceRequest(LOG_START_TREND, CJServiceRequest.PRIORITY_NORMAL, nodeTrendLog.getPath(), new asyncCallback());
            theService.putAsyncServiceRequest(request);
        } catch (CJException ex) {
            String msg = "Could not post start trend request: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Same as the start request but adds a HISTORIAN_DISABLE marker when processed.
     */
    public static void postStopTrendRequest(CoreNode nodeTrendLog) throws TrendHistorianServiceException {

        try {
            TrendHistorianService theService = getTrendHistorianService();        
            CJServiceRequest request = new CJServiceRequest(LOG_STOP_TREND, CJServiceRequest.PRIORITY_NORMAL, nodeTrendLog.getPath(), new asyncCallback());
            theService.putAsyncServiceRequest(request);
        } catch (CJException ex) {
            String msg = "Could not post stop trend request: ";
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    /**
     * Stores a MANUAL_START or MANUAL_END marker at the given time, usually the first or last
     * fetched record's timestamp.
     */
    private void logManualTrendMarker(MetaDataObject metadata, boolean start, Date timeForMarker) throws TrendHistorianServiceException {

        try {
            CoreTrendRecord record = new CoreTrendRecord();
            record.setTimestamp(timeForMarker);
            record.setValueAsAlcStatus(start ? MANUAL_START : MANUAL_END);

            if (trace.detail) {
                trace.info("Inserting special type " + (start?"MANUAL_SAVE_START" : "MANUAL_SAVE_END") + " trend into db...");
            }

            trendRecordManager.addSpecialRecord(metadata, record);

            if (trace.detail) {
                trace.info("Trend logged successfully!");
            }
        }
        catch (CJException ex) {
            if (trace.on) {
                trace.error("Could not log manual trend: ", ex);
            }

            throw new TrendHistorianServiceException("Could not log manual trend marker: " + ex.getMessage(), ex);
        }
    }

    /**
     * Resolves the trend log path, drains pending field records, then stores an enable or disable
     * marker stamped with the site's local time.
     */
    private void logSpecialTrend(CJServiceRequest req, int nSpecialType) throws TrendHistorianServiceException {

        CoreDataSession session = null;

        try {
            // The session is opened directly as the service user, without the openSession wrapper.
            session = CoreDataSession.open(serviceUserSession);

            // get trend adapter
            String nodePath = (String)req.getArgs();
            CoreNode nodeTrendLog = session.getRoot().evalToNode(nodePath);

            TrendAdapter ta = TrendAdapter.getMyAdapter(nodeTrendLog);

            // Unlike the query paths, metadata is created here if missing so the marker has
            // somewhere to go.
            MetaDataObject metadata = trendRecordManager.getMetaData(session, ta.getFullPath(), true /*create if missing*/);

            // Before we insert this new record, lets check for old buffer data and get it
            try {
                // Field records are drained first so they come before the marker; with manualSave
                // true they get their own start/end markers, and a failure is traced without
                // stopping the marker.
                logLatestFieldTrends(ta, metadata, null, true, false);
            }
            catch (TrendHistorianServiceException ex) {
                if (trace.general) {
                    trace.error("logLatestFieldTrends failed before logging start/stop: ", ex);
                }
            }

            // Add new trend record with special event type
            CoreTrendRecord record = createSpecialTrendRecord(nSpecialType, nodeTrendLog);

            if (trace.detail) {
                trace.info("Inserting special type " + ((nSpecialType==HISTORIAN_ENABLE)? "HISTORIAN_ENABLE" : ((nSpecialType==HISTORIAN_DISABLE) ? "HISTORIAN_DISABLE" : "SOURCE_CHG")) + " trend into db...");
            }

            trendRecordManager.addSpecialRecord(metadata, record);

            if (trace.general) {
                trace.info("Trend logged successfully!");
            }
        }
        catch (CJException ex) {
            String msg = "Could not setup to log special trend record: " + ex.getMessage();
            if (trace.general) {
                trace.error(msg, ex);
            }

            throw new TrendHistorianServiceException(msg, ex);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Builds a marker record whose value is the special type and whose timestamp is the site's
     * current local time, which can throw if the time zone cannot be read.
     */
    private CoreTrendRecord createSpecialTrendRecord(int nSpecialType, CoreNode nodeTrendLog) throws TrendHistorianServiceException {

        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(getCurrentLocalTime(nodeTrendLog));
        record.setValueAsAlcStatus(nSpecialType);
        return record;
    }


    /*-------------------------------------------------------------------------------------
     * The following methods are solely for the ztest (test area).
     *-------------------------------------------------------------------------------------
     */
    TrendResponseObject ztestGetTrendData(ApplicationRequestContainer arc) throws TrendHistorianServiceException {

        // Runs the full query path with fake field data in place of device reads.
        return getAppTrendData(arc, true);
    }

    /**
     * Logs with fake field data through the node's own session.
     */
    void ztestLogTrends(TrendAdapter ta, Date currNotTime, boolean manualSave) throws TrendHistorianServiceException {

        logTrends(ta.getNode().getSession(), ta, currNotTime, manualSave, true);
    }

    /**
     * The list is kept by reference and returned as is by getLatestFieldTrends.
     */
    void ztestSetupFakeData(List fieldData) {
        fakeFieldData = fieldData;
    }
    // End of ztest methods


 
    /**
     * Simple service callback support
     */
    private static class asyncCallback implements CJServiceCallback {
        /**
         * Called when an asynchronous request completes; only failures are reported, and expected
         * ones are skipped.
         */
        public void serviceCompleted(CJServiceRequest originalRequest) {
            if (originalRequest.failed()) {
                if (shouldLogFault(originalRequest)) {
                    CJProduct.logFault("Trend Historian Service Unexpected error: ", originalRequest.getResultFailure());
                    ErrorManager.logError(ErrorNumber.TREND_MANAGER_ERROR, originalRequest.getResultFailure().getMessage());
                }
            }
        }

        private boolean shouldLogFault(CJServiceRequest originalRequest) {
            // Assumes getResultFailure is non-null whenever failed() is true.
            Throwable cause = originalRequest.getResultFailure().getCause();
            if (cause instanceof TrendHistorianServiceException) {
                // Only the chain failure, then TrendHistorianServiceException, then cause is
                // checked; an abort or connection error there is treated as expected and not
                // logged.
                cause = cause.getCause();
                if (cause instanceof CJServiceRequestAbortedException) {
                    return false;
                }
                if (cause instanceof ConnectionException) {
                    return false;
                }
            }

            // Any other failure, including one whose cause is not a
            // TrendHistorianServiceException, is logged.
            return true;
        }
    }
}
