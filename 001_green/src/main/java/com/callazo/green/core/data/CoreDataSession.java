package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.RefName;
import com.callazo.green.common.service.CJServiceRequestCountMonitor;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;

import gnu.trove.TLongObjectHashMap;

import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Provides management of uniqueness, caching, consistent modification, transactions, etc. of data objects.
 * <br> Programmers will usually be concerned with the following operations:
 * <ul>
 * <li> Creating a session
 * <li> Modifying a node within the session
 * <li> Committing the session
 * </ul>
 * <br> The core data object basically represents a hierarchical tree data structure.
 * In this tree, each node can have:
 * <ul>
 * <li> many named attributes of various data types (such as int, long, string, etc.)
 * <li> an ordered set of child nodes
 * <li> plugins that get notified of node operations (such as creation, deletion, etc.)
 * </ul>
 * Each node in the database is identified by a unique and immutable global dbid.
 * This dbid can be used to retrieve the corresponding node. However, it is more likely for the programmer
 * to navigate the tree by calling node.getChild().
 * <p>
 * Each of these core data objects is wrapped by a public CoreNode object. The CoreNodes are kept in a cache.
 * The caching process guarantees the following:
 * <br> - no two handles for a node exist in the system that both return true for equals()
 * <br> - any change to the underlying CoreNode can be detected
 * <p>
 * Using a CoreDataSession ensure the following atomicity during transactions:
 * - Multiple CoreNode objects can be modified
 * - Operations that do not complete successfully will not modify any nodes at all
 * - Successful operations can be accessed by other processes though the root session
 *****************************************************************************/
public abstract class CoreDataSession
{
    /**
     * Use this during open() to require that the session is writable.
     */
    public static final int OPEN_WRITABLE = 1;

    /**
     * Use this during open() to start the session in nodetype change mode.
     */
    public static final int OPEN_NODETYPECHANGE = 2;

    /**
     * Use this during open() to disable audit logging
     */
    public static final int OPEN_NOAUDIT = 4;

    /**
     * Use this during open() to enable field data for this session.
     */
    public static final int OPEN_USEFIELD = 8;

    /**
     * Use this during setContext to specify that no business rules will run.
     */
    public static final int CONTEXT_NORULE = 0;

    /**
     * Use this during setContext to specify that the standard business rules will run.
     */
    public static final int CONTEXT_STANDARD = 1;

    /**
     * Nodes of a session keyed by their global reference name.
     */
    protected interface GlobalRefMap<N extends CoreNode>
    {
        void put(N node);

        void put(String refName, N node);

        N get(String refName);

        boolean remove(String refName);

        boolean remove(N node);
    }

    /**
     * Nodes of a session keyed by their dbid.
     */
    protected interface NodeMap<N extends CoreNode>
    {
        void put(N node);

        N get(long dbid);

        boolean remove(N node);

        int size();

        boolean isEmpty();

        Iterator<N> values();
    }


    private static final CJTrace trace = new CJTrace(CoreDataSession.class);

    /**
     * Worker code that will be run in a temporary session.
     */
    public interface TempSessionWorker
    {
        void doWork(CoreNode nodeInTempSession);
    }


    /**
     * Returns a new session. This session will use the internal user session. You
     * should only use this session if you are sure you need it. That is, if using the
     * current user's session is inappropriate. An audit log can be set on this session.
     *
     * @return new CoreDataSession object.
     * @throws CoreDatabaseException if the database is closed.
     */
    public static CoreDataSession open() throws CoreDatabaseException
    {
        return open(internalUserSession, 0);
    }

    /**
     * Returns a new session. This session will use the internal user session. You
     * should only use this session if you are sure you need it. That is, if using the
     * current user's session is inappropriate. An audit log can be set on this session.
     *
     * @param openFlags flags indicating optional behavior for returned session. Can also be 0.
     * @return new CoreDataSession object.
     * @throws CoreDatabaseException if the database is closed.
     */
    public static CoreDataSession open(int openFlags) throws CoreDatabaseException
    {
        return open(internalUserSession, openFlags);
    }

    /**
     * Returns a new session using the current base operator and audit log.
     *
     * @param userSession user context for the returned session.
     * @return new CoreDataSession object.
     * @throws CoreDatabaseException if the database is closed.
     */
    public static CoreDataSession open(UserSession userSession) throws CoreDatabaseException
    {
        return open(userSession, 0);
    }

    /**
     * Returns a new session using the current base operator and audit log.
     *
     * @param userSession user context for the returned session.
     * @param openFlags flags indicating optional behavior for returned session. Can also be 0.
     * @return new CoreDataSession object.
     * @throws CoreDatabaseException if the database is closed.
     */
    public static CoreDataSession open(UserSession userSession, int openFlags) throws CoreDatabaseException
    {
        if (userSession == null)
            throw new IllegalArgumentException("user session cannot be null");

        CoreDataSession session = new WeakDataSession(userSession);
        // Sessions are read-only unless OPEN_WRITABLE is given. For example, flags 9 give a
        // writable session with field data.
        if ((openFlags & OPEN_WRITABLE) == 0)
            session.setReadonly();
        if ((openFlags & OPEN_NODETYPECHANGE) != 0)
            session.isNodeTypeChangeMode = true;
        if ((openFlags & OPEN_NOAUDIT) != 0)
            session.setAuditEnabled(false);
        if ((openFlags & OPEN_USEFIELD) != 0)
            session.useFieldDataSession();

        return session;
    }

    /**
     * Returns a new session with the same base operator and audit log as the passed in session.
     * @param protoSession - the session whose attributes will be used to create the new session
     * @return new CoreDataSession object.
     * @throws CoreDatabaseException - if the database is closed.
     */
    public static CoreDataSession open(CoreDataSession protoSession) throws CoreDatabaseException
    {
        // The copy shares the prototype's user session, flags, audit log and context. Read-only
        // state carries over only from a read-only prototype.
        CoreDataSession session = new WeakDataSession(protoSession.getUserSession());
        if (protoSession.hasFieldDataSession())
            session.useFieldDataSession(protoSession.getFieldDataSession());
        if (protoSession.isReadonly())
           session.setReadonly();
        session.isNodeTypeChangeMode = protoSession.isInNodeTypeChangeMode();
        session.setAuditEnabled(protoSession.isAuditEnabled());
        if (protoSession.getAuditLog() != null)
            session.setAuditLog(protoSession.getAuditLog());
        session.setContext(protoSession.getContext());
        return session;
    }

    /**
     * Returns the current base operator.
     *
     * @return operator.
     */
    public Operator getOperator()
    {
        return userSession.getOperator();
    }


    /**
     * Returns the current user session.
     *
     * @return useSession object.
     */
    public UserSession getUserSession() { return userSession; }


    /**
     * Returns the current context. Only a select number of applications will use this.
     *
     * @return context, levels of the context
     */
    public int getContext()
    {
        return context;
    }


    /**
     * Sets a context. Only a select number of applications will use this. This method will
     * overwrite the old context value. If required, obtain the old value in advance.
     *
     * @param newContext - new level of the context
     */
    public void setContext(int newContext)
    {
        context = newContext;
    }


    private static final UserSession internalUserSession = new ServiceUserSession("Internal");
    private static final Object commitLock =  new Object();

    protected static int sessionCount = 0;

    /**
     * Tracks creation of CoreNodes (and therefore of sessions) if they become unreachable without being closed.
     */
    public static boolean trackStacks = false;

    protected UserSession userSession;

    /**
     * Only the root session gets the id of 0. The remaining sessions get incrementing session ids.
     */
    private int sessionId;
    /**
     * Set by open(); once set, the session stays read only.
     */
    private boolean isReadonly = false;
    /**
     * Root node of this core data session.
     */
    protected BaseNode root;

    protected ListenerList<SessionChangeListener> myListeners = new ListenerList<SessionChangeListener>();

    /**
     * CoreNodes that were changed but not created or deleted during this session.
     */
    protected List<CoreNode> cows = new ArrayList<CoreNode>();

    protected NodeMap all;

    private List<WeakReference<CoreNode>> undeadNodes;
    private ReferenceQueue<CoreNode> undeadRQ;


    /**
     * Holds references to all nodes currently in the session which have a reference name. Since reference
     * names are unique and not inherited, the reference name of any given node in the session can be used
     * as the key to this table.
     */
    protected GlobalRefMap globalRefNodes;
    /**
     * True if close has been called on this CoreDataSession.
     */
    protected boolean dead;
    /**
     * CoreNodes that were deleted in this session.
     */
    protected List<BaseNode> deletedNodes = new ArrayList<BaseNode>();
    /**
     * CoreNodes that were created during this session.
     */
    protected List<CoreNode> newNodes = new ArrayList<CoreNode>();

    /**
     * Dbids of CoreNodes that were new, changed or deleted during this session.
     */
    protected DirtyDataList dirtyDataList;

    protected DirtyDataList temporaryDirtyDataList;

    /**
     * Associated handler for this area of the tree, if any.
     * Necessary to remote any connections made to this part of the tree
     *
     */
    protected FieldDataSession fieldDataSession;
    /**
     * Used to lock onto for synchronizing threads. This object is protected rather than private so derived
     * classes can use it and synchronize on the same object.
     */
    protected final Object sessionLock = new Object();
    private int context = CONTEXT_STANDARD;
    /**
     * Used for processing after a commit.
     */
    protected List<OnCommitHandler> onCommitList = null;
    private Throwable lifecycleStackTrace = null;
    /**
     * Maps alternate audit locations to their AuditLog objects, i.e. all audit logs other
     * than the main audit log.
     */
    protected Map<Object,AuditLog> altLocationAuditListMap = new HashMap<Object,AuditLog>();
    /**
     * The main audit log of this session.
     */
    protected AuditLog auditLog = null;
    /**
     * A true value indicates that the creation of audit detail is currently turned on.
     */
    protected boolean auditEnabled = true;


    /**
     * Whether the session is part of a node type change operation.
     */
    protected boolean isNodeTypeChangeMode = false;

    protected SerializeManager serializeManager = new SerializeManager();

    public LinkTable linkTable = new LinkTable();

    Map<String, CoreNode> colorPrimeNodeMap = new HashMap<String, CoreNode>();

    EquipmentAndDeviceCache eqAndDeviceCache;

    /**
     * Constructs the session with id 0, using the internal user session.
     */
    protected CoreDataSession()
    {
        userSession = internalUserSession;
        sessionId = 0;
        synchronized (CoreDataSession.class)
        {
            sessionCount = 0;
        }
        CoreDbid.resetDbid();
    }

    /**
     * Constructs a new session.
     *
     * @param uSession user context.
     */
    protected CoreDataSession(UserSession uSession)
    {
        // The static counter is guarded by the class lock, and the root-session constructor resets it to 0.
        synchronized (CoreDataSession.class)
        {
            sessionId = ++sessionCount;
        }
        userSession = uSession;

        dirtyDataList = new DirtyDataList();
        temporaryDirtyDataList = new DirtyDataList();

        // The creation stack trace is kept only when tracking or tracing is on. close() chains
        // onto it, so the trace later shows where the session was both opened and closed.
        if (trackStacks || trace.on)
            lifecycleStackTrace = new Throwable(this.toString() + " Creation Stack Tracer (created on " + new Date() + ")");
        if (trace.verbose)
            trace.info(this.toString() + " constructed by: ", lifecycleStackTrace);
    }

    public int countNodesInCache()
    {
        return all.size();
    }
    
    public void visitAllNodesInCache(CoreNodeUtility.INodeTester tester)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            
            Iterator<?> it = all.values();

            while(it.hasNext())
            {
                CoreNode node = (CoreNode) it.next();
                tester.processThisNode(node);
            }
        }
    }

    /**
     * Notifies this session's listeners immediately of the changes collected in the
     * temporary dirty data list, then clears that list. The notification is done synchronously.
     */
    public void doTemporaryDirtyDataNotification()
    {
        List<DirtyData> dd;
        
        synchronized(sessionLock)
        {
            checkHealth();
            
            // The list is copied and cleared under the lock, and listeners run outside it, so a
            // listener may change this session.
            if(temporaryDirtyDataList.isEmpty()) return;

            dd = new ArrayList<DirtyData>(temporaryDirtyDataList.getList());

            temporaryDirtyDataList.clear();
        }

        notifyListenersOfChangedDbids(myListeners, dd);
    }

    /**
     * This method tells all other sessions and their listeners when attributes of CoreNodes change in this session.
     * This only happens when the current session has been changed and is about to be committed.
     */
    private void notifySessions(List<CoreDataSession> allSessions, List dirtyData)
    {
        for (CoreDataSession childSession : allSessions)
        {
            try
            {
                if (trace.detail) trace.info("Notifying changes to " + childSession);
                childSession.changedDbids(dirtyData, this);
            }
            catch (ZombieException e)
            {
                //ignored because we are looping through more sessions than we strictly need to
            }
            catch (Exception e)
            {
                CJProduct.logFault("Exception while notifying " + childSession + " of changes.", e);
            }
        }
    }

    /**
     * This method tells all other sessions and their listeners when attributes of CoreNodes change in this session
     * at the FieldDataSession level. It is separate from regular sessions since this is data only at a field level.
     * It has to be run in the context of the initiating session to support changed dbids.
     * This only happens when the current session has been changed and is about to be committed.
     * @param dirtyData The dirty dbids for this session.
     */
    private void notifyFieldDataSession(FieldDataSession fds, List dirtyData )
    {
        try
        {
            if (fds != null)
            {
                if (trace.detail) trace.info("Notifying FieldDataSession for " + this.toString());
                fds.changedDbids(dirtyData);
            }
        }
        catch (Exception e)
        {
            CJProduct.logFault("Exception while notifying FieldDataSession for " + this.toString() + " of changes.", e);
        }
    }


    private void notifySessionChangeListeners(List<CoreDataSession> allSessions, List<DirtyData> dirtyData)
    {
        for (CoreDataSession childSession : allSessions)
        {
            ListenerList<SessionChangeListener> childListeners = childSession.myListeners;
            if (childListeners != null)
            {
                notifyListenersOfChangedDbids(childListeners, dirtyData);
            }
        }
    }

    private void notifyListenersOfChangedDbids(ListenerList<SessionChangeListener> listeners, List<DirtyData> dirtyDbids)
    {
        for(SessionChangeListener aListener : listeners)
        {
            if (aListener != null)
            {
                try
                {
                    aListener.changedDbids(dirtyDbids);
                }
                catch (ZombieException e)
                {
                    //ignored, because we are looping through more listeners than we strictly need to
                }
                catch(Exception e)
                {
                    CJProduct.logFault("Exception while notifying listener " + aListener + " of changes to " + this.toString() + ".", e);
                }
            }
        }
    }

    /**
     * Commits the changes in this session to the database and notifies listeners of the changed nodes.
     * @throws com.callazo.green.common.CJException if unable to write values to field (within field timeout period).
     */
    public void commitAndWait( long timeout )
            throws CJException
    {
        commit( null, true, timeout );
    }

    /**
     * Commits the changes in this session to the database and notifies listeners of the changed nodes.
     */
    public final void commit()
    {
        commit(null);
    }

    /**
     * Passing dontReleaseLocks ensures those CoreNodes will have their locks held until the next commit.
     *
     * @param dontReleaseLocks list of coreNodes, all of whose locks will not be released during commit operation
     */
    public void commit(List<CoreNode> dontReleaseLocks)
    {
        try
        {
            commit( dontReleaseLocks, false, 0 );
        }
        catch( CJException e )
        {
            CJProduct.logFault("Exception occurred during commit and was not expected or handled. ", e);
        }
    }

    /**
     * Shared commit path. When wait is true, the field writes are requested and waited for (up to
     * timeout milliseconds) before the database commit, and a CJException aborts the commit. When
     * wait is false, the field is told afterwards and nothing waits for it.
     */
    private void commit(List<CoreNode> dontReleaseLocks, boolean wait, long timeout)
            throws CJException
    {
        checkNotRootSession("commit");

        // notify field to commit
        if( wait )
        {
            boolean savedValue = false;
            CJServiceRequestCountMonitor monitor = null;

            // The request monitor is installed and automatic marking is switched off before the
            // field is notified. Every write request the field issues for this commit is then
            // counted by the monitor. savedValue keeps the previous auto-mark state so the finally
            // block below can restore it.
            synchronized(sessionLock)
            {
                if( fieldDataSession != null )
                {
                    monitor = new CJServiceRequestCountMonitor();
                    fieldDataSession.setRequestMonitor( monitor );
                    savedValue = fieldDataSession.setAutoMarkState( false );
                }
            }

            // The copy is taken before any work is done, so the field data session sees a stable
            // list even if dirtyDataList changes later. It is wrapped unmodifiable so the receiver
            // cannot alter the session's own record of changes.
            List<DirtyData> dirtyDataListCopy = Collections.unmodifiableList(new ArrayList<DirtyData>(dirtyDataList.getList()));

            if( trace.general ) trace.info( "Notify field to write data." );
            notifyFieldDataSession( fieldDataSession, dirtyDataListCopy );

            try
            {
                boolean fProcessedAll = monitor == null || monitor.waitForAllDone(timeout);
                if( trace.general )
                    trace.info( "Wait for field completed and " + ( fProcessedAll?"all":"not all") + " items were processed." );

                // A timeout is reported as a CJException before the database commit below has
                // started. The root session is therefore unchanged, but the field may already have
                // received some of the writes.
                if( !fProcessedAll )
                {
                    throw new CJException( "Not all items were processed by the field in time given. <"+ timeout + ">. ");
                }
            }
            catch( CJException e )
            {
                if( trace.on )
                    trace.error( "Failed to write data to field. ", e);
                throw e;
            }
            finally
            {
                // This restore runs on success, on timeout and on any exception, so the field data
                // session never keeps this commit's monitor or the disabled auto-mark state. The
                // null check is there because the field data session may have been closed while
                // this thread waited outside the lock.
                synchronized (sessionLock)
                {
                    if( fieldDataSession != null )
                    {
                        fieldDataSession.setRequestMonitor(null);
                        fieldDataSession.setAutoMarkState(savedValue);
                    }
                }
            }
        }

        List<CoreDataSession> allSessions;
        List<DirtyData> dirtyDataListCopy;

        // Commits are serialized across all sessions by the static commitLock, and the session
        // lock is always taken inside it, never the reverse. Copying into the root session then
        // nests the root session's lock inside both. Keeping this order (commitLock, then
        // sessionLock, then root sessionLock) is what prevents two committing sessions from
        // deadlocking each other.
        synchronized(commitLock)
        {
            synchronized(sessionLock)
            {
                checkHealth();
                checkNotReadOnly();

                // With nothing dirty, the commit still releases this session's locks (except those
                // in dontReleaseLocks) and then returns. Listeners and on-commit handlers are not
                // run.
                if (dirtyDataList.isEmpty())
                {
                    getRootSession().releaseLocks(sessionId, dontReleaseLocks);
                    return;
                }

                if(trace.verbose) trace.info("Entering commit for " + toString());

                // Audit details are flushed while both locks are held, before the data is copied
                // to the root session, so each audit entry is written before its changes become
                // visible to other sessions.
                flushAuditDetails();

                allSessions = Collections.unmodifiableList(getRootSession().getAllSessions());
                dirtyDataListCopy = Collections.unmodifiableList(new ArrayList<DirtyData>(dirtyDataList.getList()));

                try
                {
                    // Overrides must be computed before the copy into the root session. The copy
                    // replaces the session's node data, and delta info that has not been moved to
                    // the root-session master by then is lost. See computeDeltaOverrides.
                    computeDeltaOverrides(newNodes);
                    computeDeltaOverrides(cows);
                    // The root session's lock is held across all three copies and the equipment
                    // cache transfer. Other threads therefore see either none or all of this
                    // session's new, changed and deleted nodes.
                    synchronized(getRootSession().sessionLock)
                    {
                        getRootSession().copyNewNodes(newNodes);
                        getRootSession().copyCows(cows);
                        getRootSession().copyDeletedNodes(deletedNodes);
                        
                        RootSessionEquipmentAndDeviceCache.copyChanges(eqAndDeviceCache);
                        eqAndDeviceCache.clear();
                    }
                    // Overrides are cleared after the copy so that reusing this session for
                    // another commit cannot write the same override twice.
                    removeDeltaOverrides(newNodes);
                    removeDeltaOverrides(cows);
                    // Other sessions are told about the changes while commitLock is still held.
                    // The next commit cannot start until every session has applied this one's
                    // dirty data.
                    notifySessions(allSessions, dirtyDataListCopy);
                    getRootSession().releaseLocks(sessionId, dontReleaseLocks);
                    // The change lists are cleared only after the copy, the notifications and the
                    // lock release have all succeeded. If anything above throws, the catch block
                    // shuts the server down rather than leaving a half-applied commit.
                    cows.clear();
                    deletedNodes.clear();
                    newNodes.clear();
                    dirtyDataList.clear();
                }
                catch(Throwable t)
                {
                    String msg = "Catastrophic exception during commit. Halting server to protect integrity of the database.";
                    if (trace.general) trace.error(msg, t);

                    getRootSession().logCriticalError(ErrorNumber.DATABASE_OPERATION_FAILED, msg + CJIO.traceToString(t));

                    //close the root session
                    getRootSession().close();

                    // and now close the database altogether
                    Core.fatalError(msg, t);
                }

                // No exceptions should reach here - or serious workflow errors may occur
                linkTable.commitChanges();   // commit the LinkTable changes
            }
        } // for commitLock

        // When wait is set, the field was already notified and waited for before the database
        // commit. Notifying it again here would issue the writes twice.
        if(!wait)
        {
            // tell field to perform writes
            notifyFieldDataSession(fieldDataSession, dirtyDataListCopy);
        }

        // Session change listeners are called outside both locks, using the copied dirty list. A
        // listener may therefore open, query or commit other sessions without deadlocking against
        // this commit.
        notifySessionChangeListeners(allSessions, dirtyDataListCopy);

        if(onCommitList != null)
        {
            // Handlers run in the order they were added and the list is emptied afterwards, so
            // each handler runs for exactly one commit. One handler's exception is logged and does
            // not stop the handlers after it.
            synchronized(onCommitList)
            {
                Iterator<OnCommitHandler> it = onCommitList.iterator();
                while(it.hasNext())
                {
                    OnCommitHandler task = it.next();
                    try
                    {
                        task.doWork();
                    }
                    catch(Exception e)
                    {
                        String msg = "Error executing \"on commit\" handler for " + this.toString() + ".  Reason: ";
                        CJProduct.logFault(msg, e);
                        logError(ErrorNumber.UNKNOWN, msg, e);
                    }
                }
                onCommitList.clear();
            }
        }

        // Whether the root session is written through to storage on every commit is decided by the
        // server configuration, not by this session.
        if (CoreDatabaseServer.implicitlyCommitRootToDB())
            getRootSession().commitRootToDB();

        if(trace.verbose) trace.info("Exiting commit for " + toString());
    }

    /**
     * Safety net for sessions that were never closed. Closing here releases the locks that the
     * root session still holds for this session id. The creation and close stack trace is logged
     * so the place that leaked the session can be found.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        if(isHealthy())
        {
            close();
            if(CJProduct.isDeveloper() || lifecycleStackTrace != null)
                CJProduct.logFault("Finalizer has closed data session.", lifecycleStackTrace);
        }
    }

    /**
     * Closes this CoreDataSession so that it cannot be modified, searched, etc. anymore. Closing a
     * session tells the cache manager that the objects in this session are no longer in use, though
     * they may be gone all together since the CoreNode objects are weakly referenced.
     * Closing an already closed session does nothing.
     */
    public void close()
    {
        synchronized(sessionLock)
        {
            // Returning early keeps a second close from wrapping the lifecycle trace again and
            // from releasing locks a second time.
            if (dead) return;   // Already dead, do not get the lifeCycle stack trace again

            // The locks are released before the session is marked dead, while the session id is
            // still considered active.
            getRootSession().releaseLocks(sessionId, null);

            if (trackStacks || trace.on || lifecycleStackTrace != null)
                lifecycleStackTrace = new Throwable(this.toString() + " Close Stack Tracer (closed on " +
                    new Date() + ")", lifecycleStackTrace);


            dead = true;
        }

        // The session is removed from the root's list only after it is marked dead. A commit in
        // another thread that still iterates it gets a ZombieException, which notifySessions
        // ignores.
        getRootSession().removeChildSession(this);

        // With trackStacks on, every cached node is recorded weakly, so getUndeadSize can report
        // nodes that stay reachable after the session closed.
        if (trackStacks)
        {
            Iterator<CoreNode> it = all.values();
            while (it.hasNext())
            {
                addUndeadNode(it.next());
            }
        }

        if( fieldDataSession != null )
            fieldDataSession.close();

        // Delete nodes
        root = null;
        all = null;
        cows = null;
        newNodes = null;
        deletedNodes = null;
        dirtyDataList = null;
        temporaryDirtyDataList = null;
        myListeners = null;
        fieldDataSession = null;
        globalRefNodes = null;
        onCommitList = null;
        auditLog = null;
        altLocationAuditListMap = null;
        linkTable = null;
    }

    /**
     * Closes the field data session and drops it from this session.
     */
    public void closeFieldDataSession()
    {
        synchronized(sessionLock)
        {
            checkHealth();
            fieldDataSession.close();
            fieldDataSession = null;
        }
    }

    
    /**
     * Weakly associates a handler with this area of the tree.
     */
    public void useFieldDataSession()
    {
        useFieldDataSession(null);
    }

    private void useFieldDataSession(FieldDataSession protoFDS)
    {
        synchronized (sessionLock)
        {
            checkHealth();
            if (fieldDataSession != null)
                return;

            if (protoFDS != null)
                fieldDataSession = new FieldDataSession(this, protoFDS);
            else
                fieldDataSession = new FieldDataSession(this);
        }
    }

    /**
     * Aborts a field data session if one exists but does nothing otherwise.
     */
    public void abortFieldDataSession()
    {
        synchronized (sessionLock)
        {
            checkHealth();
            if (fieldDataSession != null)
                fieldDataSession.close();
            fieldDataSession = null;
        }
    }

    /**
     * Gets the state of the field.
     * @return true if field exists, otherwise false
     */
    public boolean hasFieldDataSession()
    {
        return fieldDataSession != null;
    }

    /**
     * This is a proxy method to the field method of the same name.
     * @param expiration The length of time before a value is considered old.
     * @param threshold The length of time before a read request is delayed if write needs to be performed.
     */
    public void setFreshnessLimits( int expiration, int threshold )
    {
        synchronized( sessionLock )
        {
            checkHealth();
            if( fieldDataSession != null )
                fieldDataSession.setFreshnessLimits( expiration, threshold );
        }
    }

    /**
     * Bits in bitmask: 1 waits for completion, 2 ignores busy, 8 refreshes the whole subtree, and
     * 0x10 requests PARSTAMP priority. For example, 9 waits and refreshes the tree. Returns false
     * when there is no field data session.
     */
    boolean makeFresh( CoreNode node, int bitmask, long timeout)
            throws CJException
    {
        checkHealth();

        if( fieldDataSession == null ) return false;

        // bitmask: 1 = wait, 2 = ignore busy, 8 = whole tree, 0x10 = PARSTAMP priority
        boolean fWait = (bitmask & MakeFreshConstants.WAIT) == MakeFreshConstants.WAIT;
        boolean fTree = (bitmask & MakeFreshConstants.TREE) == MakeFreshConstants.TREE;
        boolean fIgnoreBusy = (bitmask & MakeFreshConstants.IGNOREBUSY) == MakeFreshConstants.IGNOREBUSY;
        int nPriority = -1;
        if( (bitmask & MakeFreshConstants.PRIORITY_HIGH) == MakeFreshConstants.PRIORITY_HIGH )
            nPriority = FieldPriority.PARSTAMP.intValue();

        // A wait with a non-negative timeout is done here with a request monitor, and the field
        // call itself is made without waiting. A negative timeout with the wait bit set falls
        // through to the else branch, where the field data session does the waiting itself.
        if(fWait && timeout > -1)
        {
            CJServiceRequestCountMonitor monitor=null;

            synchronized(sessionLock)
            {
                if(fieldDataSession!=null)
                {
                    monitor = new CJServiceRequestCountMonitor();
                    fieldDataSession.setRequestMonitor(monitor);
                }
            }

            // the time spent issuing the requests is taken off the timeout used for waiting
            long startTime = System.currentTimeMillis();
            try
            {
                if(fTree)
                {
                    fieldDataSession.makeTreeFresh( node, false, fIgnoreBusy, nPriority );
                }
                else
                {
                    fieldDataSession.makeFresh( node, false, fIgnoreBusy, nPriority );
                }
            }
            catch( CJException e )
            {
                if( trace.detail )
                    trace.info( "Failed to make node " + node + " fresh " );
                throw e;
            }

            long stopTime = System.currentTimeMillis();
            // The time spent issuing requests is subtracted from the wait budget, with a floor of
            // 0. For example, timeout 5000 and duration 1200 leave 3800 ms for waitForAllDone. A
            // duration of 6000 leaves 0.
            long duration = stopTime - startTime;
            timeout = duration < timeout? timeout - duration : 0;

            if( trace.detail )
                trace.info("makeFresh - makeTreeFresh Duration: " + duration + " Timeout: " + timeout );

            boolean fProcessedAll = false;
            if(monitor!=null)
            {
                try
                {
                    fProcessedAll = monitor.waitForAllDone(timeout);
                }
                catch (CJException e)
                {
                    if( trace.detail )
                        trace.info( "Failed to make node " + node + " fresh " );
                    throw e;
                }
                // The monitor is removed only after a successful wait. If waitForAllDone throws,
                // it stays installed on the field data session.
                synchronized(sessionLock)
                {
                    if( fieldDataSession != null )
                        fieldDataSession.setRequestMonitor(null);
                }
                return fProcessedAll;
            }
            return fProcessedAll;
        }
        else
        {
            try
            {
                if( fTree )
                {
                    fieldDataSession.makeTreeFresh( node, fWait, fIgnoreBusy, nPriority );
                    return true;
                }
                else
                {
                    return fieldDataSession.makeFresh( node, fWait, fIgnoreBusy, nPriority );
                }
            }
            catch( CJException e )
            {
                if( trace.detail )
                    trace.info("Failed to make node " + node + " fresh ", e );
                throw e;
            }
        }
    }

    /**
     * This is a proxy method to the field method of the same name.
     * @param forceUpload upload all points.
     * @param waitForReturn wait for requests to complete.
     * @param priority The priority to set values at. Used in conjunction with upload.
     */
    public boolean getDeferredNodes( long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority )
            throws CJException
    {
        return getDeferredNodes(timeout, forceUpload, waitForReturn, priority, false);
    }

    /**
     * This is a proxy method to the field method of the same name.
     * @param forceUpload upload all points.
     * @param waitForReturn wait for requests to complete.
     * @param priority The priority to set values at. Used in conjunction with upload.
     */
    public boolean getDeferredNodesIgnoreBusy( long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority )
            throws CJException
    {
        return getDeferredNodes(timeout, forceUpload, waitForReturn, priority, true);
    }

    /**
     * Requests deferred field values. When waitForReturn is set, a request monitor counts the
     * issued requests and the method waits for them for what is left of timeout. A negative
     * timeout is passed on unchanged. Without waiting, the result is always false.
     */
    private boolean getDeferredNodes( long timeout, boolean forceUpload, boolean waitForReturn, FieldPriority priority, boolean ignoreBusy)
            throws CJException
    {
        checkHealth();

        if( fieldDataSession == null ) return false;

        if( trace.detail )
            trace.info("CDS::GetDeferredNodes timeout=" + timeout + " forceUpload=" + forceUpload + " wait=" + waitForReturn + " priority=" + priority);

        CJServiceRequestCountMonitor monitor=null;
        if( waitForReturn )
        {
            synchronized(sessionLock)
            {
                monitor = new CJServiceRequestCountMonitor();
                fieldDataSession.setRequestMonitor( monitor );
            }
        }

        long startTime = System.currentTimeMillis();
        fieldDataSession.getDeferredNodes(forceUpload, false, priority.intValue(), ignoreBusy);
        long stopTime = System.currentTimeMillis();
        long duration = stopTime - startTime;
        // The budget shrinks by the time spent issuing the requests, with a floor of 0. For
        // example, 3000 ms with 500 ms spent leaves 2500 ms. Negative timeouts are left as they
        // are.
        if( timeout > -1 )
            timeout = duration < timeout? timeout - duration : 0;

        if( trace.detail )
            trace.info("getDeferredNodes - after FDS  Duration: " + duration + " Timeout: " + timeout );

        if(monitor!=null)
        {
            boolean fProcessedAll = false;
            try
            {
                fProcessedAll = monitor.waitForAllDone(timeout);
            }
            finally
            {
                synchronized(sessionLock)
                {
                    if( fieldDataSession != null )
                        fieldDataSession.setRequestMonitor(null);
                }
            }
                if( trace.detail )
                    trace.info("CDS::GetDeferredNodes returns " + fProcessedAll);

                return fProcessedAll;
        }
        if( trace.detail )
                    trace.info("CDS::GetDeferredNodes returns false");
        return false;
    }

    void downloadNow( CoreNode node )
    {
        checkHealth();
        if( fieldDataSession != null )
        {
            fieldDataSession.downloadNow( node );
        }
    }

    /*
     * This is an accessor method for the fieldDataSession object.
     */
    public FieldDataSession getFieldDataSession()
    {
        return fieldDataSession;
    }


    /**
     * Determines whether a node is marked for add, modify or delete.
     *
     * @return true if any node was added, modified or deleted in this session, false otherwise.
     */
    public boolean hasModifiedNode()
    {
        checkNotRootSession("hasModifiedNode");
        synchronized(sessionLock)
        {
            checkHealth();
            
            boolean hasChange = !(cows.isEmpty() && newNodes.isEmpty() && deletedNodes.isEmpty());
            return hasChange;
        }
    }


    /**
     * Register a listener that will be notified of changes made to all nodes in this session.
     * A listener can receive notifications for more than one session. In general the listener should
     * be removed when the session for which it listens is closed.
     *
     * @param aListener listener.
     */
    public void registerListener(SessionChangeListener aListener)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            myListeners.add(aListener);
        }
    }

    /**
     * Removes a previously registered listener,
     *
     * @param aListener - listener
     */
    public void removeListener(SessionChangeListener aListener)
    {
        synchronized(sessionLock)
        {
            if(!isHealthy())
                return;
            myListeners.remove(aListener);
        }
    }

    /**
     * Only nodes that are temporary, newly created and still have a non-positive transient dbid
     * can be removed this way. They were never written, so they are unlinked from their parent and
     * dropped from the cache, with no delete record.
     */
    private void deleteTemporaryNode(BaseNode node, boolean isTempNotification)
            throws CoreDatabaseException
    {
        BaseNode parent = (BaseNode) node.getParent();
        if (parent == null)
            throw new CoreDatabaseException(" Parent not found for :" + node);

        if (!node.getNewlyCreated())
            throw new CoreDatabaseException(" Only newly created nodes can be deleted ");

        if (node.getDbid() > 0)
            throw new CoreDatabaseException(" Only transient nodes (with dbid < 0) can be deleted ");


        if (trace.verbose) trace.info("Cache size :"+all.size()+", Number of TMP children for "+parent+":" + parent.children.size());

        parent.removeFromListOfChildren(node);
        addToDirtyDataList(parent, CoreNode.CHILD, isTempNotification);

        removeTempNodeTreeFromCache(node,isTempNotification);

        if (trace.verbose) trace.info("Cache size :"+all.size()+", Number of TMP children for "+parent+":"+ parent.children.size());

    }

    /**
     * Removes the subtree depth first. Only nodes whose children list was loaded get a DELETE
     * dirty entry. Nulling parent and children breaks the references so the pruned nodes can be
     * collected.
     */
    private void removeTempNodeTreeFromCache(BaseNode node, boolean isTempNotification)
    {
        // Prune the tree defined by node from the cache. Make the parent null to make it eligible for GC.
        if (node.children != null)
        {   // Remove the children from the tree
            Iterator<? extends BaseNode> it = node.children.iterator();
            while (it.hasNext())
            {
                BaseNode aChild = it.next();
                removeTempNodeTreeFromCache(aChild, isTempNotification);
            }
            node.children = null;

            addToDirtyDataList(node,CoreNode.DELETE, isTempNotification);
        }
        // remove the parent and the parent link
        node.parent = null;

        if (trackStacks)
            addUndeadNode(node);

        all.remove(node);
    }

    /**
     * Marks every node of a subtree as deleted (children before parents) and removes it from the
     * cache. A node with loaded children also gets the child-deleted flag, so callers filter it
     * out.
     */
    protected void removeTreeFromCache(BaseNode node)
    {
        if (node.children != null)
        {   // Remove the children from the tree
            Iterator<? extends BaseNode> it = node.children.iterator();
            while (it.hasNext())
            {
                final BaseNode aChild = it.next();
                removeTreeFromCache(aChild);
            }
            node.setChildDeleted(true);
            node.children = null;
        }
        removeNodeFromCache(node);
    }

    protected void removeNodeFromCache(BaseNode node)
    {
        // Flag this node as M4D
        node.setMarkedForDelete(true);
        pruneNodeFromCache(node);
    }

    /*
        Prune the tree defined by node from the cache. Make the parent null to make it eligible for GC.
        So be careful when calling this routine.
    */
    protected void pruneTreeFromCache(BaseNode node)
    {
        if (node.children != null)
        {   // Remove the children from the tree
            Iterator<? extends BaseNode> it = node.children.iterator();
            while (it.hasNext())
            {
                final BaseNode aChild = it.next();
                pruneTreeFromCache(aChild);
            }
            // We don't want to modify the children list
            node.children = null;
        }
        pruneNodeFromCache(node);
    }

    /**
     * Removing the global reference name too keeps refname lookups from returning a node that is
     * no longer cached.
     */
    protected void pruneNodeFromCache(BaseNode node)
    {
        // Remove our parent link and our presence in the cache.
        node.parent = null;
        if (trackStacks)
            addUndeadNode(node);

        all.remove(node);
        refreshGlobalRefNodesCache(node.getReferenceName(), null, node);
    }

    public void deleteWithTempNotification(CoreNode iNode)
            throws CoreDatabaseException
    {
        synchronized (sessionLock)
        {
            checkHealth();
            deleteNodeTreeHelper((BaseNode)iNode, true);
        }
    }

    /**
     * Order matters here. Locks are taken on the parent and the whole subtree before any
     * pre-delete handler runs, and all handlers run before fixupDeleteTree changes anything. A
     * lock failure therefore leaves the tree untouched.
     */
    void deleteNodeTreeHelper(BaseNode node, boolean isTempNotification)
            throws CoreDatabaseException
    {
        checkNotRootSession("deleteNodeTree");
        synchronized(sessionLock)
        {

            checkHealth();
            // Deleting a node that is already marked for delete does nothing, so repeat calls are
            // harmless.
            if ( node.getMarkedForDelete() ) return;

            node.setHasUserChangedValue(true);

            if (node.getIsTemporaryNode())
            {
                deleteTemporaryNode(node, isTempNotification);
                return;
            }
            if (node.getIsXMLOnlyNode())
                throw new CoreNodeDeletedException("XML Only nodes cannot be deleted");

            // Nodes under a master (blob or delta) are not deleted one by one. The master is
            // modified and marked to precommit, and it rewrites its serialized children at commit.
            BaseNode master = node.getMaster();
            if (master != null)
            {
                if ( node.getIsDeltaChild() )
                    throw new CoreDatabaseException("Delta children cannot be deleted");
                
                String nodeFullPath = null;
                // Only nodes outside tree type 0 can have links to clean up, so the path is
                // computed only for them.
                if(node.getTreeType() != 0)
                    // 0 is for regular tree, no cleanupAllLinks need to be done if regular tree.
                    nodeFullPath=node.getPath();
                
                modifyCoreNode(master, CoreNode.CHILD);
                node.setMarkedForDelete(true);
                master.setMasterNeedsPrecommit( true );

                // Entire tree cleanup is done here.
                if(nodeFullPath!=null)
                    linkTable.cleanupAllLinks(this,nodeFullPath);
            }
            else
            {
                if (!node.isRootNode())
                {
                    BaseNode parent = (BaseNode)node.getParent();
                    parent.acquireLock();
                }
                acquireDeleteLocksHelper( node );
                preDeleteHelper( node );
                fixupDeleteTree(node, false, isTempNotification);
            }
            node.doTreeChangeHandler();
            addToDirtyDataList( node, CoreNode.DELETE, isTempNotification);
            if (!node.isRootNode())
            {
                BaseNode parentNode = (BaseNode)node.getParent();
                addToDirtyDataList( parentNode, CoreNode.CHILD, isTempNotification);
                // A parent that is itself being deleted needs no bookkeeping. Otherwise the
                // child-deleted flag tells child lookups to filter out marked nodes.
                if(!parentNode.getMarkedForDelete())
                {
                    parentNode.setChildDeleted(true);
                    if (parentNode.getChildren().isEmpty())
                        parentNode.setFlag(CoreNode.HAS_CHILDREN, false);
                    parentNode.refreshChildrenCats();
                }
            }
        } // synchronized block
    }

    /**
     * Recursive part of a delete. Children of blob masters, delta masters and mount points are not
     * walked. Blob and delta children live in the serialized data, which is dropped instead. Mount
     * point children are not visited at all.
     */
    protected void fixupDeleteTree(BaseNode node, boolean onlyCleanLinkTableForGlobalRefs, boolean isTempNotification)
    {
        List<CoreNode> children = null;

        if(node.getIsBlobMaster() || node.getIsDeltaMaster())
            serializeManager.removeSerializedData(node);
        else if(!node.getIsMountPoint())
            children=node.getChildren();

        // A node created in this session is just forgotten. An existing node is queued in
        // deletedNodes so that commit removes it from the root session.
        if(node.getNewlyCreated())
            newNodes.remove(node);
        else
            deletedNodes.add(node);

        if(children != null)
        {
            Iterator it = children.iterator();
            while(it.hasNext())
                fixupDeleteTree((BaseNode)it.next(), true, isTempNotification);
        }
        try
        {
            node.deleteNode();
        }
        catch(CoreDatabaseException ex)
        {
            CJProduct.logFault("deleteNode failed for " + node, ex);
        }
        refreshGlobalRefNodesCache(node.getReferenceName(), null, node); // after deleteNode so node is dirty
        if(node.hasMaster())
            markDescendantModified((BaseNode)node.getParent()); // after deleteNode so node is dirty

        // The top node cleans links for its path unconditionally. Descendants clean up only when
        // their reference name is global, because the links of other descendants are covered by
        // the top node's path cleanup.
        if(node.getTreeType() != 0 && (!onlyCleanLinkTableForGlobalRefs || RefName.isGlobal(node.getReferenceName())))
            linkTable.cleanupAllLinks(this,node.getPath());

        node.setMarkedForDelete(true);
        addToDirtyDataList(node, CoreNode.DELETE, isTempNotification);
    }
    /**
     * Pre-delete handlers run over the same nodes as the lock pass, parents before children, and
     * they must finish before any node is changed.
     */
    private void preDeleteHelper( BaseNode node)
    {
        node.doPreDeleteHandler();
        if(!(node.getIsBlobMaster() || node.getIsDeltaMaster() || node.getIsMountPoint()))
        {
            Iterator it = (node.getChildren()).iterator();
            while(it.hasNext())
                preDeleteHelper( (BaseNode)it.next() );
        }
    }
    /**
     * Every node that is about to be deleted is locked before anything changes. If a lock cannot
     * be obtained, the delete stops with nothing modified.
     */
    private void acquireDeleteLocksHelper(BaseNode node)
    {
        node.acquireLock();

        if(!(node.getIsBlobMaster() || node.getIsDeltaMaster() || node.getIsMountPoint()))
        {
            Iterator it = (node.getChildren()).iterator();
            while(it.hasNext())
                acquireDeleteLocksHelper((BaseNode)it.next());
        }
    }

    /**
     * Tells this CoreNode that its attributes changed. Used to notify other sessions of changed that
     * occurred during a commit().
     *
     * @param dirtyDbids  is a list of DirtyData objects that have changed from another session.
     * @param initiatingSession  is the session that did the commit() and so initiated the CoreNode change.
     */
    public void changedDbids(List<DirtyData> dirtyDbids, CoreDataSession initiatingSession)
    {
        synchronized (sessionLock)
        {
            // The dead check comes first because all is null after close. A session with nothing
            // cached has nothing to refresh.
            if (dead || all.isEmpty())
                return;
            if (trace.detail) trace.info("Doing changed dbids for " + toString());

            Iterator it = dirtyDbids.iterator();
            while (it.hasNext())
            {
                DirtyData dDbid = (DirtyData) it.next();

                BaseNode node = (BaseNode) all.get(dDbid.getDbidObject());

                // Handles the Delete Delta Children cache reset case.
                if (this != initiatingSession && dDbid.getIsDeltaMaster() && dDbid.hasAttrChanged(CoreNode.DELETE))
                {
                    if (trace.verbose) trace.info("changedDbids, removing blob/delta children from cache:" + node);
                    resetDeltaMasterChildren(dDbid.getDbidObject());
                }

                if (node != null)
                {
                    if (dDbid.hasAttrChanged(CoreNode.DELETE))
                    {
                        if (trace.verbose) trace.info("changedDbids, removeTreeFromCache :" + node);
                        if (this != initiatingSession)
                        {
                            try
                            {
                                // The parent is flagged so its child lists are filtered for the
                                // removed node. Nodes without a parent end up in the catch below.
                                BaseNode parent = (BaseNode) node.getParent();
                                parent.setChildDeleted(true);
                            }
                            catch (Exception e)
                            {
                                //Might be a client device that doesn't have a parent
                            }
                            removeNodeFromCache(node);
                        }
                    }
                    else
                    {
                        if (node.hasMaster())
                        {
                            // For nodes under a master, the committed data becomes the new
                            // baseline. The committing session promotes its own data (delta
                            // children only), and other sessions take the data carried in the
                            // DirtyData.
                            if (this == initiatingSession)
                            {
                                if (node.getIsDeltaChild())
                                    node.real = node.getDbNodeData();
                            }
                            else
                            {
                                node.real = dDbid.getData();
                            }

                            node.setDbNodeData(node.real);
                        }
                        if (dDbid.hasAttrChanged(CoreNode.REFERENCE_NAME) && this != initiatingSession)
                        {
                            if (trace.verbose) trace.info("changedDbids, ref-name change :" + node);
                            refreshGlobalRefNodesCache(node);
                        }

                        // Dropping the children list makes the next child access reload it from
                        // the root session. Mount points and nodes with only temporary children
                        // are skipped, because their lists are not built from the root session.
                        if (dDbid.hasAttrChanged(CoreNode.CHILD) && !node.getIsMountPoint() && !node.getHasTempChildrenOnly())
                        {
                            if (this != initiatingSession)
                            {
                                if (trace.verbose) trace.info("changedDbids, setting children to null for :" + node);
                                node.children = null;
                                node.setHasAllChildren(false);

                                // If a delta master get a definition change, then we need to notify the blob children
                                if (node.getIsDeltaMaster() && dDbid.hasAttrChanged(CoreNode.DEFINITION))
                                {
                                    resetDeltaMasterChildren(dDbid.getDbidObject());
                                }
                            }
                        }
                        if (dDbid.hasAttrChanged(CoreNode.PARENT_DBID))
                        {
                            if (this != initiatingSession)
                            {
                                if (trace.verbose) trace.info("changedDbids, clearing parent for :" + node);
                                // Clearing up the parent reference will make it so a new one
                                // will get created
                                node.parent = null;
                            }
                        }

                        node.handleChange(dDbid);
                    }

                }
            }
        }
    }

    /**
     * Delta children are cached under dbids derived from their master's dbid. Every cached node
     * whose master part equals masterDbid is marked deleted and removed through the iterator, so
     * the next access rebuilds it from the current definition.
     */
    void resetDeltaMasterChildren(long masterDbid)
    {
        Iterator<BaseNode> it = all.values();
        while (it.hasNext())
        {
            BaseNode baseNode = it.next();
            // Remove it only if it is a child of a delta master
            long dbid = CoreDbid.getMasterPartOfComputedDbid(baseNode.getDbid());
            if (masterDbid == dbid)
            {
                baseNode.setMarkedForDelete(true);   // mark for delete so other components don't get confused
                it.remove();
            }
        }
    }

    /**
     * Re-keys the node after a rename seen from another session. It is removed under its old entry
     * and added again only if the new name is global.
     */
    private void refreshGlobalRefNodesCache(CoreNode node)
    {
        globalRefNodes.remove(node);
        refreshGlobalRefNodesCache(null, node.getReferenceName(), node);
    }

    /**
     * This method will add and delete refNames from the global refnames map. The
     * old ref name is deleted and the new ref name is added, each only if it is global.
     *
     * @param oldRefName the reference name to be removed
     * @param newRefName the ref name to be added.
     * @param node the node to be added to the global ref names table
     */
    void refreshGlobalRefNodesCache(String oldRefName, String newRefName, CoreNode node)
    {
        if (oldRefName != null && RefName.isGlobal(oldRefName))
        {
            globalRefNodes.remove(oldRefName);
        }

        if (newRefName != null && RefName.isGlobal(newRefName))
        {
            globalRefNodes.put(newRefName, node);
        }
    }

    /**
     * Returns this node's root. Under normal circumstances, this is the Green root.
     *
     * @return CoreNode root.
     */
    public CoreNode getRoot()
    {
        synchronized(sessionLock)
        {
            checkHealth();

            if (root == null)
            {
                root = loadRoot();
            }

            return root;
        }
    }

    /**
     * A session's root is a new node built from the root session's data for the same node, not the
     * root session's own node object.
     */
    protected BaseNode loadRoot()
    {
        root = getNodeFactory().createNode(getRootSession().getRoot().getDbNodeData());
        all.put(root);
        return root;
    }


    /**
     * This method returns the location of entities that reside under the Green /trees/system.
     *
     * @return CoreNode
     */
    public CoreNode getSystemLocation()
    {
        return HSUtil.getRealRoot( this );
    }


    /**
     * Builds a delta child on demand. The definition master's serialized children must be loaded
     * first, so that the definition node for the computed dbid exists. Delta info is taken from
     * the cached master, or failing that from the root session's master, loading its children if
     * needed.
     */
    private BaseNode createDeltaChild( long dbid, BaseNode masterNode
            ) throws CoreNotFoundException
    {
        // Load the definitions of children of the master.
        // Return the master's definition node.
        CoreNode defMaster = findDefNodeForDeltaMaster( masterNode );
        defMaster.getSession().loadSerializedChildren( (BaseNode)defMaster );

        // Load the Delta Info for the master - we need to create Delta children.
        // Take it from the cache or the root session
        DeltaInfo deltaInfo = masterNode.getDeltaInfo();
        if (deltaInfo == null)
        {
            BaseNode rootSessionMasterNode = (BaseNode)getRootSession().getCorrespondingCoreNode( masterNode );
            deltaInfo = rootSessionMasterNode.getDeltaInfo();
            if (deltaInfo == null) 
            {
                getRootSession().loadChildren(    // Make sure the Delta Info is loaded.
                        rootSessionMasterNode);
                deltaInfo = rootSessionMasterNode.getDeltaInfo();
            }
        }

        // Now, create a delta node corresponding to this instance node
        // by finding the def node corresponding to the dbid
        long defDbid = CoreDbid.getComputedDbidForNewMaster(dbid, defMaster.getDbid());

        // Search in current session first and then in the ROOT session.
        BaseNode defNode = (BaseNode)findInCache(defDbid);
        if (defNode == null)
        {
            defNode = (BaseNode)(getRootSession().getNode(defDbid));
        }
        // The parent of the instance node will be different than the parent of the definition node in the following 2 cases:
        //    1.  object overrides in a blob/equipment
        //    2.  blob/equipment instantiation in a node that isn't the root of a delta subtree ( and or is a blob/equipment instance itself)

        BaseNode defNodeParent = (BaseNode)defNode.getParent();
        long deltaParentDbid;
        // When the definition's parent is the blob master, the new node is an override directly
        // under the instance, so its parent is the instance master. Otherwise the parent dbid is
        // mapped into the instance's dbid space.
        if (defNodeParent.getIsBlobMaster())
        {   // Case 1
            deltaParentDbid = masterNode.getDbid();
        }
        else
        {
            deltaParentDbid = CoreDbid.getComputedDbidForNewMaster(defNode.getParent(), masterNode);
        }
        return createDeltaChild(dbid, deltaParentDbid, defNode, deltaInfo);
    }


    /**
     * Retrieves the CoreNode with the specified index.
     *
     * @param dbid - index of the node.
     * @return CoreNode
     * @throws CoreNotFoundException if the node cannot be found in the database
     */
    public CoreNode getNode(long dbid)
            throws CoreNotFoundException
    {
        return getNode(dbid, false);
    }
    
    /**
     * Retrieves the CoreNode with the specified dbid.
     *
     * @param dbid dbid of the node.
     * @param ignoreDeleted if true, a node marked for delete is returned as well.
     * @return CoreNode
     * @throws CoreNotFoundException if the node cannot be found in the database.
     */
    CoreNode getNode(long dbid, boolean ignoreDeleted)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            CoreNode node = all.get(dbid);
            
            // A delta child that is marked deleted is treated as not cached, so it is rebuilt from
            // its definition. A deleted ordinary node stays and is rejected below.
            if ((node == null)  || (node.getIsDeltaChild() && node.getMarkedForDelete()))    // Not in cache or marked for delete in cache
            {
                // A computed dbid can only be resolved through its master. The master is fetched
                // first (recursively), then the descendant is built or deserialized from it.
                if(CoreDbid.isComputedDbid(dbid))
                {
                    // The node is a descendant of a master; load the master first
                    // and then the descendant from it.
                    long masterDbid = CoreDbid.getMasterPartOfComputedDbid( dbid );
                    CoreNode master = getNode(masterDbid, ignoreDeleted);
                    node = loadDescendantOfMaster((BaseNode)master, dbid);
                    
                }
                if(node == null)
                    node = loadNode(dbid);
            }
            
            if( node == null )
                throw new CoreNotFoundException( "Node with dbid " + CoreDbid.toString( dbid ) + " not found in database");
            
            if(!ignoreDeleted && node.getMarkedForDelete())
                throw new CoreNotFoundException( "Node with dbid " + CoreDbid.toString(dbid) + " has been deleted in this session");
        
            return node;
        } // synchronized block
    }

    protected CoreNode loadDescendantOfMaster( BaseNode master, long dbid ) throws CoreNotFoundException
    {
        // Blob dbids cannot be created from a master here. Returning null makes getNode fall back
        // to loadNode.
        if( CoreDbid.isDeltaBlobDbid( dbid ) )
        {
            // it is a blob descendent so we can simply return as the node cannot be instantiated
            // at this node data node.
            return null;
        }

        if( master.getIsDeltaMaster() )
            return createDeltaChild( dbid, master );
        else
        {
            loadSerializedChildren( master );
            return all.get( dbid );
        }
    }

    protected CoreNode loadNode(long dbid)
            throws CoreNotFoundException
    {
        return createCoreNodeFromData(((BaseNode)getRootSession().getNode(dbid)).getRealNodeData());
    }

    /**
     * Retrieves the CoreNode with the specified refname
     *
     * @param refName refName of the node
     * @return CoreNode
     * @throws CoreNotFoundException if the node cannot be found in the database
     */
    public CoreNode getNode( String refName )
        throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            CoreNode node = getNodeHelper( refName );
            if( node.getMarkedForDelete() )
                throw new CoreNotFoundException( "Node with refName " + refName + " has been marked for delete" );
            // The cache may hold a node renamed in this session but not yet committed. Looking it
            // up by the old name fails rather than returning a node with a different name.
            if( !refName.equalsIgnoreCase( node.getReferenceName() ) )
                throw new CoreNotFoundException( "Node with refName " + refName + " has been renamed to " + node.getReferenceName() + " but not written to database" );
            return node;
        }
    }

    /**
     * Global reference names are cached in lower case. On a miss, the node is looked up in the
     * root session by name and then brought into this session by dbid.
     */
    protected CoreNode getNodeHelper( String refName )
        throws CoreNotFoundException
    {
        CoreNode node=globalRefNodes.get(refName.toLowerCase());
        if(node==null)
        {
            CoreNode rootNode=getRootSession().getNode(refName);
            node=getNode(rootNode.getDbidObject());
            globalRefNodes.put(node);
        }
        return node;
    }



    /**
     * Prepare CoreNode for modification. The data for the
     * CoreNode should be unaltered. This method will make a copy for use and modification.
     * If the CoreNode has already been "prepared for modify", this method simply does nothing.
     * The CoreNode will then be added to our cow list.
     *
     * @param coreNode node to be modified.
     */
    void modifyCoreNode(CoreNode coreNode, NodeAttribute paramName)
            throws CoreNodeModifyException
    {
        checkHealth();
        BaseNode node = (BaseNode) coreNode;

        boolean nodeIsTemporary = node.getIsTemporaryNode();

        if (!nodeIsTemporary) 
            checkNotReadOnly();

        if (node.getMarkedForDelete())
            throw new CoreNodeDeletedException("Node \"" + node + "\" already deleted in this session. It cannot be modified");

        CoreNode nodeAddToCows = null;

        if (!nodeIsTemporary)
        {
            BaseNode master = node.getMaster();
            if( master != null)
                master.setMasterNeedsPrecommit( true );

            // A node created in this session has no stored version to protect, so no lock or copy
            // is needed. The master precommit flag above is still set.
            if (node.getNewlyCreated())
                return;

            if (node.getIsXMLOnlyNode())
                throw new CoreNodeModifyException("Node \"" + node + "\" is a XML Only node. It cannot be modified");

            // For nodes under a master, the master's lock covers the whole serialized tree and the
            // master goes into cows. The node itself gets a private copy, and its ancestors are
            // flagged so the master knows which part changed.
            if( master != null )
            {
                master.acquireLock();

                if( master.getDbNodeData() == master.real)
                {   // pre-modification handler needs an older version of the tree for the master.
                    master.setDbNodeData( (DbNodeData)master.real.clone() );
                    nodeAddToCows = master;
                }

                if (node.getDbNodeData() == node.real)
                {
                    node.setDbNodeData( (DbNodeData)node.real.clone() );
                    markDescendantModified( (BaseNode)node.getParent() );
                }
            }
            else
            {
                node.acquireLock();

                if (node.getDbNodeData() == node.real)
                {   // We want to add the node to the session only once
                    // in addition, we don't want to notify the SCLs on this node until it has been added.
                    node.setDbNodeData( (DbNodeData)node.real.clone() );
                    nodeAddToCows = node;
                }
            }

            node.doTreeChangeHandler();
        }

        synchronized(sessionLock)
        {
            checkHealth();
            if (nodeAddToCows != null)
                cows.add(nodeAddToCows);

            // Only sessions other than the root session record dirty data.
            if (!isRootSession())
            {
                addToDirtyDataList(node, paramName, false);
            }
        }
    }


    /**
     * Walks up the master-owned ancestors, stopping at the first one already flagged. Each
     * ancestor is flagged at most once, however many descendants change.
     */
    private void markDescendantModified(BaseNode parent)
    {
        while(!parent.hasDescendantModified() && parent.hasMaster())
        {
            parent.setDescendantModified(true);
            parent = (BaseNode)parent.getParent();
        }
    }

    /**
     * Registers a node created in this session. XML-only nodes are cached but otherwise ignored.
     * Nodes under a master are recorded through the master, like a modification. Other
     * non-temporary nodes go into newNodes. The parent always gets a CHILD dirty entry.
     */
    protected void registerNewCoreNode(BaseNode node, boolean isTempNotification)
    {
        synchronized(sessionLock)
        {
            checkHealth();

            // Read-only sessions may still create XML-only and temporary nodes, because those are
            // never committed.
            if (isReadonly && (!node.getIsXMLOnlyNode() && !node.getIsTemporaryNode()))
                checkNotReadOnly();
            node.setNewlyCreated(true);
            addToCache(node);

            if(node.getIsDeltaMaster())
                node.setMasterNeedsPrecommit( true );

            if(node.getIsXMLOnlyNode())
                return;

            if(!node.getIsTemporaryNode())
            {
                BaseNode master = node.getMaster();

                // the CoreNode should exist on DB, cows is there
                // already and not on the newly created list.
                if (master != null)
                {
                    modifyCoreNode(master, CoreNode.CHILD);
                    markDescendantModified((BaseNode)node.getParent());
                    //Tell the master that it will require precommit handling
                    master.setMasterNeedsPrecommit( true );
                }
                else
                {
                    newNodes.add(node);
                }
                node.doTreeChangeHandler();
            }
            CoreNode parentNode = node.getParent();
            addToDirtyDataList(parentNode, CoreNode.CHILD, isTempNotification);
        }
    }

    /**
     * Adds the given data to the dirty data list if the dbid indicated by CoreNode is not
     * already there. If present, simply update the dbid changes. Remember this dbid in
     * the dirty list.
     *
     * @param node node with the change in data
     */
    void addToDirtyDataList(CoreNode node, NodeAttribute nodeAttr, boolean isTempNotification)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            if (isTempNotification)
                temporaryDirtyDataList.addChangedData(node.getDbidObject(), node.getIsDeltaChild(), node.getIsDeltaMaster(), node.getIsBlobMaster(), nodeAttr);
            else
                dirtyDataList.addChangedData(node.getDbidObject(), node.getIsDeltaChild(), node.getIsDeltaMaster(), node.getIsBlobMaster(), nodeAttr);

            // Bubble up the changes if the node says so
            if (node.getBubbleUpChange())
                addToDirtyDataList(node.getParent(), CoreNode.CHILD, isTempNotification);
        }
    }
    
    /**
     * Helper method to get unique session id.
     *
     * @return return session id.
     */
    public int getSessionId()
    {
        return sessionId;
    }

    /**
     * This uniquely identifies this session.
     *
     * @return identifier for the current request.
     */
    public final String toString()
    {
        if(isRootSession())
        {
            return "Root Session";
        }
        else
        {
            return "Session " + CJIO.numToString(sessionId);
        }
    }

    /**
     * Returns a pointer to the singleton root session.
     *
     * @return root session.
     */
    public static RootDataSession getRootSession()
    {
        // After the database closes, the singleton is null, and every session operation that
        // reaches the root session then fails with this exception.
        RootDataSession rootSession = RootDataSession.getSingleton();
        if (rootSession == null)
            throw new CoreIntegrityException("Database is closed");
        return rootSession;

    }

    /**
     * Determines whether the current session is a root session.
     *
     * @return boolean - true if session is RootSession, false otherwise.
     */
    public boolean isRootSession()
    {
        return false;
    }


    /**
     * Helper method for debugging that prints the new, modified and deleted nodes of this session.
     *
     * @param pw where to dump the info.
     */
    public void printChangeStats(PrintWriter pw)
    {
        synchronized(sessionLock)
        {
            pw.println("New Nodes:");
            pw.println("----------");
            for (Iterator<CoreNode> iterator = newNodes.iterator(); iterator.hasNext();)
            {
                CoreNode node = iterator.next();
                pw.println(node);
            }
            pw.println("");

            pw.println("Modified Nodes:");
            pw.println("---------------");
            Iterator<CoreNode> it = cows.iterator();
            while(it.hasNext())
            {
                BaseNode node = (BaseNode) it.next();
                pw.println(node);

                // Make variable reference to modified nodes refNames and Values
                List<NodeAttribute> oldAttrsCopy = new ArrayList<NodeAttribute>(node.real.getNodeAttributes());
                List<NodeAttribute> newAttrsCopy = new ArrayList<NodeAttribute>(node.getDbNodeData().getNodeAttributes());

                Iterator<NodeAttribute> it2 = newAttrsCopy.iterator();
                while (it2.hasNext())
                {
                    NodeAttribute nodeAttr = it2.next();
                    if (oldAttrsCopy.contains(nodeAttr))
                    {
                        String newVal = node.getDbNodeData().getString(nodeAttr, "");
                        String oldVal = node.real.getString(nodeAttr, "");
                        if (!newVal.equals(oldVal))
                        {
                            pw.println("  (modified) " + nodeAttr + ": Old Value: " + oldVal + ", New Value: " + newVal);
                        }
                        it2.remove();
                        oldAttrsCopy.remove(nodeAttr);
                    }
                }
                it2 = newAttrsCopy.iterator();
                while(it2.hasNext())
                {
                    NodeAttribute newAttr = it2.next();
                    String val = node.getDbNodeData().getString(newAttr, "");
                    pw.println("  (new) " + newAttr + ": Value: " + val);
                }
                it2 = oldAttrsCopy.iterator();
                while(it2.hasNext())
                {
                    NodeAttribute deletedAttr = it2.next();
                    String val = node.real.getString(deletedAttr, "");
                    pw.println("  (deleted) " + deletedAttr + ": Value: " + val);
                }
            }

            pw.println("");
            pw.println("Deleted Nodes: ");
            pw.println("--------------");

            for (Iterator<BaseNode> iterator = deletedNodes.iterator(); iterator.hasNext();)
            {
                // Get the full path for this node so we can tell the user where it is
                CoreNode node = iterator.next();
                StringBuffer buff = new StringBuffer();
                buff.append(node.getReferenceName());
                CoreNode parent;
                long parentDbid = node.getParentDbid();
                // The path is built upward from the deleted node's parent until it reaches this
                // session's root. A parent missing from the cache stops the walk with a
                // placeholder segment.
                while(parentDbid != root.getDbid())		// Stop when you reach the root node
                {
                    buff.insert(0, '/');
                    parent = all.get(parentDbid);
                    if(parent == null)
                    {
                        buff.insert(0, "[Deleted Node, Dbid=" + CoreDbid.toString(parentDbid) + " not available.]");
                        break;
                    }
                    buff.insert(0, parent.getReferenceName());
                    parentDbid = parent.getParentDbid();
                }
                buff.insert(0, '/');
                pw.println(buff.toString());
            }
            pw.println("");
        }
    }

    void setNewRoot(BaseNode newRoot)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            root = newRoot;
        }
    }

    void registerNewRoot( BaseNode newRoot )
    {
        addToCache(newRoot);
        newNodes.add(newRoot);
        setNewRoot(newRoot);
    }

    /**
     * Returns the children of this node.
     *
     * @param node node whose children to get from the database.
     * @return List<CoreNode>
     */

    List<CoreNode> loadChildren(CoreNode node)
    {
        BaseNode baseNode = (BaseNode)node;

        if(!baseNode.hasChildren())    // not (has 0 children or has Temp Children Only)
            return null;

        if(baseNode.getHasAllChildren() && (baseNode.children == null || !baseNode.children.foundNodesCollected()))
        {
            List<CoreNode> childrenList = BaseNode.toArrayList(baseNode.children);
            if(childrenList == null || !baseNode.children.foundNodesCollected())
                return childrenList;
        }

        synchronized(sessionLock)
        {
            checkHealth();
            List<CoreNode> childrenList = loadChildrenHelper(baseNode);
            baseNode.setHasAllChildren(true);
            return childrenList;
        }
    }

    protected List<CoreNode> loadChildrenHelper(BaseNode node)
    {
        List<CoreNode> nullReturnValue = null;

        if(trace.verbose)
            trace.info("loading children of " + node + " in " + toString());

        if(node.getIsBlobMaster())
            loadSerializedChildren( node );
        else if(node.getIsBlobChild())
            loadSerializedChildren( node.getMaster() );

        // A node created in this session exists only here, so its children are the in-memory list,
        // or are built from the definition for delta nodes. A new mount point cannot list children
        // until it has been committed.
        if(node.getNewlyCreated())
        {
            if((node.getDbNodeData().getFlag(CoreNode.IS_MOUNT_POINT)))
                throw new CoreIntegrityException("Cannot fetch children of mount point newly created in child CoreDataSession - must commit first");
            if( node.getIsDeltaMaster() || node.getIsDeltaChild())
                return node.mergeChildren( getDeltaChildren(node));
            else
                return BaseNode.toArrayList(node.children);
        }
        else
        {

            // Merge changes made to children in this session with children from the root session
            // and return the result
            synchronized(getRootSession().sessionLock)
            {
                CoreNode rootSessionNode = null;
                try
                {
                    List<CoreNode> rootSessionChildrenList = null;

                    if(!node.getIsDeltaChild())
                    {
                        rootSessionNode = getRootSession().getCorrespondingCoreNode(node);
                        rootSessionChildrenList = getRootSession().loadChildren(rootSessionNode);
                    }

                    try
                    {
                        if( node.getIsDeltaMaster() || node.getIsDeltaChild())
                            return node.mergeChildren( getDeltaChildren(node), true);
                        else
                            return node.mergeChildren( replicateCoreNodes(rootSessionNode,rootSessionChildrenList), true);
                    }
                    catch(Exception e)
                    {
                        CJProduct.logFault("Error while merging children of " + node + ".  Error: ", e);
                        return nullReturnValue;
                    }
                }
                catch(CoreDatabaseException e)
                {
                    return nullReturnValue;
                }
            }
        }
    }

    /*
     * Reads in a serialized node and adds it as a child of the given node.
     */
    protected void loadSerializedChildren(BaseNode master)
    {
        // A null result means nothing was deserialized, and the master is left as it was.
        List<CoreNode> result = deserialize( master );

        if( result != null )
        {
            master.mergeChildren( result );

            // We are assuming at this point that the entire blob tree has been brought into memory.
            if(isRootSession())
                master.setHasAllChildren(true);

            //On Precommit, master must cause the serialization of the blob data.
            master.setMasterNeedsPrecommit( true );
        }
    }


    /**
     * Returns the current children of this core node.
     *
     * @param node node whose children to get from the database.
     * @return List<CoreNode>
     */
    List<CoreNode> getChildren(CoreNode node)
    {
        checkHealth();
        if(trace.verbose)
            trace.info("Getting children for " + node + " in " + toString());
        List<CoreNode> childrenList = loadChildren(node);
        // Children of a node marked for delete are reported as empty. Filtering is done only when
        // a child was deleted in this session, which saves the copy in the common case.
        if(childrenList == null || node.getMarkedForDelete())
            return new ArrayList<CoreNode>(0);
        else if(node.getChildDeleted())
            return filterDeletedNodes(childrenList);
        else
            return childrenList;
    }

    List<CoreNode> getUnfilteredChildren(CoreNode node)
    {
        checkHealth();
        if(trace.verbose)
            trace.info("Getting unfiltered children for " + node + " in " + toString());
        List<CoreNode> childrenList = loadChildren(node);
        return (childrenList == null) ? new ArrayList<CoreNode>(0) : childrenList;
    }

    /**
     * Creates the data of a delta child from its definition child.
     *
     * @param deltaChildDbid
     * @param parentDbid
     * @param defChild
     * @param deltaInfo
     * @return a DbNodeData object that can be used to instantiate a delta child.
     */
    public static DbNodeData createDeltaChildData(Long deltaChildDbid, long parentDbid, BaseNode defChild, DeltaInfo deltaInfo)
    {
        DbNodeData deltaChildData = (DbNodeData)defChild.getDbNodeData().clone();

        if( deltaInfo != null )
        {
            // Get the overrides if any for this child.  The key of the overrides map is the UniqueID part of the namespace.
            // The namespace is the uniqueID portion of the delta subtree's parent's dbid.  That is, the part following the highest
            //  bit.  Thus if the subtree parent is also a delta master, the namespace may be the uniqueID portion of its own dbid.
            long uniquePart = CoreDbid.getUniquePartOfComputedDbid( defChild.getDbid() );
            String override =  deltaInfo.getOverride( uniquePart );
            if( override != null )
                deltaChildData.applyOverrides( override );
        }

        // At this point we have the complete data for the new delta child node but
        // we need to update the dbid for this node as well as the parent dbid.
        deltaChildData.setDbidObject(deltaChildDbid);
        deltaChildData.setLong(CoreNode.PARENT_DBID, parentDbid);
        deltaChildData.setFlag(CoreNode.IS_BLOB_CHILD, false);
        deltaChildData.setFlag(CoreNode.IS_DELTA_CHILD, true);

        return deltaChildData;
    }

    private BaseNode createDeltaChild(Long deltaChildDbid, long parentDbid, BaseNode def, DeltaInfo deltaInfo )
    {
        return createCoreNodeFromData(createDeltaChildData(deltaChildDbid, parentDbid, def, deltaInfo));
    }

    /**
     * Builds the children of a delta master or delta child from the matching definition node's
     * children, reusing cached instances. Any subtrees recorded in the delta info for that
     * definition are added at the end. Returns null when the definition cannot be found or there
     * is nothing to list.
     */
    private List<CoreNode> getDeltaChildren(BaseNode parent)
    {
        // If the parent is a delta master, then call the proper method to
        // get it's corresponding def master and then use it recursively to
        // get all of the matching instances from the definition under the
        // delta master

        BaseNode deltaMaster;
        CoreNode defParent;

        try
        {
            if(parent.getIsDeltaMaster())
            {
                deltaMaster = parent;
                defParent = findDefNodeForDeltaMaster(deltaMaster);
            }
            else
            {
                deltaMaster = parent.getDeltaMaster();
                defParent = findDefNodeForDeltaNode(parent, findDefNodeForDeltaMaster(deltaMaster));
            }

        }
        catch(CoreNotFoundException e)
        {
            CJProduct.logFault("Cannot find corresponding definition node for equipment instance node " + parent, e);
            return null;
        }
        DeltaInfo deltaInfo = deltaMaster.getDeltaInfo();
        if (deltaInfo == null)
        {
            BaseNode rootSessionDeltaMaster = (BaseNode)getRootSession().findInCache(deltaMaster.getDbidObject());
            if (rootSessionDeltaMaster != null)
            {
                deltaInfo = rootSessionDeltaMaster.getDeltaInfo();
            }
        }
        ArrayList<CoreNode> deltaChildren = null;
        boolean isParentNewlyCreated = parent.getNewlyCreated();

        List<CoreNode> defParentChildrenList = defParent.getSession().loadChildren(defParent);
        boolean defParentHasDeletedChildren = defParent.getChildDeleted();
        if( defParentChildrenList != null && defParentChildrenList.size() != 0 )
        {
            deltaChildren = new ArrayList<CoreNode>( defParentChildrenList.size() );
            for( Iterator<CoreNode> it = defParentChildrenList.iterator() ; it.hasNext() ; )
            {
                BaseNode defChild = (BaseNode)it.next();

                 // If the parent in the def tree has one or more deleted children, then
                 // we know that this node has been copied up prior to the delete op and as a result
                 // the node is m4d.  In the case that defParent doesn't have deleted children, we check
                 // the defChild individually to see if it is marked for delete.
                if( (defParentHasDeletedChildren && defChild.getMarkedForDelete()) ||
                    (defChild.getIsAbsent()))
                {
                    // Skip deleted children or children in a subtree that is deleted. This
                    // can occur if a delete of the definition subtree occurs without a commit
                    // before the delta children get loaded.
                    continue;
                }

                // Get the Delta Master's dbid for the child
                long deltaChildDbid = CoreDbid.getComputedDbidForNewMaster( defChild, deltaMaster);
                CoreNode deltaChild = findInCache(deltaChildDbid);

                // Create the delta child if it is not in the cache or is marked for delete
                if ((deltaChild == null) || deltaChild.getMarkedForDelete())
                {
                   deltaChild = createDeltaChild(deltaChildDbid, parent.getDbid(), defChild, deltaInfo );

                    // Instances under a newly created parent must also be new, so commit treats
                    // them as inserts.
                    if(isParentNewlyCreated)    // Mark any children of a newly created parent as NC.
                        ((BaseNode)deltaChild).setNewlyCreated(true);
                }
                deltaChildren.add( deltaChild );
            }
        }

        // Now we have to process any deltaInfo that exists for the parent.
        long uniquePart;
        // Subtrees directly under a blob master are stored under key 0. Deeper subtrees are stored
        // under the unique part of the definition parent's dbid.
        if( defParent.getIsBlobMaster() )
            uniquePart=0;
        else
            uniquePart = CoreDbid.getUniquePartOfComputedDbid( defParent.getDbid() ); // The uniquePart of the defParent's dbid is e.g. equipmentdbid
        if( deltaInfo != null )
        {
            List subtrees = deltaInfo.getSubtrees(uniquePart);    // These subtrees are equipment subtrees (can be nodes, not necessarily children)
            if( !(subtrees == null || subtrees.size() == 0) )
            {
                if(deltaChildren==null)
                {   // If we did not have anything in def tree, we need to create a new array
                    deltaChildren = new ArrayList<CoreNode>( subtrees.size());
                }
                else    // we had something in def tree children
                {
                    // Add some more capacity at the end. We will add to the same list if we have subtrees at the
                    // equipment instance level
                    deltaChildren.ensureCapacity( deltaChildren.size() + subtrees.size() );
                }

                for( Iterator it = subtrees.iterator() ; it.hasNext() ;)
                {
                    BaseNode aSubtreeChild = getCoreNodeFromData(((BaseNode) it.next()).getRealNodeData());
                    deltaChildren.add(aSubtreeChild);
                }
            }
        }

        return deltaChildren;
    }

    CoreNode getDefNodeFromDefinitionPath(String defPath)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();

            // See if the definition pointed to
            // by this can be found in the current core node session start to finish
            // using DBIDs.  If it makes it all the way into the current sesssion then
            // the reference name MUST match the one we got from the database if not,
            // we need to get it from the database.
            CoreNode rootSessionDef = null;
            CoreNode defNode = null;
            try
            {
                rootSessionDef = getRootSession().getRoot().evalToNode(defPath);
                defNode = findInCache(rootSessionDef.getDbidObject());
            }
            catch (CoreExpressionException e)
            {
               // not found in the root session; the session tree is tried below
            }

            // The root session's copy is used only when this session has no cached copy. A cached
            // copy that was deleted or renamed in this session makes the path be evaluated again
            // against this session's own tree.
            if( (defNode == null) || (defNode.getMarkedForDelete()) || 
                    !defNode.getReferenceName().equals(rootSessionDef.getReferenceName()))
            {
                if (defNode == null && rootSessionDef != null)
                    defNode = rootSessionDef;
                else
                {
                    // it wasn't there so we need to walk the session tree from the definition
                    try
                    {
                        defNode = getRoot().evalToNode(defPath);
                    }
                    catch (CoreExpressionException e)
                    {
                        throw new CoreNotFoundException(e.getMessage());
                    }
                }
            }

            return defNode;
        }
    }

    public CoreNode findDefNodeForDeltaNode( CoreNode deltaNode, CoreNode defMaster )
        throws CoreNotFoundException
    {
        if( deltaNode.getIsDeltaMaster() )
        {
            return findDefNodeForDeltaMaster( deltaNode );
        }
        else
        {
            return findDefNodeForDeltaChild( deltaNode.getDbid(), defMaster );
        }
    }

    public CoreNode findDefNodeForDeltaChild(long deltaChildDbid, CoreNode defMaster) throws CoreNotFoundException
    {
        // Delta children are all offspring of delta masters. Hence we need to return
        // the corresponding definition child of the master.

        synchronized(sessionLock)
        {
            checkHealth();
            
            // We need to load all of the def master's serialized children into the tree if they
            // aren't already. We'll need them to get this to work.
            defMaster.getSession().loadSerializedChildren( (BaseNode)defMaster );

            // Now, we can do the calculation.
            long defDbid = CoreDbid.getComputedDbidForNewMaster(deltaChildDbid, defMaster.getDbid());

            // Search in current session first and then in the ROOT session.
            CoreNode defNode = findInCache(defDbid);
            if (defNode != null)
                return defNode;
            else
            {
                return getRootSession().getNode(defDbid);
            }
        }
    }

    public CoreNode findDefNodeForDeltaMaster(CoreNode deltaMaster) throws CoreNotFoundException
    {
        return getDefNodeFromDefinitionPath(deltaMaster.getAttribute(CoreNode.DEFINITION));
    }

    /**
     * Checks whether a child with the given identifier exists.
     * Returns false if a child with the given identifier does not exist or has been deleted in this session.
     *
     * @param node       - parent node
     * @param identifier - sort number of child or name of child
     * @return boolean
     */
    boolean hasChild(CoreNode node, String identifier)
    {
        checkHealth();
        return ((BaseNode) node).hasInListOfChildren(loadChildren(node), identifier);
    }

    /**
     * Retrieves a single child specified either by name or sort number. The child name
     * is not the evaluated value or the label. It is the child name that can be seen
     * if you export the node or in the object browser. Will not find deleted children.
     *
     * @param node       - parent node
     * @param identifier - sort number of child or name of child
     * @return CoreNode
     * @throws CoreNotFoundException if no existing child with the given identifier is found
     */
    CoreNode getChild(CoreNode node, String identifier)
            throws CoreNotFoundException
    {
        checkHealth();
        if (identifier == null || identifier.length() == 0)
            throw new CoreNotFoundException("getChild: child identifier is empty or null");

        // An identifier that starts with a digit is a sort number, for example "3". Anything else
        // is a reference name compared case-insensitively. "3a" fails the number parse and is
        // reported as invalid, not looked up by name.
        int nByName = identifier.charAt(0);
        if (Character.isDigit((char) nByName))
        {
            try
            {
                return getChildBySort(node, Integer.parseInt(identifier));
            }
            catch (NumberFormatException ex)
            {
                throw new CoreNotFoundException("getChild: child identifier " + identifier + " is invalid.  Parent is " + node);
            }
        }

        return getChildByName(node, identifier);
    }

    CoreNode getChildBySort(CoreNode node, int sort)
            throws CoreNotFoundException
    {
        return getChildByIntAttribute(node, CoreNode.SORT, sort);
    }

    private CoreNode getChildByName(CoreNode node, String name)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            List<CoreNode> childrenList = loadChildren(node);
            boolean foundDeleted = false;
            boolean childMightBeDeleted = node.getChildDeleted();
            if (childrenList != null)
            {
                for (Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
                {
                    CoreNode child = it.next();
                    String refName = child.getReferenceName();
                    if (refName != null && refName.equalsIgnoreCase(name))
                    {
                        // A name match that is marked deleted is remembered, and the search
                        // continues for another match. The error text then says deleted rather
                        // than missing.
                        if (childMightBeDeleted && child.getMarkedForDelete())
                        {
                            foundDeleted = true;
                        }
                        else
                            return child;
                    }
                }
            }
            String postfix = foundDeleted ? "has been deleted in this session" : "does not exist";
            throw new CoreNotFoundException("child of \"" + node + "\" with name \"" + name + "\" " + postfix);
        }
    }


    public CoreNode getChildByAttribute(CoreNode node, NodeAttribute na, String value, boolean ignoreCase)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            List<CoreNode> childrenList = loadChildren(node);
            boolean foundDeleted = false;
            boolean childMightBeDeleted = node.getChildDeleted();
            if (childrenList != null)
            {
                for (Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
                {
                    CoreNode child = it.next();
                    String attributeValue = child.getAttribute(na);
                    if (attributeValue != null)
                    {
                        if ((ignoreCase && attributeValue.equalsIgnoreCase(value)) || (!ignoreCase && attributeValue.equals(value)))
                        {
                            if (childMightBeDeleted && child.getMarkedForDelete())
                            {
                                foundDeleted = true;
                            }
                            else
                                return child;
                        }
                    }
                }
            }
            if (foundDeleted)
            {
                throw new CoreNotFoundException("child of \"" + node + "\" with attribute " + na + "=\"" + value + "\" has been deleted in this session");
            }
            else
                throw new CoreNotFoundException("child of \"" + node + "\" with attribute " + na + "=\"" + value + "\" does not exist");
        }
    }


    private CoreNode getChildByIntAttribute(CoreNode node, NodeAttribute na, int value)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            List<CoreNode> childrenList = loadChildren(node);
            boolean foundDeleted = false;
            boolean childMightBeDeleted = node.getChildDeleted();
            if (childrenList != null)
            {
                for (Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
                {
                    CoreNode child = it.next();

                    // Use default value so we don't have to process it as an error
                    if(child.getDbNodeData().getInt(na,value-1) == value)
                    {
                        if (childMightBeDeleted && child.getMarkedForDelete())
                        {
                            foundDeleted = true;
                        }
                        else
                            return child;
                    }
                }
            }
            if (foundDeleted)
            {
                throw new CoreNotFoundException("getChildByIntAttribute: child of " + node + " with attribute " + na + "=\"" + value + "\" has been deleted in this session");
            }
            else
                throw new CoreNotFoundException("getChildByIntAttribute: child of " + node + " with attribute " + na + "=\"" + value + "\" does not exist in database");
        }
    }


    public CoreNode getChildByType(CoreNode node, short nodeType)
            throws CoreNotFoundException
    {
        return getChildByIntAttribute(node, CoreNode.NODE_TYPE, (int)nodeType);
    }


    /**
     * Returns the child of the given node with all of the given category flags set.
     *
     * @param node - parent node
     * @param categories  - or'd together category flag(s) to specify the category
     * @return CoreNode
     */
    public CoreNode getChildByCategory(CoreNode node, int categories)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            List<CoreNode> childrenList = loadChildren(node);
            boolean foundDeleted = false;
            boolean childMightBeDeleted = node.getChildDeleted();
            if (childrenList != null)
            {
                for (Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
                {
                    CoreNode child = it.next();

                    // All requested category bits must be set on the child. Extra bits are
                    // allowed.
                    if((child.getCategories() & categories) == categories)
                    {
                        if (childMightBeDeleted && child.getMarkedForDelete())
                        {
                            foundDeleted = true;
                        }
                        else
                            return child;
                    }
                }
            }
            if (foundDeleted)
            {
                throw new CoreNotFoundException("getChildByCategory: child of " + node + " with category=" +
                    Integer.toString(categories, 16) + " has been deleted in this session");
            }
            else
                throw new CoreNotFoundException("getChildByCategory: child of " + node + " with category=" +
                    Integer.toString(categories, 16) + " does not exist in database");
        }
    }

    /**
     * Exactly one child that is not marked deleted must exist. Both zero and two or more are
     * reported as not found.
     */
    public CoreNode getOnlyChild(CoreNode node)
            throws CoreNotFoundException
    {
        synchronized(sessionLock)
        {
            checkHealth();
            
            List<CoreNode> childrenList = loadChildren(node);
            CoreNode returnChild = null;
            if (childrenList != null)
            {
                for (Iterator<CoreNode> it = childrenList.iterator(); it.hasNext();)
                {
                    CoreNode child = it.next();
                    if (!child.getMarkedForDelete())
                    {
                        if ( returnChild == null )
                        {
                            returnChild = child;
                        }
                        else
                            throw new CoreNotFoundException("getOnlyChild: multiple children exist for " + node + " in database");
                    }
                }
            }
            
            if (returnChild != null) 
                return returnChild;
            else
                throw new CoreNotFoundException("getOnlyChild: no children exist for " + node + " in database");            
        }
    }

    /**
     * Returns the node itself if it is already in treetype. Otherwise the links that point at it
     * are tried, and the first source node in the requested tree is returned. Link sources that no
     * longer evaluate are skipped.
     */
    public CoreNode findInTree(CoreNode node, int treetype)
    throws CoreNotFoundException
    {
        if(node.getTreeType()==treetype) return node;
        String testPath=node.getPath();
        Iterator it;
        Collection myLinks=linkTable.findLinksTo(testPath,(short)0);   // Get all alias=0(non default links)
        it=myLinks.iterator();
        LinkTable.LinkData linkData;
        while(it.hasNext())
        {
            linkData=(LinkTable.LinkData)it.next();
            try 
            {
                CoreNode linkedFromNode=node.evalToNode(linkData.getFrom());
                if(linkedFromNode.getTreeType()!=treetype) continue;
                return linkedFromNode;
            }
            catch(CoreExpressionException e)
            {
            }
        }
        throw new CoreNotFoundException("Node "+testPath+" does not have links in tree "+treetype);
    }

    /**
     * Returns a list of all of the nodes in this session and the root session that have the given type.
     *
     * @param nodeType
     * @return List<CoreNode>
     */
    public List<CoreNode> selectNodesByType(short nodeType)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            
            List sessionNodes = null;
            for (Iterator<CoreNode> e = newNodes.iterator(); e.hasNext();)
            {
                CoreNode aNode = e.next();
                if (aNode.getNodeType() == nodeType)
                {
                    if (sessionNodes == null)
                        sessionNodes = new ArrayList<CoreNode>();
                    sessionNodes.add(aNode);
                }
            }

            List<BaseNode> rootSessionNodes = selectNodesByTypeHelper(nodeType);
            // Nodes created in this session are merged with the root session's matches without
            // duplicates, and nodes deleted here are then filtered out.
            List<BaseNode> replicants = mergeCoreNodes(sessionNodes, rootSessionNodes);
            return filterDeletedNodes(replicants);
        }
    }
    protected List<BaseNode> selectNodesByTypeHelper(short nodeType)
    {
        return replicateCoreNodes(null, getRootSession().selectNodesByType(nodeType));
    }

    public List<CoreNode> selectNodesByType( short[] nodeType)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            List sessionNodes = null;
            for (Iterator<CoreNode> e = newNodes.iterator(); e.hasNext();)
            {
                CoreNode aNode = e.next();
                for( int i=0, size=nodeType.length; i<size; i++ )
                    if (aNode.getNodeType() == nodeType[i] )
                    {
                        if (sessionNodes == null)
                            sessionNodes = new ArrayList<CoreNode>();
                        sessionNodes.add(aNode);
                        break;
                    }
            }

            List<BaseNode> rootSessionNodes = selectNodesByTypeHelper(nodeType);
            List<BaseNode> replicants = mergeCoreNodes(sessionNodes, rootSessionNodes);
            return filterDeletedNodes(replicants);
        }
    }
    protected List<BaseNode> selectNodesByTypeHelper( short[] nodeType)
    {
        return replicateCoreNodes(null, getRootSession().selectNodesByType(nodeType));
    }

    /**
     * Returns a list of all of the nodes in this session and the root session that have the given category.
     *
     * @param categories - or'd together category flags
     *
     */
    public List<CoreNode> selectNodesByCategory( int categories)
    {
        short[] typesInCat = NodeType.getNodeTypes(categories);
        return selectNodesByType(typesInCat);
    }

    public List<CoreNode> selectNodesByCategory( int[] categories)
    {
        short[] typesInCat = NodeType.getNodeTypes(categories);
        return selectNodesByType(typesInCat);
    }

    public void checkNotReadOnly() throws CoreNodeModifyException
    {
        if(isReadonly)
        {
            String msg = "Attempt to modify readonly session (" + toString() + ")";
            if(trace.general) trace.error(msg, new Throwable("Stack Tracer"));
            throw new CoreNodeModifyException(msg);
        }
    }
    protected void checkNotRootSession(String methodName)
    {
    }

    private void setReadonly()
    {
        isReadonly = true;
        if(trace.verbose)
            trace.info(this.toString() + " is set READ ONLY");
    }

    public boolean isReadonly()
    {
        return isReadonly;
    }

    /**
     * Checks whether this session has been closed, and throws a ZombieException if so.
     */
    public void checkHealth()
    {
        if(dead)
        {
            String msg = this.toString() + " has been closed.";
            if(trace.on) trace.error(msg, new Throwable(lifecycleStackTrace));
            throw new ZombieException(msg, this, lifecycleStackTrace);
        }
    }

    /**
     * Determines whether this session has been closed.
     */
    public boolean isHealthy()
    {
        return !dead;
    }

    public static class ZombieException extends CJRuntimeException
    {

        private CoreDataSession deadSession;

        ZombieException(String reason, CoreDataSession deadSession, Throwable cause)
        {
            super(reason, cause);
            this.deadSession = deadSession;
        }

        public CoreDataSession getDeadSession()
        {
            return deadSession;
        }
    }

    /**
     * Works on an array copy, so the result does not depend on later changes to the source list. A
     * null list stays null.
     */
    private static List<CoreNode> filterDeletedNodes(List<? extends CoreNode> v)
    {
        if(v == null) return null;
        int size = v.size();
        CoreNode[] vobj = v.toArray(new CoreNode[size]);
        List<CoreNode> results = new ArrayList<CoreNode>(size);
        for(int i = 0; i < size; ++i)
        {
            CoreNode node = vobj[i];
            if (!node.getMarkedForDelete())
            {
                results.add(node);
            }
        }
        return results;
    }

    /**
     * Maps root-session nodes to this session's nodes by their stored data. Marked nodes are
     * skipped when no parent is given, or when the parent has deleted children.
     */
    private List<BaseNode> replicateCoreNodes(CoreNode parent, List<CoreNode> v)
    {
        List<BaseNode> results = null;
        if(v != null)
        {
            boolean mightHaveDeleted = parent == null || parent.getChildDeleted();
            results = new ArrayList<BaseNode>(v.size());
            Iterator<CoreNode> it = v.iterator();
            while(it != null && it.hasNext())
            {
                CoreNode node = it.next();
                if (mightHaveDeleted && node.getMarkedForDelete()) continue;
                results.add(getCoreNodeFromData(((BaseNode) node).getRealNodeData()));
            }
        }
        return results;
    }

    /**
     * Merges the 2 vectors of CoreNodes for use by getNodesByType.
     *
     * @param v1
     * @param v2
     * @return List<CoreNode>
     */
    protected static <T extends CoreNode> List<T> mergeCoreNodes(List<T> v1, List<T> v2)
    {
        if(v1 == null)
            return v2;
        if(v2 == null)
            return v1;

        List<T> iterateList;
        List<T> addList;
        if(v1.size() < v2.size())
        {
            iterateList = v1;
            addList = v2;
        }
        else
        {
            iterateList = v2;
            addList = v1;
        }

        Set<T> addListCopy = new HashSet<T>(addList);
        Iterator<T> it = iterateList.iterator();
        while(it.hasNext())
        {
            T node = it.next();
            if(!addListCopy.contains(node))
            {
                addList.add(node);
            }
        }

        return addList;
    }

    /**
     * Tries to find a CoreNode with identical DbNodeData somewhere in the cache. If the current sesssion does not contain
     * the data, it will be created.
     *
     * @param data data of the returned node.
     * @return CoreNode matching this data.
     */
    protected BaseNode getCoreNodeFromData(DbNodeData data)
    {
        BaseNode aNode = (BaseNode) all.get(data.getDbidObject());
        if(aNode == null)
            aNode = createCoreNodeFromData(data);
        return aNode;
    }

    /**
     * Creates a CoreNode with the given DbNodeData and adds it to this session.
     *
     * @param data data of the returned node.
     * @return CoreNode matching this data.
     */
    protected BaseNode createCoreNodeFromData(DbNodeData data)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            
            BaseNode aNode = getNodeFactory().createNode(data);
            addToCache(aNode);
            return aNode;
        }
    }

    /**
     * Tries to find and return a node within this session that has the same dbid as the
     * given node. Will create the node as needed.
     *
     * @param otherSessionCoreNode CoreNode from another session.
     * @return CoreNode in this session.
     */
    public CoreNode getCorrespondingCoreNode(CoreNode otherSessionCoreNode)
            throws CoreNotFoundException
    {
        if(otherSessionCoreNode.getSession() == this)
            return otherSessionCoreNode;

        try
        {
            return getNode(otherSessionCoreNode.getDbidObject());
        }
        catch(CoreNotFoundException e)
        {
            try
            {
                throw new CoreNotFoundException("Cannot find " + otherSessionCoreNode + " in " + toString(), e);
            }
            catch(Exception e1)
            {
                throw e;
            }
        }
    }

    /**
     * Gets a node with the given dbid from the cache if it exists within this session. Otherwise null. Does not
     * throw an exception.
     *
     * @param dbid dbid of the desired node.
     * @return CoreNode or null.
     */
    public CoreNode findInCache(long dbid)
    {
        synchronized (sessionLock)
        {
            checkHealth();
            return all.get(dbid);
        }
    }

    /**
     * Adds the given node to this session's cache of all node accessed in this session, and to the
     * global reference name cache if its reference name is global.
     *
     * @param node node to add.
     */
    public void addToCache(CoreNode node)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            
            // Only the root session interns node strings, because its nodes live for the lifetime
            // of the database.
            if(isRootSession())
            {
                node.getDbNodeData().internStrings();
            }
            all.put(node);
            
            if (RefName.isGlobal( node.getReferenceName() ) )
                globalRefNodes.put(node);
        }
    }

    public void logInfoAtLocation(int msgId, String longText, long locdbid)
    {
        CoreEventManager.logInfoAtLocation(msgId, longText, locdbid);
    }

    public void logInfo(int msgId, String longText)
    {
        if(userSession.getErrorManager() == null)
            getRootSession().logInfo(msgId, longText);
        else
        {
        userSession.logInfo(msgId, longText, true);
    }
    }

    public void logError(int msgId, String longText, Throwable e)
    {
        logError(msgId, longText, e, null);
    }

    public void logError(int msgId, String longText)
    {
        logError(msgId, longText, (Object[]) null);
    }

    /**
     * e must not be null, because its message is appended to the text.
     */
    public void logError(int msgId, String longText, Throwable e, Object[] arguments)
    {
        String errorMsg = longText + ". " + e.getMessage();
        logError(msgId, errorMsg, arguments);
    }

    public void logError(int msgId, String longText, Object[] arguments)
    {
        if(userSession.getErrorManager() == null)
            getRootSession().logError(msgId, longText, arguments);
        else
        {
        userSession.logError(msgId, longText, true, arguments);  // Pass in the msgId rather than the errID
    }
    }

    public void logCriticalError(int msgId, String longText)
    {
        if(userSession.getErrorManager() == null)
            getRootSession().logCriticalError(msgId, longText);
        else
        {
        userSession.logCriticalError(msgId, longText, true);  // Pass in the msgId rather than the errID
    }
    }

    public CoreNode getExpectedNode(String absolutePath) throws CoreIntegrityException
    {
        synchronized (sessionLock)
        {
            checkHealth();
            
            CoreNode coreNode;
            try
            {
                coreNode = getRoot().evalToNode(absolutePath);
            }
            catch (CoreExpressionException ex)
            {
                String msg = "Cannot find \"" + absolutePath + "\" : " + ex.getMessage();
                Core.criticalMessage(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                     msg, CJIO.traceToString(ex), false);
                throw new CoreIntegrityException(msg, ex);
            }
            return coreNode;
        }
    }

    public CoreNode getExpectedNode(Constant absolutePath) throws CoreIntegrityException
    {
        return getExpectedNode(absolutePath.toString());
    }

    public CoreNode getExpectedNode(long dbid) throws CoreIntegrityException
    {
        try
        {
            return getNode(dbid);
        } catch(CoreNotFoundException e)
        {
            String msg =  "Cannot find expected node with dbid: " + CoreDbid.toString(dbid);
            CJProduct.logFault(msg, e);
            throw new CoreIntegrityException(msg, e);
        }
    }

    /**
     * Returns the string value of the attribute of the node at the given path.
     * The session for this operation will be automatically closed.
     *
     * @param path               path of the node
     * @param attr               attribute of the node.
     * @return String value of the attribute.
     * @throws CoreDatabaseException
     */
    public static String getAttribute(String path, NodeAttribute attr) 
    throws CoreDatabaseException 
    {
        CoreDataSession tmpSession=null;
        try
        {
            tmpSession = CoreDataSession.open();
            CoreNode node = tmpSession.getRoot().evalToNode(path);
            return node.getAttribute(attr);
        } 
        catch (CoreExpressionException e) 
        {
            throw new CoreDatabaseException(e.getMessage());
        } 
        finally
        {
            if (tmpSession != null) tmpSession.close();
        }
    }

    /**
     * Returns the int value of the attribute of the node at the given path.
     * The session for this operation will be automatically closed.
     *
     * @param path               path of the node
     * @param attr               attribute of the node.
     * @param defaultValue       value returned if the node does not have this attribute.
     * @return Value of the attribute
     * @throws CoreDatabaseException
     */
    public static int getIntAttribute(String path, NodeAttribute attr, int defaultValue) 
    throws CoreDatabaseException 
    {
        CoreDataSession tmpSession=null;
        try
        {
            tmpSession = CoreDataSession.open();
            CoreNode node = tmpSession.getRoot().evalToNode(path);
            return node.getIntAttribute(attr, defaultValue);
        } 
        catch (CoreExpressionException e) 
        {
            throw new CoreDatabaseException(e.getMessage());
        } 
        finally
        {
            if (tmpSession != null) tmpSession.close();
        }
    }

    /**
     * Returns the boolean value of the attribute of the node at the given path.
     * The session for this operation will be automatically closed.
     *
     * @param path               path of the node
     * @param attr               attribute of the node.
     * @param defaultValue       value returned if the node does not have this attribute.
     * @return Value of the attribute.
     * @throws CoreDatabaseException
     */
    public static boolean getBooleanAttribute(String path, NodeAttribute attr, boolean defaultValue) 
    throws CoreDatabaseException 
    {
        CoreDataSession tmpSession=null;
        try
        {
            tmpSession = CoreDataSession.open();
            CoreNode node = tmpSession.getRoot().evalToNode(path);
            return node.getBooleanAttribute(attr, defaultValue);
        } 
        catch (CoreExpressionException e) 
        {
            throw new CoreDatabaseException(e.getMessage());
        } 
        finally
        {
            if (tmpSession != null) tmpSession.close();
        }
    }

    /**
     * @return Session description and size for debugging.
     */
    public String getSessionDescription()
    {
        String sessionDesc;
        synchronized(sessionLock)
        {
            if (isHealthy())
            {
                sessionDesc = CJIO.formatToLength(CJIO.numToString(all.size()),7,false);
                if( !isRootSession() && hasModifiedNode() )
                {
                    sessionDesc += " (modified)";
                }
                else
                {
                    sessionDesc += "           ";
                }
            }
            else
            {
                sessionDesc = " closed           ";
            }
            int undeads = getUndeadSize();
            if (undeads > 0)
            {
                sessionDesc += " (" + CJIO.formatToLength(CJIO.numToString(undeads),7,false) + " undead nodes)";
            }
        }
        return sessionDesc;
    }

    /**
     * @return Session Size Description for debugging.
     */
    public String getSessionSizeDescription()
    {
        Map blobData = serializeManager.inMemoryBlobData;

        long size = 0;
        Iterator it = blobData.values().iterator();
        while (it.hasNext())
        {
            byte[] bytes = (byte[])it.next();
            size += bytes.length;
        }

        // Below 1000 bytes the size is shown in bytes. Otherwise it is in whole decimal kilobytes,
        // for example 2500 bytes shows as "2 KB".
        if (size < 1000)
            return "Serialized BLOBs: " + blobData.size() + " (" + size + " bytes)\n";
        else
            return "Serialized BLOBs: " + blobData.size() + " (" + size/1000 + " KB)\n";
    }

    /**
     * @return lifecycle stack trace. Used for debugging, can be null if trackStacks wasn't set.
     */
    public Throwable getLifecycleStackTrace()
    {
        return lifecycleStackTrace;
    }

    /**
     * Find all CoreNodes in the cache that are disconnected from the root.
     */
    public List<CoreNode> findUnreachableCoreNodes()
    {
        // A copy of the cache is walked down from root, removing every node it reaches. What
        // remains are cached nodes that cannot be reached from the root. Loading children along
        // the way may add nodes to the cache.
        TLongObjectHashMap cacheCopy = new TLongObjectHashMap(all.size(), CoreDbid.hashStrategy);
        Iterator<CoreNode> it = all.values();
        while(it.hasNext())
        {
            CoreNode node = it.next();
            cacheCopy.put(node.getDbidObject(),node);
        }

        Stack<CoreNode> nodeStack = new Stack<CoreNode>();
        nodeStack.push(root);
        while(!nodeStack.isEmpty())
        {
            CoreNode aNode = nodeStack.pop();
            cacheCopy.remove(aNode.getDbidObject());
            List<CoreNode> children = loadChildren(aNode);
            if(children != null)
                nodeStack.addAll(children);
        }

        return (List) Arrays.asList(cacheCopy.getValues());
    }

    /**
     * For each live delta master, overrides are computed and the delta info is moved onto the
     * matching root-session node. A new master gets a fresh root-session node that is flagged as
     * fully loaded.
     */
    private void computeDeltaOverrides(List<CoreNode> nodeList)
            throws CoreNotFoundException
    {
        if (nodeList == null) return;

        // Here, we go through the list and for all objects that are delta masters,
        // Compute the overrides and change the session's delta master node info
        // so that it is set. Otherwise, we will lose the data when the protos are swapped
        // in the commit
        CoreDataSession rootSession = getRootSession();
        Iterator it = nodeList.iterator();;
        while (it.hasNext())
        {
            BaseNode aNode = (BaseNode) it.next();
            if( aNode.getIsDeltaMaster() && !aNode.getMarkedForDelete() )
            {
                BaseNode rootSessionInstNode;
                if( aNode.getNewlyCreated() )
                {
                    rootSessionInstNode = rootSession.createCoreNodeFromData(aNode.getRealNodeData());
                    rootSessionInstNode.setHasAllChildren(true);
                }
                else
                {
                    rootSessionInstNode = (BaseNode)rootSession.getCorrespondingCoreNode(aNode);
                }
                aNode.computeOverrides();
                if (aNode.getDeltaInfo()!=null)
                {
                   processDeltaInfoDuringCommit(aNode);
                   rootSessionInstNode.setDeltaInfo(aNode.getDeltaInfo(), null); // Do not compute overrides - we already did it
                   aNode.setDeltaInfo(null, null);  // Delta Master in child session does not need this info any more
                }
            }
        }
    }

    /**
    * This method is not able to handle removal of delta children very well. This conversion of the
    * references in the delta info to refer to the corresponding nodes in the Root Session should be handled
    * more elegantly.
    */
    private void processDeltaInfoDuringCommit(BaseNode master)
    {
        // Drop deleted subtree nodes from the delta info and convert all CoreNode references
        // to refer to the one in the Root Session
        try
        {
            RootDataSession rootSession = getRootSession();
            TLongObjectHashMap subtrees = master.getDeltaInfo().getSubtreesMap();

            for (long dbid : subtrees.keys())
            {

                final Object val = subtrees.get(dbid);

                if(val instanceof CoreNode) 
                {
                    BaseNode node = (BaseNode)getNode(((BaseNode)val).getDbidObject(), true);
                    if (node.getMarkedForDelete())
                    {   // Remove from delta info
                        subtrees.remove(dbid);
                        if (!node.getNewlyCreated())
                        {   // Remove from Root Session's delta info
                            rootSession.refreshBlobTree(node);
                        }
                    }
                    else
                    {   // refresh the subtree reference.
                        RootNode rootNode = rootSession.refreshBlobTree(node);
                        if (node != rootNode)
                            subtrees.put(dbid, rootNode);

                    }
                }
                else
                {
                    for (ListIterator it2 = ((List)val).listIterator(); it2.hasNext();) 
                    {
                        BaseNode listNode = (BaseNode) it2.next();                 
                        BaseNode node = (BaseNode)getNode(listNode.getDbidObject(), true); 
                        if (node.getMarkedForDelete()) 
                        {   // Remove from delta info 
                            it2.remove(); 
                            if (!node.getNewlyCreated())
                            {   // Remove from Root Session's delta info 
                                rootSession.refreshBlobTree(node);
                            }
                        } 
                        else 
                        {   // refresh the subtree reference. 
                            RootNode rootNode = rootSession.refreshBlobTree(node); 
                            if (listNode != rootNode) 
                                it2.set(rootNode); 
                        } 
                    }
                    if (((List)val).isEmpty())
                        subtrees.remove(dbid);
                }
            }


        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException(e.getMessage(), e);
        }
        // After the hand-over, every cached descendant of this master is marked as neither new nor
        // modified, so the next commit does not write them again.
        long masterDbid = master.getDbid();

        Iterator<BaseNode> itBN = all.values();
        while (itBN.hasNext())
        {
            BaseNode baseNode = itBN.next();
            long dbid = CoreDbid.getMasterPartOfComputedDbid(baseNode.getDbid());
            if (masterDbid == dbid)
            {
                baseNode.setNewlyCreated(false);
                baseNode.setDescendantModified(false);
            }
        }
    }

    /**
     * Remove the Memory informationfor any overrides  to be stored in the underlying delta overrides
     * in the DB.  This is to ensure that there is no possibility that the same override gets committed more than
     * once which can happen if we reuse the session.
     * @param nodeList
     */
    private static void removeDeltaOverrides(List<CoreNode> nodeList)
    {
        if (nodeList == null) return;

        // Simply go through the list and remove overrides
        Iterator it = nodeList.iterator();;
        while (it.hasNext())
        {
            BaseNode aNode = (BaseNode) it.next();
            if (aNode.getIsDeltaMaster())
            {
                aNode.setDeltaInfo(null, null);
            }
        }
    }

    public boolean doesTaskListContain(Class task)
    {
        if(onCommitList != null)
        {
            synchronized(onCommitList)
            {
                final Iterator<OnCommitHandler> it = onCommitList.iterator();
                while (it.hasNext())
                {
                    OnCommitHandler handler = it.next();
                    if (task.isInstance(handler))
                        return true;
                }
            }
        }
        return false;
    }

    public OnCommitHandler getOnCommitTask(Class task)
    {
        if(onCommitList != null)
        {
            synchronized(onCommitList)
            {
                final Iterator<OnCommitHandler> it = onCommitList.iterator();
                while (it.hasNext())
                {
                    OnCommitHandler handler = it.next();
                    if (task.isInstance(handler))
                        return handler;
                }
            }
        }
        return null;
    }

    /**
     * The list is created under the session lock, but tasks are added while holding the list's own
     * monitor, the same one commit uses while running the handlers.
     */
    public void addNewOnCommitTask(OnCommitHandler task)
    {
        synchronized(sessionLock)
        {
            if(onCommitList == null)
                onCommitList = new ArrayList<OnCommitHandler>();
        }

        synchronized(onCommitList)
        {
            onCommitList.add(task);
        }
    }

    /**
     * The work runs in a separate writable session opened with the internal user session. It is
     * committed only if doWork returns normally, and the session is always closed.
     */
    public static void workInTempSession(CoreNode node, TempSessionWorker worker)
            throws CoreDatabaseException
    {
        CoreDataSession workSession = null;
        try
        {
            workSession = CoreDataSession.open(OPEN_WRITABLE); // open a temp session
            worker.doWork(workSession.getCorrespondingCoreNode(node));
            workSession.commit();
        }
        finally
        {
            if(workSession != null)
                workSession.close();
        }
    }

    public List<CoreNode> deserialize(BaseNode master)
            throws SerializationException
    {
        return serializeManager.deserialize(master);
    }

    /**
     * This method is here to make it possible for BaseNode to redirect its deserialization to
     * CoreDataSession rather than doing it themselves.
     */
    public List<CoreNode> deserialize(BaseNode master, byte[] data)
            throws SerializationException
    {
        throw new UnsupportedOperationException();
    }
    /**
     * This method is here to make it possible for BaseNode to redirect its serialization to
     * CoreDataSession rather than doing it themselves.
     */
    public byte[] serialize(BaseNode master)
            throws SerializationException
    {
        throw new UnsupportedOperationException();
    }

    protected void serializePrecommit( BaseNode master )
        throws SerializationException
    {
        serializeManager.serializeDataPrecommit( master );
    }

    public void setAuditEnabled(boolean enabled) { auditEnabled = enabled; }
    public boolean isAuditEnabled() { return auditEnabled; }
    /**
     * Replacing the main audit log keeps the old one in the alternate map, keyed by itself, so
     * flushAuditDetails still flushes it.
     */
    public void setAuditLog(AuditLog log)
    {
        if (auditLog != null)
        {
            altLocationAuditListMap.put(auditLog, auditLog);
        }
        auditLog = log;
    }
    public AuditLog getAuditLog() { return auditLog; }
    public CoreNode getAuditLocation() { return auditLog == null ? null : auditLog.getLocation(); }
    public void logAuditDetail(String msg)
    {
        if (AuditLog.isStarted() && auditEnabled)
        {
            if (trace.verbose) trace.info("Logging: " + msg);
            AuditLog myAuditLog = getAuditLogForLocation(null);
            myAuditLog.addDetail(msg);
        }
    }
    void logAuditDetail(CoreNode node, NodeAttribute attr, String newAuditValue)
    {
        if (AuditLog.isStarted() && auditEnabled && !attr.isNotAudited() && !node.getFlag(CoreNode.IS_NOT_AUDITED) &&
            !node.getIsTemporaryNode() && !node.getIsXMLOnlyNode())
        {
            StringBuffer buffer = new StringBuffer(256);
            CoreNode location;
            // for delta children, find the associated equipment
            try
            {
                location = node.findMyEquipment();
            }
            catch ( CoreNotFoundException e )
            {
                location = getAuditLocation();
            }
            String relativeNodePath;
            if (location != null && node.getDbid() == location.getDbid())
            {
                relativeNodePath = node.getReferenceName();
            }
            else
            {
                relativeNodePath = node.getRelativePath(location);
            }
            buffer.append(relativeNodePath);
            if (attr != CoreNode.VALUE)
            {
                buffer.append(".");
                buffer.append(attr);
            }
            LinkTable.LinkData data = null;
            if (LinkTable.hasLinkAttribute(node,attr))
            {
                data = linkTable.getLinkFor(node, attr);
            }
            DbNodeData active = null;
            DbNodeData real = null;
            String newValue, oldValue;
            if (data != null)
            {
                newValue = data.getTo();
                oldValue = data.getOldData().getTo();
            }
            else
            {
                if (newAuditValue != null)
                {
                    newValue = newAuditValue;
                    oldValue = null;
                }
                else
                {
                    active = node.getDbNodeData();
                    real = ((BaseNode)node).getRealNodeData();
                    newValue = active.getString(attr, null);
                    // When no private copy exists, the node has not changed since it was loaded or
                    // created, so no old value is reported.
                    oldValue = real == active ? null : real.getString(attr, null);
                    // real values can be the same if the change is from something into NULL
                }
            }

            if (oldValue == null)
            {
                buffer.append(" changed to \"");
                buffer.append(newValue);
                buffer.append("\"");
            }
            else
            {
                buffer.append(" changed from \"");
                buffer.append(oldValue);
                buffer.append("\" to \"");
                buffer.append(newValue);
                buffer.append("\"");
            }

            // Fix for the case where the user added a node and then edited its values - we don't want to have 2 lines
            // combine into one
            List<String> auditList = auditLog == null ? null : auditLog.getDetails();
            // A value set right after the same node was added replaces the "added" line with one
            // line that includes the value.
            if( real == active )
            {
                if( attr == CoreNode.VALUE && auditList != null && !auditList.isEmpty())
                {
                    String lastMsg = auditList.get( auditList.size() - 1 );
                    String addedMsg = relativeNodePath + " added";
                    if( addedMsg.equals( lastMsg ) )
                    {
                        auditList.remove( auditList.size() - 1 );
                        buffer.setLength(0);
                        buffer.append( addedMsg );
                        buffer.append(", value is \"");
                        buffer.append(newValue);
                        buffer.append("\"");
                    }
                }
            }
            String msg = buffer.toString();
            if (trace.verbose) trace.info("Logging: " + msg + (location != null ? " for location: " + location : ""));
            AuditLog myAuditLog = getAuditLogForLocation(location);
            myAuditLog.addDetail(msg);
        }
    }

    /**
     * Creates an internal-change transaction on first use. A location other than the main log's
     * location gets its own log, cloned from the main one and reused for later details at that
     * location.
     */
    private AuditLog getAuditLogForLocation(CoreNode location)
    {
        if (auditLog == null)
        {
            if (trace.detail)
                trace.error("Creating \"Internal Change\" transaction", new Throwable());
            auditLog = AuditLog.beginTransaction(userSession.getOperator(), null, "***** Internal Change *****", "");
        }
        if (location != null && location != auditLog.getLocation())
        {
            AuditLog myAuditLog = altLocationAuditListMap.get(location);
            if (myAuditLog == null)
            {
                myAuditLog = AuditLog.cloneAuditLog(location, auditLog);
                altLocationAuditListMap.put(location, myAuditLog);
            }
            return myAuditLog;
        }
        else
            return auditLog;

    }

    void logAuditNodeDeletion(CoreNode node)
    {
        if (AuditLog.isStarted() && auditEnabled && !node.getFlag(CoreNode.IS_NOT_AUDITED) &&
               !node.getIsTemporaryNode())
        {
            // Get the value for this leaf node.
            String value = node.getAttribute(CoreNode.VALUE);

            String detail = (value == null) ? " deleted" : " deleted, value was \"" + value + "\"";

            logAuditDetail(node.getRelativePath(getAuditLocation()) + detail);
        }
    }
    void logAuditNodeAddition(CoreNode node)
    {
        if (AuditLog.isStarted() && auditEnabled && !node.getFlag(CoreNode.IS_NOT_AUDITED) &&
            !node.getIsTemporaryNode() && !node.getIsXMLOnlyNode())
        {
            logAuditDetail(node.getRelativePath(getAuditLocation()) + " added");
        }
    }

    private void flushAuditDetails()
    {
        if (!AuditLog.isStarted())
            return;

        // Flush the main audit log
        if (auditLog != null)
        {
            try
            {
                auditLog.flush();
            }
            catch (Exception e)
            {
                CJProduct.logFault("Exception while flushing audit log", e);
            }
        }
        // Flush all the alternate audit logs
        Iterator it = altLocationAuditListMap.values().iterator();
        AuditLog altLog;
        while (it.hasNext())
        {
            altLog = (AuditLog)it.next();
            try
            {
                altLog.flush();
            }
            catch (Exception e)
            {
                CJProduct.logFault("Exception while flushing audit log", e);
            }
        }
    }

    public boolean getRequiresChangeReason()
    {
        if (auditLog != null)
        {
            CoreNode auditLocation = auditLog.getLocation();
            if (auditLocation != null && auditLocation.getRequiresChangeReason())
                return true;
        }
        // Iterate through the list of alternate locations
        for(Object obj : altLocationAuditListMap.keySet()) {
            if (obj instanceof CoreNode) {
                CoreNode node = (CoreNode) obj;
                if (node.getRequiresChangeReason())
                    return true;
            }
        }
        return false;
    }

    public boolean isInNodeTypeChangeMode() { return isNodeTypeChangeMode; }


    protected void addUndeadNode(CoreNode node)
    {
        synchronized (sessionLock)
        {
            if (undeadNodes == null)
            {
                undeadNodes = new ArrayList<WeakReference<CoreNode>>();
                undeadRQ = new ReferenceQueue<CoreNode>();
            }
            undeadNodes.add(new WeakReference<CoreNode>(node, undeadRQ));
        }
    }

    /**
     * Returns -1 when no nodes have been tracked. Entries are pruned only when the reference queue
     * shows that some node has been collected. The queue is then drained, and references whose
     * target is gone are removed.
     */
    public int getUndeadSize()
    {
        synchronized(sessionLock)
        {
            if (undeadNodes == null)
                return -1;

            if (undeadRQ.poll() != null)
            {   // We have items in the reference queue
                // Let's keep only those that are not in the Reference Queue
                while(undeadRQ.poll() != null)
                {   // Empty the queue
                }
                Iterator<WeakReference<CoreNode>> it = undeadNodes.iterator();
                while (it.hasNext())
                {
                    Reference<CoreNode> ref = it.next();
                    if (ref.get() == null)
                    {  // Reference is null - not present in the queue
                        it.remove();
                    }
                }
            }
            return undeadNodes.size();
        }
    }


    public abstract CoreNodeFactory getNodeFactory();
    
    public DirtyDataList ztest_getDirtyData()
    {
        return dirtyDataList;
    }


    /**
     * Returns the currently configured display depth.
     * @return the display depth
     */
    public int getDisplayDepth()
    {
        CoreNode displayPathDepth = getExpectedNode("/trees/config/system/uisettings/nodedisplaydepth");
        return displayPathDepth.getIntAttribute(BaseNode.VALUE);
    }

    public boolean currentThreadHoldsSessionLock()
    {
        return Thread.holdsLock(sessionLock);
    }


    /**
     * Returns the session lock so that other code can synchronize with this session.
     * 
     * @return the session lock.
     */
	public Object ztest_getSessionLock() 
	{
		return sessionLock;
	}
}
