package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.audit.AuditConsoleWriter;
import com.callazo.green.core.data.audit.AuditFileWriter;
import com.callazo.green.core.data.audit.AuditLogException;
import com.callazo.green.core.data.audit.IAuditLog;
import com.callazo.green.core.data.handler.PostWriteHandler;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This keeps track of audit information from a transaction and the supports writing the audit information to a file or database.
 */
public class AuditLog
{
    /**
     * Shared lock that serializes detail edits, flushes, closes and consumer start/stop across all
     * logs.
     */
    private static final CJTrace trace = new CJTrace(AuditLog.class);

    public static final String AUDIT_SYSTEM_ACTIVITY = "";

    private Operator operator;
    private CoreNode location;
    private String summary;
    private List details;
    private String reason;
    private boolean continuation = false;
    private boolean closed = false;
    /**
     * The consumer list is static and shared by every AuditLog. An empty list means auditing is
     * off and all writes are dropped.
     */
    private static List consumers = new ArrayList();
    private static final Object lock = new Object();

    private AuditLog(Operator operator, CoreNode location, String summary, String reason)
    {
        this.operator = operator;
        // The recorded location is moved up to the owning equipment when one is found. Otherwise
        // the given node is kept as is.
        this.location = changeLocationIfNecessary(location);
        this.summary = summary;
        this.details = new ArrayList();
        this.reason = reason;
    }

    private static CoreNode changeLocationIfNecessary(CoreNode location)
    {
        try
        {
            if(location == null)
                return location;
            location = location.findMyEquipment();
        }
        catch(CoreNotFoundException e)
        {
            //no big deal...just means this wasn't hooked in the hierarchy somewhere.
        }
        return location;
    }

    /**
     * Begin a transaction without a reason
     * @param operator operator
     * @param location location
     * @param summary summary
     * @return audit log
     */
    public static AuditLog beginTransaction(Operator operator, CoreNode location, String summary)
    {
        return beginTransaction(operator, location, summary, AUDIT_SYSTEM_ACTIVITY);
    }

    /**
     * Begin a transaction.
     *
     * @param operator The operator to associate with the transaction; cannot be null
     * @param location The location to associated with the transaction; could be null
     * @param summary The summary of the transaction
     * @param reason The reason for the audit log
     * @return an audit log
     * @throws IllegalArgumentException if operator is null
     */
    public static AuditLog beginTransaction(Operator operator, CoreNode location, String summary, String reason)
    {
        // Only the transaction path rejects a null operator. writeToConsumers itself records a
        // null operator as "System".
        if (operator == null)
            throw new IllegalArgumentException("Operator cannot be null");

        return new AuditLog(operator, location, summary, reason);
    }

    public static AuditLog cloneAuditLog(CoreNode location, AuditLog oldLog)
    {
        // Copies operator, summary and reason for a new location. Details and the continuation
        // flag start fresh.
        return new AuditLog(oldLog.operator, location, oldLog.summary, oldLog.reason);
    }

    /**
     * Add a comment to the audit log
     * @param loc location
     * @param operator operator
     * @param summary summary
     */
    public static void logComment(Operator operator, CoreNode loc, String summary)
    {
        checkIfReasonNeeded(loc);
        logComment(operator, loc, summary, AUDIT_SYSTEM_ACTIVITY);
    }

    private static void checkIfReasonNeeded(CoreNode loc)
    {
        // only reported in developer mode
        if(loc != null && loc.getRequiresChangeReason() && CJProduct.isDeveloper())
        {
            CJProduct.logFault("Audit log didn't specify reason");
        }
    }

    /**
     * Add a comment to the audit log
     * @param loc loc
     * @param operator operator
     * @param summary summary
     * @param reason reason
     */
    public static void logComment(Operator operator, CoreNode loc, String summary, String reason)
    {
        logCommentWithDetails(operator, loc, summary, Collections.EMPTY_LIST, reason);
    }

    /**
     * Add a comment to the audit log
     * @param loc location
     * @param operator operator
     * @param summary summary
     * @param listDetails list details
     */
    public static void logCommentWithDetails(Operator operator, CoreNode loc, String summary, List listDetails)
    {
        checkIfReasonNeeded(loc);
        logCommentWithDetails(operator, loc, summary, listDetails, AUDIT_SYSTEM_ACTIVITY);
    }

    /**
     * Add a comment to the audit log
     * @param loc location
     * @param operator operator
     * @param summary summary
     * @param listDetails list details
     * @param changeReason change reason
     */
    public static void logCommentWithDetails(Operator operator, CoreNode loc, String summary, List listDetails, String changeReason)
    {
        synchronized (lock)
        {
            // When auditing is off the comment is discarded rather than queued.
            if (!isStarted())
            {
                return;
            }
            loc = changeLocationIfNecessary(loc);
            writeToConsumers(loc, operator, new Date(), false, summary, listDetails, changeReason);
        }
    }

    public CoreNode getLocation()
    {
        return location;
    }

    /**
     * Adds a detail line to an audit log.
     * @param detail The detail to add.
     * @throws IllegalStateException if the AuditLog has already been closed
     */
    public void addDetail(String detail)
    {
        synchronized (lock)
        {
            checkClosed();
            if (isStarted())
            {
                // A guard that only matters if details were ever swapped for the immutable empty
                // list; adding to that list would throw.
                if(details != Collections.EMPTY_LIST)
                    details.add(detail);
            }
        }
    }

    /**
     * Add reason to the audit log
     * @param reason reason
     */
    public void addReason(String reason)
    {
        synchronized (lock)
        {
            checkClosed();
            if (isStarted())
            {
                this.reason = reason;
            }
        }
    }

    public List getDetails()
    {
        return details;
    }

    public String getReason()
    {
        return reason;
    }

    /**
     * This flushes the current line that has been written the the file and sets up a continuation line.  This is
     * typically used in a long running audit log to flush what has been done so far and continue with more information
     *
     * NOTE: It never makes sense to call flush twice in a row.
     *
     * @throws IllegalStateException if the AuditLog has been closed
     */
    public void flush()
    {
        synchronized (lock)
        {
            checkClosed();
            if (!isStarted())
            {
                return;
            }

            // Nothing is written when there are no new details or when the location is about to be
            // deleted. In the second case the pending details stay in the list.
            if(details.isEmpty() || (location != null && location.getMarkedForDelete()))
                return;

            writeToConsumers(location, operator, new Date(), continuation, summary, details, reason);
            // Every write after the first is marked as a continuation of the same entry. Clearing
            // the details keeps a later flush from writing the same lines twice.
            continuation = true;
            details.clear();
        }
    }

    /**
     * Closes the AuditLog and writes the data to the consumers.
     *
     * This does <b>not</b> commit the GreenDataSession; this needs to be done separately.
     *
     * This method is idempotent, meaning can be called multiple times without affecting.
     *
     * After this method is called any method that modifies the state of the AuditLog will throw an IllegalStateException
     *
     */
    public void close()
    {
        synchronized (lock)
        {
            // A second close returns here and does not throw. flush runs before the closed flag is
            // set, so its checkClosed passes.
            if(closed)
                return;
            flush();
            closed = true;
        }
    }

    private void checkClosed()
    {
        if(closed)
            throw new IllegalStateException("AuditLog closed.");
    }

    private static void writeToConsumers(CoreNode loc, Operator operator, Date time, boolean contd, String summary, List details, String reason)
    {
        String operatorName = operator!=null ? operator.getDisplayName() : "System";
        String fullPath = loc == null ? "-" : loc.getPath();
        String displayName = loc == null ? "-" : loc.getDisplayPath(LanguageManager.getSystemLocale());

        Iterator it = consumers.iterator();
        while (it.hasNext())
        {
            IAuditLog consumer = (IAuditLog) it.next();

            // One failing consumer is logged and skipped so the rest still receive the entry.
            try
            {
                consumer.writeToConsumer(time, operatorName, fullPath, displayName, contd, summary, details, reason);
            }
            catch (AuditLogException e)
            {
                String msg = "Error writing log information. ";
                if(trace.general) trace.error(msg, e);
                ErrorManager.logError(ErrorNumber.UNKNOWN,  msg + e.getMessage());
            }
        }
    }

    /**
     * Is started.
     * @return boolean
     */
    public static boolean isStarted()
    {
        return !consumers.isEmpty();
    }

    /**
     * Starts auditing.
     */
    public static void start()
    {
        // canStart throws if consumers are already registered, so start must follow stop or run on
        // an unstarted log.
        if (canStart())
        {
            CoreDataSession cds = null;
            try
            {
                // The session is opened only for reading the config node and is always closed in
                // finally, even when start(cds) throws.
                cds = CoreDataSession.open();
                start(cds);
            }
            // A database without the audit settings (an empty one, which the opener then refuses)
            // also leaves auditing disabled.
            catch (CoreDatabaseException | CoreIntegrityException e)
            {
                String msg = "Error getting data session when starting audit logging.  Auditing will be disabled.  ";
                if(trace.general) trace.error(msg, e);
                ErrorManager.logError(ErrorNumber.DATABASE_OPERATION_FAILED,  msg + e);
            }
            finally
            {
                if (cds != null)
                {
                    cds.close();
                }
            }
        }
    }

    private static void start(CoreDataSession cds)
    {
        if (canStart())
        {
            // Each writer factory may return null, meaning that output is disabled in the
            // configuration. Auditing counts as started only if at least one consumer was added.
            CoreNode auditRoot = cds.getExpectedNode("/trees/config/system/auditlogging");

            IAuditLog fileAuditLog = AuditFileWriter.getAuditFileLog(auditRoot);
            if (fileAuditLog != null) consumers.add(fileAuditLog);

            IAuditLog dbAuditLog = AuditDB.getAuditDBLog(auditRoot);
            if (dbAuditLog != null) consumers.add(dbAuditLog);

            IAuditLog consoleAuditLog = AuditConsoleWriter.getConsoleAuditLog();
            if (consoleAuditLog != null) consumers.add(consoleAuditLog);
        }
    }

    private static boolean canStart()
    {
        if (!consumers.isEmpty())
        {
            //its already started
            throw new IllegalStateException("Cannot start AuditLog since it has already been started.");
        }

        // Auditing is skipped entirely when the database server says it should not audit.
        return CoreDatabaseServer.shouldAudit();
    }

    /**
     * Stops auditing.
     */
    public static void stop()
    {
        // Stopping every consumer before clearing the list lets each release its resources. Logs
        // already begun stay open but stop writing once the list is empty.
        synchronized (lock)
        {
            Iterator it = consumers.iterator();
            while (it.hasNext())
            {
                IAuditLog consumer = (IAuditLog) it.next();
                consumer.stop();
            }
            consumers.clear();
        }
    }

    public static class AuditLogPostWriterHandler implements PostWriteHandler
    {

        public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String newValue)
        {
            synchronized (lock)
            {
                // The consumers must be stopped first, or the canStart inside start would throw.
                // The nested lock is reentrant, so calling stop while holding it is fine.
                if (isStarted())
                {
                    // reset auditing so the consumers reflect the changed configuration
                    stop();
                }
                start(node.getSession());
            }
        }

    }
}
