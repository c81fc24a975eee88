/*
 * Runs download jobs as a queued service: static entry points mark nodes and post requests, and
 * processRequest sends each request to a handler by its type number. A download request resolves
 * its task nodes, filters them by location and task flags, then handles them one at a time, lowest
 * adjusted level first. Each task connects to the target's device, hands the work to a processor
 * from DownloadProcessorFactory, and records results, failures and audit details.
 * currentDownloadNode, guarded by currentDeviceMonitor, names the target in progress so other
 * threads can ask whether a device is affected. A static timed event disconnects the service's
 * user session once the request queue is empty.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.TuningProperty;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Acts as a queued service and as an observer: while a download runs it watches the connection's
 * client service and adds that status to its own.
 */
public class DownloadService  extends CJServiceImplBase implements CJObserver
{
    private final static CJTrace trace = new CJTrace(DownloadService.class);

    /**
     * Holds the node for the device or equipment currently being downloaded, otherwise <code>null</code>
     * Monitor object <code>currentDeviceMonitor</code> must be acquired before accessing/modifying this.
     */
    private CoreNode currentDownloadNode = null;
    /**
     * Monitor used for synchronizing access to the <code>currentDownloadNode</code> variable
     */
    private final Object currentDeviceMonitor = new Object();

    /**
     * Static and shared by every instance; init assigns it, and both the disconnect event and
     * markNodes read it, so markNodes falls back to the node's own user session until init has
     * run.
     */
    private static ServiceUserSession serviceUserSession;

    /**
     * Bounds how long startDownloadThisNode waits when the caller asks to wait for completion;
     * 600000 is used when the tuning property is not set.
     */
    private static final TuningProperty syncTimeout = TuningProperty.createTimeout("download.equipment.timeout", 600000);
    /**
     * Static event that processRequest unschedules at the start of each request and schedules
     * again once the queue is empty, so the disconnect only runs after the service has gone idle.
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
            return "Disconnect Download Service";
        }
    };

    /**
     * Stores the status as baseText before publishing it, so later changes from the observed
     * client service are appended to the most recent status instead of replacing it.
     */
    @Override
    public void setStatus(String status)
    {
        baseText = status;
        super.setStatus(status);
    }

    /**
     * Called on changes in the client service's status observable while taskDownload is
     * registered; publishes "baseText -- value" through the parent setStatus so that baseText
     * keeps its value.
     */
    public void cjObservableValueChanged(CJObservableValue object)
    {
        super.setStatus(baseText+" -- "+object.toString());
    }

    private String baseText = "";

    /**
     * The service name is read from "<propertyKey>.name", with "Download Service" as the default,
     * and becomes the name of the static ServiceUserSession that all downloads by this service run
     * under.
     */
    public void init(String propertyKey, Properties p, ErrorHandler errorHandler)
    {
        super.init(propertyKey, p, errorHandler);
        String serviceName = p.getProperty(propertyKey+".name", "Download Service");
        serviceUserSession = new ServiceUserSession(serviceName);
    }

    public void startupService()
    {
        super.startupService();
        if (trace.detail)
            trace.info("Download Service Started");
    }

    /**
     * Closes the shared service user session opened in init.
     */
    public void endService()
    {
        serviceUserSession.close();
    }

    /**
     * Runs one queued request and returns 0 on success; an unknown type, or any exception from a
     * handler, is thrown to the caller.
     */
    public int processRequest(CJServiceRequest r) throws CJException
    {
        try
        {
            // Cancels any pending idle disconnect, so the connection is not dropped while this
            // request is being worked on.
            disconnectEvent.unschedule();
       
            switch(r.getType())
            {
                case CJServiceRequest.TYPE_NULL:
                    if (trace.detail)
                        trace.info("NULL service request responds with SC_OK");
                    break;
    
                case CJServiceRequest.TYPE_MULTI:
                    processMulti(r);
                    break;
    
                // Type 100 is the number that startDownloadTasks and startDownloadThisNode put on
                // their requests; the arguments are a DownloadTaskContainer.
                case 100:
                    // process all valid tasks that are marked for download
                    processDownloadTasks(r);
                    break;
                // Type 102 is the number that startMarkNode puts on its requests; the arguments
                // are a MarkNodeArgs.
                case 102:
                    processMarkNodes(r);
                    break;
    
                default:
                    String msg = "Unknown service request type for the download service " +r.getType();
                    if (trace.detail)
                        trace.info(msg);
                    throw new CJException(msg);
            }
            return 0;
        } 
        finally 
        {
            // This runs in finally, so the disconnect is also scheduled after a failed request,
            // but only when no other request is waiting.
            if(getQueueSize() == 0)
            {
                disconnectEvent.schedule(disconnectInterval/1000);
            }
        }
    }

    /**
     * Finds the running service by the name "DownloadService"; returns false when none is
     * registered, otherwise whether any target is being downloaded at this moment.
     */
    public static boolean downloadingInProgress()
    {
        CJService service = Core.findService("DownloadService");
        if (service == null)
            return false;
        DownloadService serv = (DownloadService)service;
        return serv.isDownloadingAnything();
    }

    /**
     * Returns true when deviceNode, or one of its ancestors in category 4096, is the node being
     * downloaded right now.
     */
    public static boolean isDeviceAffected(CoreNode deviceNode)
    {
        DownloadService service = (DownloadService)Core.findService("DownloadService");
        if (service == null)
            return false;

        // The monitor is held for the whole walk, so taskDownload cannot set or clear
        // currentDownloadNode partway through a comparison.
        synchronized (service.currentDeviceMonitor)
        {
            if (service.currentDownloadNode == null)
                return false;

            // walk up the ancestors until the node being downloaded is found
            for(;;)
            {
                // Nodes are compared by dbid and not by reference, because the caller's node may
                // belong to a different data session than the one the download uses.
                if (deviceNode.getDbid() == service.currentDownloadNode.getDbid())
                    return true;
                try
                {
                    // Goes to the nearest category 4096 ancestor above the parent; when there is
                    // none, CoreNotFoundException ends the walk with false.
                    deviceNode = deviceNode.getParent().findAncestorOfCategory(4096);
                } catch (CoreNotFoundException e)
                {
                    return false;
                }
            }
        }
    }

    /**
     * Queues a type 100 request for the given task nodes, confined to a location when one is
     * given; a null or empty rule is replaced by the default string "MP--SB".
     */
    public static void startDownloadTasks(CJServiceCallback callback, String rule, CoreNode confineToLocation, List taskNodes) throws CJServiceException
    {
        if(rule == null || rule.length() == 0)
        {
            rule = "MP--SB";
        }
        CJService downloadService =  Core.findService("DownloadService");
        DownloadTaskContainer dc = new DownloadTaskContainer(rule, confineToLocation, taskNodes);
        // With no service registered, nothing is queued and the request is dropped with only a
        // trace message; no exception is thrown.
        if (downloadService != null)
        {
            downloadService.putAsyncServiceRequest(new DownloadServiceRequest(100,
                    CJServiceRequest.PRIORITY_NORMAL, dc, callback));
        } else if (trace.on)
        {
            trace.error("NOTE: Can't download because service not running.");
        }
    }

    /**
     * Do a download for this node immediately. If a task is given, the node
     * is marked for that task before the download is requested.
     * 
     * @param node The node to mark for download and to download
     * @param task Any task to do as an ASCII String
     * @param waitForReturn <code>true</code> if this method should wait
     *                       for the download to complete before returning
     * @param checkDevice   boolean if true, then find device on list for this node and use
     *                      that for task rather than node.
     */
    public static void startDownloadThisNode(CoreNode node, String task,
                                             CJServiceCallback callback,
                                             boolean waitForReturn,
                                             boolean checkDevice) throws CJException
    {
        // A null task is treated like an empty one, so the branch below chooses between marking
        // the node first and using the default rule.
        if (task == null)
            task = "";

        if (task.length() > 0)
        {
            // Each flag is tested separately on the task string, and the six booleans are passed
            // on to markForDownload.
            boolean doMemory = DownloadServiceUtility.hasTaskFlag(task, 4);
            boolean doParameters = DownloadServiceUtility.hasTaskFlag(task, 2);
            boolean doSchedules = DownloadServiceUtility.hasTaskFlag(task, 1);
            boolean doBBMD = DownloadServiceUtility.hasTaskFlag(task, 8);
            boolean doUpload = DownloadServiceUtility.hasTaskFlag(task, 16);
            boolean doVersion = DownloadServiceUtility.hasTaskFlag(task, 32);

            CoreDataSession session = null;
            try
            {
                // Marking uses its own data session, opened from the node's user session, and
                // commits before the download request is built; the mark stays even if the service
                // is not running later.
                session = CoreDataSession.open(node.getSession().getUserSession(), 5);
                CoreNode node1 = session.getCorrespondingCoreNode(node);
                DownloadServiceUtility.markForDownload(node1, true, doMemory, doParameters, doSchedules, doBBMD, doUpload, doVersion);
                session.commit();
                AuditLog.logComment(session.getUserSession().getOperator(),
                                    node1,
                                    "Marked for " + task +" download.", "");
            } finally
            {
                if (session != null)
                    session.close();
            }

        } else
            task = "MP--SB";
                                                                    
        // In the unmarked case task is now "MP--SB", so taskToDo is built from the default rule.
        int taskToDo = DownloadServiceUtility.createTaskFromString(task);

        // see if there is already a marked node from which to obtain task flags
        CoreNode taskNode = DownloadServiceUtility.getTaskNode(node, false);
        // An existing entry on the task list is preferred; if there is none, the node's entry on
        // the failure list is used, so a task that failed earlier can be retried.
        if (taskNode == null)
        {          
            CoreNode eqFailureNode = DownloadServiceUtility.getFailureNode(node, false);
            if (eqFailureNode != null)
                taskNode = eqFailureNode;
        }
        
        // see if there is a node for this device already on the list
        CoreNode devTaskNode = null;
        // When checkDevice is set and the node itself is not in category 4096, an entry for its
        // device on either list replaces whatever was found above.
        if (checkDevice && !node.isInCategory(4096))
        {
            devTaskNode = DownloadServiceUtility.findMyDeviceOnEitherList(node);
        }
        // if there is a device on a list, use information from that
        // node for downloading the current one.
        if (devTaskNode != null)
            taskNode = devTaskNode;

        // The task node found must exist and must allow every flag in taskToDo; otherwise
        // DownloadIllegalOperationException stops the call before anything is queued.
        if (taskNode == null)    
        {
            throw new DownloadIllegalOperationException("Unable to find a task node.");
        }
        else if (!DownloadServiceUtility.verifyTaskAbility(taskNode, taskToDo))
        {
            throw new DownloadIllegalOperationException("Can't do anything because the requested task " + task + " does not match the flags on the task list for node " + node +
                                                          " or it is not on the list.");
        }

        DownloadService downloadService = (DownloadService)Core.findService("DownloadService");
        List nodeList = new ArrayList<CoreNode>();
        nodeList.add(taskNode);
        // The container has no location, so filterChildren does not apply a location filter to
        // this single task node.
        DownloadTaskContainer dc = new DownloadTaskContainer(task, null, nodeList);
        if (downloadService != null)
        {
            DownloadServiceRequest request = new DownloadServiceRequest(100, CJServiceRequest.PRIORITY_NORMAL, dc, callback);
            // The synchronous path blocks until the service has handled the request or syncTimeout
            // runs out; the asynchronous path returns right after queuing.
            if (waitForReturn)
                downloadService.doSyncServiceRequest(request, syncTimeout);
            else
                downloadService.putAsyncServiceRequest(request);
        } else if (trace.on)
        {
            trace.error("NOTE: Can't download because service not running.");
        }
    }

    /**
     * Marks every target below node with the rule, then queues the returned task nodes; a null or
     * empty rule still ends up as the default in startDownloadTasks.
     */
    public static void startDownloadFromHere(CJServiceCallback callback, String rule, CoreNode node) throws CJException
    {
        List taskNodes = DownloadServiceUtility.markAllFromHere(node, rule);
        if (trace.general)
            trace.info("Tasks were created.  Count="+taskNodes.size());
        DownloadService.startDownloadTasks(callback, rule, null, taskNodes);
    }

    /**
     * Reads the current node under the monitor, so a set or clear in progress on the worker thread
     * is seen in full.
     */
    private boolean isDownloadingAnything()
    {
        synchronized (currentDeviceMonitor)
        {
            return (currentDownloadNode != null);
        }
    }

    /**
     * Handles a type 100 request: builds the task list, filters it, then downloads the tasks one
     * at a time until the list is empty, committing the session along the way so marks and
     * failures are saved.
     */
    private void processDownloadTasks(CJServiceRequest r) throws CJException
    {
        // Downloads need connections, so this fails at once if ConnectionManager has not been
        // initialized.
        if (!ConnectionManager.isInitialized())
            throw new CJException("Connections have not been initialized.  Are you in design mode?");
        
        CoreDataSession session = null;
        // Gives MpxDeviceUtilities this service before any task runs.
        MpxDeviceUtilities.setDownloadService(this);
        setStatus("Downloading Tasks Started");
        final CoreNode parent;
        try
        {
            // The whole request runs in one data session owned by the service user; it is closed
            // in the catch below or in the finally at the end.
            session = CoreDataSession.open(serviceUserSession, 5);
            parent = DownloadServiceUtility.getTasksBase(session);
        } catch (CoreDatabaseException ex)
        {
            if (trace.on)
                trace.error("Could not find download tasks node.");
            setStatus("Download Failed due to database errors.");
            if (session!=null)  session.close();
            ex.addInfo("Could not find tasks to download.");
            throw ex;
        }

        // The audit operator is the service user's operator unless the callback is a
        // DownloadServiceCallback that carries a user session; then that user's operator is
        // recorded.
        Operator oper = serviceUserSession.getOperator();

        CJServiceCallback callback = r.getCallback();
        if (callback instanceof DownloadServiceCallback)
        {
            UserSession userSes = ((DownloadServiceCallback)callback).user;
            if (userSes != null)
            {
                oper = userSes.getOperator();
            }
        }
        AuditLog auditLog = AuditLog.beginTransaction(oper,
                                        null,
                                        "Download Devices", "");

        // this is the default set of flags
        int taskToDo = 15;

        // see if the caller has defined the flags for this request
        DownloadTaskContainer taskContainer = (DownloadTaskContainer)r.getArgs();
        // With no rules, taskToDo stays 15, the sum of the flag values 1, 2, 4 and 8 that
        // startDownloadThisNode tests for schedules, parameters, memory and BBMD.
        String taskAssignment = taskContainer.rules;
        if (taskAssignment != null)
        {
            taskToDo = DownloadServiceUtility.createTaskFromString(taskAssignment);
        }
        
        int displayDepth = session.getDisplayDepth();
        // The results are attached to the request so the caller can read them after processing;
        // requestFlags is what setError later uses to work out each node's flags.
        final Results results = new Results(displayDepth);
        ((DownloadServiceRequest)r).results = results;
        results.requestFlags = taskToDo;

        // One factory serves all the tasks in this request and is bound to this session and this
        // service.
        DownloadProcessorFactory factory = new DownloadProcessorFactory(session, this);
        CoreNode child = null;
        CoreNode confineToLocation = null;
        try
        {
            List children;

            // The location is mapped into this session's copy before filterChildren compares it
            // with targets.
            if (taskContainer.location != null)
                confineToLocation = session.getCorrespondingCoreNode(taskContainer.location);

            // An explicit list from the caller takes priority over the whole task list; otherwise
            // every child of the tasks base node is a candidate.
            if (taskContainer.taskNodeList != null)
            {
                // then do a download of the child
                children = new ArrayList<CoreNode>(taskContainer.taskNodeList.size());
                for (Iterator iter = taskContainer.taskNodeList.iterator(); iter.hasNext();)
                {
                    CoreNode tmp = (CoreNode)iter.next();
                    try
                    {
                        // Caller nodes may come from another session, so each one is looked up
                        // again here; one that no longer exists is skipped and the rest still run.
                        CoreNode mysessionNode = session.getCorrespondingCoreNode(tmp);
                        children.add(mysessionNode);
                    } catch (CoreNotFoundException e)
                    {
                        // no harm, no foul, move on to the next one
                        if (trace.on)
                            trace.error("Could not get task node to download ", e);
                    }
                }
            }
            else
            {
                children = parent.getChildren();
            }
            // The count stored in the results is taken after filtering, so it counts only tasks
            // matching the location and having at least one requested flag.
            children = filterChildren(confineToLocation, children, taskToDo);
            results.numberOfTasksInList = children.size();

            // getHighestPriority can remove deleted or broken entries from children, so the loop
            // stops once the list is empty, not after a set number of passes.
            while (children.size() > 0)
            {
                // there are still tasks remaining to be done
                child = getHighestPriority(children, results);
                // A null result means every remaining entry was removed during the scan, so
                // children is empty now and the continue ends the loop.
                if (child == null)
                {
                    session.commit();   // commit, in case there were some that were previously deleted.
                    continue;
                }
                children.remove(child);

                // A DownloadTaskException fails only the current task; it is recorded on the
                // request and the loop goes on with the other tasks.
                try
                {
                    taskDownload(child, factory, results, auditLog);
                } catch (DownloadTaskException dte)
                {
                    r.setResultFailure(dte);  // remember the last failure.
                    session.commit();   // commit, in case any optimistic locks were marked.
                }
            }
        } catch (Throwable t)
        {
            // child holds the task most recently taken from the list, or null when the failure
            // came before any task was chosen; this decides whether the failure is logged against
            // a node.
            if (child == null)
            {
                if (trace.on)
                    trace.error("Download task failed with error: ", t);
                CJException cj = new CJException("Download failed. Reason: "+t, t);
                r.setResultFailure(cj);
                throw cj;
            } else
            {
                if (trace.on)
                    trace.error("Download failed for task node " + child, t);
                // Any other error stops the loop, so the remaining tasks are left undone; the
                // failing task is logged, and the session is committed before the exception is
                // thrown.
                DownloadServiceUtility.logBadReferenceNode(ErrorNumber.DOWNLOAD_FAILED, child, results, "Download failed due to unknown error." + t.getMessage());
                session.commit();   // commit, in case any optimistic locks were marked.
                // CJExceptions are thrown again as they are; other throwables are wrapped so the
                // request always ends with a CJException.
                if (t instanceof CJException)
                {
                    r.setResultFailure((CJException)t);
                    throw (CJException)t;
                } else
                {
                    CJException cj = new CJException("Download failed for " + child + "Reason: "+t, t);
                    r.setResultFailure(cj);
                    throw cj;
                }
            }
        } finally
        {
            // Runs on every path: the session and audit transaction are closed, then the final
            // status is chosen from whether any failure was recorded on the request.
            session.close();
            auditLog.close();
            if (!r.failed())
            {
                r.setResultFailure(null);
                setStatus("Download Complete and Successful.");
            }
            else
                setStatus("Download Completed with failure. ");
        }
    }

    /**
     * A target is accepted if it is in any of categories 4096, 8192 or 1048576, or has node type
     * 68.
     */
    private boolean isValidNodeType(CoreNode node)
    {
        return node.isInCategory(4096)
            || node.isInCategory(8192) 
            || node.isInCategory(1048576)
            || (node.getNodeType() == 68);
    }
    /**
     * Downloads one task: resolves its TARGET, checks the type, connects when needed, runs the
     * processor, and always commits, updates status lists and audits afterwards; every handled
     * failure is recorded with setError and thrown as DownloadTaskException.
     */
    private void taskDownload(CoreNode taskNode, DownloadProcessorFactory factory, Results results, AuditLog auditLog) throws DownloadTaskException
    {
        CoreNode node;

        try
        {
            // A task whose TARGET cannot be resolved is logged as bad and fails here, before
            // currentDownloadNode is set.
            node = taskNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
        } catch (CoreNotFoundException e)
        {
            DownloadServiceUtility.logBadReferenceNode(ErrorNumber.DOWNLOAD_FAILED, taskNode, results, "Marked node (" + taskNode + ") is bad. Deleting marked node from list. "+e.getMessage());
            throw new DownloadTaskException("Reference node could not be found for " + taskNode);
        }

        if (!isValidNodeType(node))
        {
            DownloadServiceUtility.logBadReferenceNode(ErrorNumber.DOWNLOAD_FAILED, taskNode, results, "Node (" + node + ") is not a device/equipment. Removing from list. ");
            throw new DownloadTaskException("Node is not correct type for download " + node);
        }

        CJService service;
        Connection conn;
        // Publishes the target so isDeviceAffected and downloadingInProgress can see it; it is
        // cleared in the finally below, and also by setError.
        synchronized (currentDeviceMonitor)
        {
            currentDownloadNode = node;
            service = null;
            conn = null;
        }
        try
        {
            // nodes of type 68 are downloaded without a connection
            if (node.getNodeType() != 68)
            {
                try
                {
                    // The device found for the target must not be out of service; when no device
                    // is found, that also fails the task.
                    CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                    if (device.isOutOfService())
                    {
                        String msg = "Device or router to device " +
                                "\"" + device.getDisplayName() + "\" (" + device + ")> " +
                                "has been marked out of service. ";

                        DownloadTaskException ce = new DownloadTaskException(msg);
                        setError(taskNode, node, results, ce);
                        throw ce;
                    }
                } catch (CoreNotFoundException e)
                {
                    String msg = "Could not find the device for <" + node + ">. ";
                    e.addInfo(msg);
                    setError(taskNode, node, results, e);
                    throw new DownloadTaskException(e.getMessage());
                }

                // make connection to the device
                setStatus("Connecting to \"" + node.getDisplayPath(results.displayDepth) + "\"");
                try
                {
                    // Each failure here, whether a NO-CONNECT connection, a connection not in
                    // CONNECTED state or a ConnectionException, is recorded through setError and
                    // becomes a DownloadTaskException.
                    ConnectionSession connSession = ConnectionManager.connectTo(node);
                    conn = connSession.getConnection();
                    if (conn instanceof NoConnectConnection)
                    {
                        DownloadTaskException ce = new DownloadTaskException("Connection type is NO-CONNECT for " + node + ". Can not download this type connection.");
                        setError(taskNode, node, results, ce);
                        throw ce;
                    }

                    if (conn.getState() != Connection.CONNECTED)
                    {
                        // should not happen, but make sure anyway
                        clearDownloadInProgress();
                        throw new ConnectionException("Connection is not CONNECTED");
                    }
                } catch (ConnectionException ce)
                {
                    String msg = "Failed to make a connection to "
                            + node.getDisplayPath(results.displayDepth) + " ";
                    ce.addInfo(msg);
                    setError(taskNode, node, results, ce);
                    throw new DownloadTaskException(ce.getMessage());
                }

                // Only connected targets get a client service; for type 68 targets service and
                // conn stay null, and the processor gets a null connection.
                service = conn.getClientService();
                setStatus("Connection complete \"" + node.getDisplayPath(results.displayDepth) + "\"");
                // relay status changes of the client service to this service's status
                service.getStatusObservable().addObserver(this);
            }

            try
            {
                if (trace.detail)
                    trace.info("Beginning download of " + node);

                // The factory picks the processor for this target; a CoreNotFoundException from it
                // or from the download is reported as "can't create a download processor".
                DownloadProcessor processor = factory.getDownloadProcessor(node);
                // CJExceptions keep their message; other throwables are wrapped in a CJException
                // naming the node, and the failure is recorded in results before being thrown
                // again.
                processor.downloadItem(conn, node, taskNode, results);
                if (trace.detail)
                    trace.info("Finished download of " + node);

            } catch (CoreNotFoundException cnfe)
            {
                String msg = "Can't create a download processor for " + node;
                cnfe.addInfo(msg);
                setError(taskNode, node, results, cnfe);
                throw new DownloadTaskException(cnfe.getMessage());
            }
            catch(CJException ex)
            {
                setError(taskNode, node, results, ex);
                throw new DownloadTaskException(ex.getMessage());
            }
            catch (Throwable t)
            {
                String msg = "Unexpected error occurred for " + node + ": " + t;
                CJException cj = new CJException(msg, t);
                setError(taskNode, node, results, cj);
                throw new DownloadTaskException(cj.getMessage());
            }
        } finally
        {
            // Commits the task node's session whether the task passed or failed, so results and
            // failure marks are saved before the status list is rebuilt.
            taskNode.getSession().commit();
            // update the device status based on this new download
            DeviceEquipmentStatusList.buildStatusList();

            // Only the newest node result is added to the audit transaction; on success that is
            // whatever the processor recorded.
            Results.NodeResults nr = results.getLastTaskResultNode();
            if (nr != null)
                auditLog.addDetail(nr.toString());
            // Cleared here even though setError may already have cleared it, so no path leaves a
            // stale node that isDeviceAffected would match.
            clearDownloadInProgress();
            if (service != null)
                service.getStatusObservable().removeObserver(this);
        }
    }

    /**
     * Resets the in-progress target under the monitor so readers never see the old value after a
     * download ends.
     */
    private void clearDownloadInProgress()
    {
        synchronized (currentDeviceMonitor)
        {
            currentDownloadNode = null;
        }
    }

    /**
     * Records a failed task: locks the task and failure list bases, adds a failed NodeResults,
     * writes the message to the task node's TEXT, moves the task to the failure list and clears
     * the in-progress target.
     */
    private void setError(CoreNode taskNode, CoreNode node,
                          final Results results,
                          CJException e)
    {
        // Both list bases are locked before markForFailure changes them, inside the task node's
        // own session.
        final CoreNode taskListNode = DownloadServiceUtility.getTasksBase(taskNode.getSession());
        ((BaseNode)taskListNode).acquireLock();
        final CoreNode errsListNode = DownloadServiceUtility.getFailuresBase(taskNode.getSession());
        ((BaseNode)errsListNode).acquireLock();

        if (trace.on)
            trace.error("Download failure to " + node + ". ", e);

        // The node's flags are worked out against the request's flags, so the failure result shows
        // which tasks were attempted for this node.
        int flags = DownloadServiceUtility.getNodeToDo(taskNode, results.requestFlags);
        Results.NodeResults nr = results.createNodeResults(node, flags);
        nr.resultFailure = e;
        results.addTaskResultNode(nr);

        // The error text is stored on the task node for later display; if the attribute rejects
        // the value, the failure is still recorded.
        try
        {
            taskNode.setAttribute(CoreNode.TEXT, e.getMessage());
        } catch (CJDataValueException ex)
        {
            // ignore, not a big deal if can't get message in here
        }
        DownloadServiceUtility.markForFailure(taskNode);
        clearDownloadInProgress();
    }

    /**
     * Keeps the tasks whose target lies under the location, if one is given, and whose node flags
     * combined with taskToDo are not zero.
     */
    private List filterChildren(CoreNode confineToLocation, List children, int taskToDo)
    {
        List effectiveLocations = null;
        if (confineToLocation != null)
        {
            // A location of node type 31 or 70 is replaced by the members of its exploded group;
            // any other location is used as a one-item list.
            if (confineToLocation.getNodeType() == 31 || confineToLocation.getNodeType() == 70)
            {
                // explode this group
                effectiveLocations = ScheduleUtility.getExplodedGroupMembers(confineToLocation);
            }
            else
            {
                effectiveLocations = new ArrayList<CoreNode>(1);
                effectiveLocations.add(confineToLocation);
            }
        }

        List newChildren = new ArrayList<CoreNode>();
        int nodeTask;
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            CoreNode child = (CoreNode)iter.next();
            // If a task's TARGET, or its counterpart in another tree, cannot be found, the
            // location check is skipped and the task is kept; only the flags test below can drop
            // it.
            if (effectiveLocations != null)
            {
                try
                {
                    CoreNode targetNode = child.getCoreNodeAttribute(CoreNode.TARGET);
                    if (!isTargetUnderLocation(effectiveLocations, targetNode))
                        continue;
                } catch (CoreNotFoundException e)
                {
                    // do nothing here
                }
            }

            // need to verify that the request flags are correct...
            nodeTask = DownloadServiceUtility.getNodeToDo(child, taskToDo);
            // getNodeToDo returns 0 when the task shares no requested flag; for example, a task
            // with no flag in common with 15 is dropped here.
            if (nodeTask != 0)
                newChildren.add(child);
        }
        return newChildren;
    }

    /**
     * Returns true as soon as any location in the list contains the target; throws
     * CoreNotFoundException when a target has no counterpart in the NET tree.
     */
    private boolean isTargetUnderLocation(List confineToList, CoreNode targetNode) throws CoreNotFoundException
    {
        for(Iterator iterator = confineToList.iterator();iterator.hasNext();)
        {
            CoreNode confineToLocation = (CoreNode) iterator.next();
            // For NET tree locations the target is compared through its counterpart in that tree;
            // type 68 targets never match a NET location.
            if(confineToLocation.getTreeType() == TreeType.NET)
            {
                if (targetNode.getNodeType() == 68)
                    continue;
                // The counterpart found in tree 2 is kept separate, so following locations
                // still compare against the real target.
                CoreNode treeNode = targetNode.findInTree(TreeType.NET);
                if (confineToLocation == treeNode || confineToLocation.isAncestorOf(treeNode))
                {
                    return true;
                }
            } else
            {
                // Category 4096 targets are tested with ScheduleUtility.isDeviceUnderLocation for
                // non-NET locations and never by direct ancestry.
                if(targetNode.isInCategory(4096))
                {
                    if (ScheduleUtility.isDeviceUnderLocation((CoreHWDevice)targetNode, confineToLocation))
                        return true;
                    continue;
                }
                // Other targets match when the location is the target itself or one of its
                // ancestors.
                if (confineToLocation == targetNode || confineToLocation.isAncestorOf(targetNode))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the task node whose target has the lowest getNodeLevel, or null when the list ends
     * up empty; deleted entries and entries with an unresolvable TARGET are removed from the
     * caller's list while it scans.
     */
    private CoreNode getHighestPriority(List children, Results results)
    {
        CoreNode highestPriority = null;
        CoreNode currentRefNode = null;

        if (trace.detail)
            trace.info("getHighestPriority: children = "+children.size());

        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            CoreNode refNode = (CoreNode)iter.next();
            if(refNode.getMarkedForDelete())
            {
                iter.remove();
                continue;
            }
            try
            {
                CoreNode node = refNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);

                // The comparison below is strict, so on equal levels the entry that comes first in
                // list order is kept.
                if (highestPriority == null)
                {
                    highestPriority = node;
                    currentRefNode = refNode;
                }
                else
                {
                    // see which one is first
                    if (getNodeLevel(node) < getNodeLevel(highestPriority))
                    {
                        highestPriority = node;
                        currentRefNode = refNode;
                    }
                }
            } catch (CoreNotFoundException e)
            {
                // The raw TARGET text, if present, goes into the trace and the bad-reference log
                // so the broken entry can be identified.
                String targetString = "";
                if(refNode.hasAttribute(CoreNode.TARGET))
                    targetString = refNode.getAttribute(CoreNode.TARGET);
                if (trace.on)
                    trace.error("CoreNotFound trying to get TARGET ("+targetString+") from node: +"+refNode, e);
                DownloadServiceUtility.logBadReferenceNode(ErrorNumber.DOWNLOAD_FAILED, refNode, results, "CoreNotFound trying to get TARGET ("+targetString+") from node: +"+refNode);
                iter.remove();
            }
        }
        // The task node is returned, not its target, because the caller removes it from the list
        // and passes it to taskDownload.
        return currentRefNode;
    }

    /**
     * Returns the node's level, multiplied by 100 for category 8192; for example, a level 3 node
     * in category 8192 scores 300 and comes after a level 5 node in no such category.
     */
    private static int getNodeLevel(CoreNode node)
    {
        // currently this is the only factor for determining priority
        int level = node.getLevel();
        // set equipment to always be last
        if (node.isInCategory(8192))
            level = level * 100;
        return level;

    }

    /**
     * Orders task nodes by the name of their connection, then by node level.
     */
    public static class PriorityComparator implements Comparator
    {
        /**
         * Compares connection names first, then adjusted levels; for example, two targets on the
         * same connection at levels 2 and 4 compare as 2 - 4 = -2.
         */
        public int compare (Object a, Object b)
        {
            try
            {
                CoreNode refNode1 = (CoreNode)a;
                CoreNode refNode2 = (CoreNode)b;

                // get actual nodes from references
                CoreNode node1 = refNode1.getCoreNodeAttribute(CoreNodeConstants.TARGET);
                CoreNode node2 = refNode2.getCoreNodeAttribute(CoreNodeConstants.TARGET);

                // Both targets' connection points must resolve through ConnectionManager; a
                // CJException on the way makes the comparison return 0.
                String connect1 = ConnectionManager.getConnection(node1.findMyConnectionPoint()).getName();

                String connect2 = ConnectionManager.getConnection(node2.findMyConnectionPoint()).getName();

                int result = connect1.compareTo(connect2);
                
                // if the names of the connections are the same, then
                // check the levels of the actual nodes
                if (result == 0)
                {
                    // Subtraction is used for the level difference, so the sign alone gives the
                    // order and the size means nothing.
                    result = getNodeLevel(node1) - getNodeLevel(node2);
                }

                return result;
            } catch (CJException e)
            {
                // in case there is a problem, set all the priorities equal
                // Other code should handle the exceptions appropriately.
                return 0;
            }
        }
    }

    /**
     * Carries the node and schedule category of a type 102 request from startMarkNode to
     * processMarkNodes.
     */
    private static class MarkNodeArgs
    {
        public CoreNode node;
        public String scheduleCat;
    }

    /**
     * Queues marking when the service is running; otherwise markNodes runs at once on the caller's
     * thread, with the same result but no status updates.
     */
    public static void startMarkNode(CJServiceCallback callback, CoreNode node, String scheduleCat) throws CJException
    {
      CJService downloadService = Core.findService("DownloadService");
        if(downloadService != null)
        {
            MarkNodeArgs args = new MarkNodeArgs();
            args.node = node;
            args.scheduleCat = scheduleCat;
            downloadService.putAsyncServiceRequest(
                new DownloadServiceRequest(102,
                                    CJServiceRequest.PRIORITY_NORMAL, args, callback));
        }
        else
        {
            if (trace.on)
                trace.error("NOTE: marking nodes for download immediately.");
            // Errors from markNodes reach the caller directly on this path, not through a
            // callback.
            markNodes(node, scheduleCat);
        }
    }

    /**
     * Worker side of a type 102 request; the service status shows progress, and a database failure
     * gets a message added before it is thrown again.
     */
    private void processMarkNodes(CJServiceRequest r) throws CJException
    {
        setStatus("Marking devices for schedule download");
        MarkNodeArgs args = (MarkNodeArgs)r.getArgs();
        try
        {
            // Call the same markNodes method that is used when the service is not running.
            markNodes(args.node, args.scheduleCat);
            setStatus("Marking devices complete");
        } catch (CoreDatabaseException ex)
        {
            String msg = "Unable to mark devices for download";
            setStatus(msg);
            ex.addInfo(msg);
            throw ex;
        }
    }

    /**
     * Opens its own data session, maps the node into it, marks the schedule destinations affected
     * for scheduleCat, commits, and always closes the session.
     */
    private static void markNodes(CoreNode node, String scheduleCat)
            throws CoreDatabaseException
    {
        CoreDataSession session = null;
        // use service user session if not null
        UserSession userSession = (serviceUserSession!=null?serviceUserSession:node.getSession().getUserSession());
        try
        {
            // Marking happens on the node's copy in the new session, so the commit covers only the
            // marks made here.
            session = CoreDataSession.open(userSession, 5);
            CoreNode searchNode = session.getCorrespondingCoreNode(node);
            ScheduleUtility.markDestinationsAffected(searchNode, scheduleCat);
            session.commit();
        } finally
        {
            if (session != null)
                session.close();
        }
    }
}
