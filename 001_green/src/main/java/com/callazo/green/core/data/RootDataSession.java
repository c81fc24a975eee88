package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.xml.CoreXml;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A DataSession class for which only one instance exists. It is the foundation of all the other DataSessions.
 * It loads nodes from the database, collects the changes copied in from child sessions and commits them to
 * the database.
 */
public final class RootDataSession extends CoreDataSession
{
    private static final CJTrace trace = new CJTrace(RootDataSession.class);

    private static RootDataSession rootSession;

    private final List<WeakReference<CoreDataSession>> childrenSessions;     // all session except this one
    private TLongHashSet deletedNodeDbids;
    private PruneManager pruneManager;

    private final List<WeakReference<CoreDataSession>> sessionReferences = new LinkedList<WeakReference<CoreDataSession>>();
    private final ReferenceQueue<CoreDataSession> sessionRefQ = new ReferenceQueue<CoreDataSession>();

    private List lockedNodes;

    private RootDataSession()
    {
        childrenSessions = new ArrayList<WeakReference<CoreDataSession>>();
        // The root holds its nodes in dbid-keyed and name-keyed maps of its own, and it registers
        // itself as an in-memory session.
        all = new RootNodeMap();
        globalRefNodes = new RootGlobalRefMap();
        lockedNodes = new ArrayList();
        deletedNodeDbids = new TLongHashSet();
        serializeManager.setForRootSesion(true);
        SessionSizeManager.init();
        pruneManager = new PruneManager(this);
        addInMemorySession(this);
    }

    /**
     * Initializes the single instance of a root session. Cannot be called if another instance already exists.
     *
     * @throws CJRuntimeException if a root instance already exists.
     */
    static void initialize()
    {
        // Only one root may exist. A second initialization is rejected rather than replacing the
        // first.
        if (rootSession != null)
            throw new CJRuntimeException("Root session already exists");
        rootSession = new RootDataSession();
    }

    /**
     * The current root is closed first, which also closes its child sessions, and a fresh root is
     * then built.
     */
    static void ztest_reinitialize()
    {

        if (rootSession != null)
        	rootSession.close();
        rootSession = new RootDataSession();
    }

    public static RootDataSession getSingleton()
    {
        return rootSession;
    }

    /**
     * Get the value of the isRootSession attribute.
     *
     * @return whether this session is the RootDataSession.
     */
    public boolean isRootSession()
    {
        return true;
    }

    /**
     * Ensures that session is not the root session.
     *
     * @param methodName - name of the method that is calling. Used to provide more specific error message.
     * @throws UnsupportedOperationException always, since this is the root session.
     */
    protected void checkNotRootSession(String methodName)
    {
        throw new UnsupportedOperationException("Cannot call " + methodName + "() on Root Session.");
    }

    void addChildSession(CoreDataSession session)
    {
        // During construction, addInMemorySession runs before this can be used. The null check
        // guards calls made before the field is set.
        if (childrenSessions != null)
        {
            synchronized(childrenSessions)
            {
                childrenSessions.add(new WeakReference<CoreDataSession>(session));
            }
        }

        addInMemorySession(session);
    }

    void removeChildSession(CoreDataSession childSession)
    {
        if (childrenSessions != null)
        {
            synchronized(childrenSessions)
            {
                for(Iterator<WeakReference<CoreDataSession>> e=childrenSessions.iterator(); e.hasNext();)
                {
                    CoreDataSession aSession = e.next().get();
                    // Entries whose sessions were collected are removed in the same pass.
                    if (aSession == null || aSession == childSession)
                        e.remove();
                }
            }
        }
    }

    private void addInMemorySession(CoreDataSession session)
    {
        synchronized(sessionReferences)
        {
            // purge cleared references only when the queue reports some
            if(sessionRefQ.poll() != null)
            {
                while(sessionRefQ.poll() != null);
                //noinspection unchecked
                for(Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
                {
                    Reference ref = it.next();
                    if (ref.get() == null)
                        it.remove();
                }
            }

            // Only these references are registered with sessionRefQ. The weak references in
            // childrenSessions are never queued and are pruned only when that list is walked.
            sessionReferences.add(new WeakReference<CoreDataSession>(session, sessionRefQ));
        }
    }

    /**
     * Returns a list of all sessions which currently exist in memory. This list includes this root data session because
     * the root is always open.
     *
     * @return List of sessions
     */
    public List<CoreDataSession> getAllSessions()
    {
        synchronized(childrenSessions)
        {
            List<CoreDataSession> sessions = new ArrayList<CoreDataSession>(childrenSessions.size() + 1);
            sessions.add(this);
            for(Iterator<WeakReference<CoreDataSession>> it = childrenSessions.iterator(); it.hasNext();)
            {
                CoreDataSession aSession = it.next().get();
                if (aSession == null)
                    it.remove();
                else
                    sessions.add(aSession);
            }
            return sessions;
        }
    }

    /**
     * Searches through the children of root session to find one the with the specified sessionId
     *
     * @param sessionId sessionId to search for
     * @return a child session or root session
     * @throws CJException if no session exist for the specified sessionId
     */
    public CoreDataSession getSession(int sessionId) throws CJException
    {
        synchronized(sessionLock)
        {
            // Session id 0 always denotes the root, so the child list is not searched.
            if (sessionId == 0)
                return this;

            synchronized(childrenSessions)
            {
                for(Iterator<WeakReference<CoreDataSession>> i = childrenSessions.iterator(); i.hasNext();)
                {
                    CoreDataSession aSession = i.next().get();
                    if (aSession!=null && aSession.getSessionId() == sessionId)
                        return aSession;
                }
            }
        }

        throw new CJException("Cannot find session with session id: " + sessionId);
    }

    /**
     * Notification of changed DBIDs. The root session takes no action here.
     *
     * @param dirtyDbids   list of changed dbids
     * @param originatedBySession - session that originated the dbid modification
     */
    public void changedDbids( List dirtyDbids, CoreDataSession originatedBySession )
    {
        // no implementation - should not happen
    }

    /**
     * This method will refresh the tree in the root session to mirror one residing in some other session.
     * All children currently in the source session tree replace their equivalents in the root data session.
     *
     * @param sourceSessionBlobNode - the node whose sub tree should replace that of its equivalent in the root session
     * @return        the newly refreshed sub tree in the root session.
     */
    RootNode refreshBlobTree(BaseNode sourceSessionBlobNode)
    {
        // make sure serialized children are loaded in the source session
        sourceSessionBlobNode.getSession().loadSerializedChildren(sourceSessionBlobNode);

        RootNode rootSessionNode;
        synchronized(sessionLock)
        {
            checkHealth();
            rootSessionNode = (RootNode)getCoreNodeFromData(sourceSessionBlobNode.getRealNodeData());
            // Children of a node that already exists are loaded from the database first. New
            // children from the source are then merged into a complete list rather than replacing
            // a partial one.
            if (!sourceSessionBlobNode.getNewlyCreated())
                loadChildren(rootSessionNode);
            refreshBlobTreeHelper(sourceSessionBlobNode, rootSessionNode, sourceSessionBlobNode.getMarkedForDelete());
        }

        return rootSessionNode;
    }

    private void removeNodeWhileRefreshing(BaseNode sourceSessionNode, CoreDataSession sourceSession, BaseNode rootSessionNode)
    {
        // First check if this node has actually been moved (not deleted)
        if (sourceSessionNode != null)
        {
            // If the node's stored parent differs from its active parent and the node is not
            // marked for delete, it was moved to another parent rather than deleted. Only its
            // parent link is cut, so that it and its subtree stay cached.
            long realParent = sourceSessionNode.getRealNodeData().getLong(CoreNode.PARENT_DBID, -1);
            long activeParent = sourceSessionNode.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
            if (realParent != activeParent && !sourceSessionNode.getMarkedForDelete())
            {
                // set this nodes parent to null in the case of an adoption, so it isn't deleted too
                rootSessionNode.parent = null;
                return;
            }
        }

        if (rootSessionNode.children != null)
        {
            // Each descendant is handled by the same move-or-delete test, so adopted descendants
            // survive while the rest of the subtree is removed from the cache.
            for (BaseNode rootSessionChild : (Iterable<BaseNode>) rootSessionNode.children)
            {
                // get the equivalent child in the source session
                BaseNode sourceSessionChild = (BaseNode)sourceSession.all.get(rootSessionChild.getDbidObject());
                removeNodeWhileRefreshing(sourceSessionChild, sourceSession, rootSessionChild);
            }
        }

        // The source-session copy is also queued as a delete, so that the source session records
        // the removal alongside the root.
        if (sourceSessionNode != null)
            sourceSession.addToDirtyDataList(sourceSessionNode, CoreNode.DELETE, false);

        // Children are flagged as deleted and the list is cleared before the node leaves the
        // cache, so that a stale reference cannot reach the removed subtree.
        rootSessionNode.setChildDeleted(true);
        rootSessionNode.children = null;

        removeNodeFromCache(rootSessionNode);
    }

    private void refreshBlobTreeHelper(BaseNode sourceSessionNode, BaseNode rootSessionNode, boolean nodeDeleted)
    {
        // A node with only temporary children has nothing that belongs in the root tree, so the
        // whole subtree is skipped.
        if (sourceSessionNode.getHasTempChildrenOnly())
            return;

        if (nodeDeleted)
        {
            // delete the node and all its descendents
            if (!sourceSessionNode.getNewlyCreated() && rootSessionNode != null)
            {
                removeChildFromParent(rootSessionNode, false);
                removeNodeWhileRefreshing(sourceSessionNode, sourceSessionNode.getSession(), rootSessionNode);
            }

            return;
        }

        // first, copy over attributes of the node
        if (!sourceSessionNode.getIsBlobMaster() && sourceSessionNode.getRealNodeData() != sourceSessionNode.getDbNodeData())
        {
            long realParent = sourceSessionNode.getRealNodeData().getLong(CoreNode.PARENT_DBID, -1);
            long activeParent = sourceSessionNode.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
            if (realParent != activeParent)
            {
                // node has been moved, remove node from previous parent's children list
                if (sourceSessionNode.getIsBlobChild() || CoreDbid.isDeltaBlobDbid(realParent))
                {
                    try
                    {
                        BaseNode rootSessionOldParent = (BaseNode)getNode(realParent);
                        rootSessionOldParent.removeFromListOfChildren(rootSessionNode, false);
                    }
                    catch (CoreNotFoundException e)
                    {
                        // old parent does not exist in root session
                        // nothing to do
                    }
                }

                // A node that is neither a blob child nor moving into a delta blob becomes the
                // root of its own tree, so it gets no parent link.
                if (!sourceSessionNode.getIsBlobChild() && !CoreDbid.isDeltaBlobDbid(activeParent))
                {
                    // if the node isn't a blob child, and isn't moving to new blob tree, its the tree root
                    rootSessionNode.parent = null;
                }
                else
                {
                    try
                    {
                        BaseNode rootSessionNewParent = (BaseNode)getNode(activeParent);
                        rootSessionNewParent.addToListOfChildren(rootSessionNode, false);
                        rootSessionNode.parent = rootSessionNewParent;
                    }
                    catch (CoreNotFoundException e)
                    {
                        // nothing to do
                    }
                }
            }

            // copy the data into the root node and share it with the source node
            rootSessionNode.real.copy(sourceSessionNode.getDbNodeData());
            sourceSessionNode.real = rootSessionNode.real;
        }

        // then recurse into the children
        if (sourceSessionNode.children != null)
        {
            boolean childMightBeDeleted = sourceSessionNode.getChildDeleted();
            for (Iterator it=sourceSessionNode.children.iterator(); it.hasNext();)
            {
                BaseNode sourceSessionChild = (BaseNode)it.next();
                if (trace.verbose)
                	trace.info("Copying " + sourceSessionChild.toString());

                // we can only be confident that no child has been deleted if child deleted is false
                boolean childDeleted = childMightBeDeleted && sourceSessionChild.getMarkedForDelete();
                // A newly created child that was also deleted never reached the root, so it is
                // dropped without creating a root copy.
                if (sourceSessionChild.getNewlyCreated())
                {
                    if (!childDeleted)
                    {
                        BaseNode rootSessionChild = createCoreNodeFromData(sourceSessionChild.getRealNodeData());
                        rootSessionNode.addToListOfChildren(rootSessionChild, false);
                        rootSessionChild.parent = rootSessionNode;

                        // The child is cleared as newly created before recursing. Its own children
                        // then see a parent that already exists in the root.
                        sourceSessionChild.setNewlyCreated(false);

                        refreshBlobTreeHelper(sourceSessionChild, rootSessionChild, childDeleted);
                    }
                }
                else
                {
                    // Existing children are looked up in the cache rather than loaded. The result
                    // may be null, and the recursion tolerates a null root node.
                    BaseNode rootSessionChild = (BaseNode)all.get(sourceSessionChild.getDbidObject());
                    refreshBlobTreeHelper(sourceSessionChild, rootSessionChild, childDeleted);
                }

                // all the descendants have been updated
                sourceSessionChild.setDescendantModified(false);
            }
        }

        // After a refresh, the root copy holds the full child list, so later reads do not go back
        // to the database.
        if(rootSessionNode != null)
            rootSessionNode.setHasAllChildren(true);
    }

    protected BaseNode loadRoot()
    {
        try
        {
            root = (BaseNode) CoreDatabaseServer.getCoreDB().selectNode(1L);
        }
        catch (DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting the root node.", e);
        }
        if(root == null)
            throw new CoreIntegrityException("Cannot find root node in database."); 
        return root;
    }

    public CoreNode getNode(long dbid) throws CoreNotFoundException {
    	BaseNode rv = (BaseNode) super.getNode(dbid);
    	// Only nodes that have a master are touched, which marks them as recently used for
    	// pruning. pruneManager is null after close.
    	if(rv.hasMaster() && pruneManager != null)
    		pruneManager.touch((RootNode) rv);
    	
    	return rv;
    }

    protected CoreNode loadDescendantOfMaster(BaseNode master, long dbid)
    {
        loadChildren(master);
        return all.get(dbid);
    }

    /**
     * Finds a Node in the DB by dbid.
     *
     * @param dbid  the dbid of the Node to find
     * @return CoreNode with the given dbid or null if it doesn't exist
     */
    protected CoreNode loadNode(long dbid) throws CoreNotFoundException
    {
        // Deletes not yet committed are checked before the database. The database still holds
        // these rows until commit, and returning them would bring deleted nodes back.
        if (deletedNodeDbids.contains(dbid))
            throw new CoreNotFoundException("Node with dbid " + CoreDbid.toString(dbid) + " has been deleted");

        // if it is a computed DBID we already know its not in the database or cache
        if (CoreDbid.isComputedDbid(dbid))
            return null;

        try
        {
            CoreNode node = CoreDatabaseServer.getCoreDB().selectNode(dbid);
            // Every node loaded from the database is registered with the prune manager, so it can
            // be evicted later.
            if (pruneManager != null)
                pruneManager.add((RootNode) node);
            return node;
        }
        catch (DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting node by dbid " + CoreDbid.toString(dbid), e);
            return null;
        }
    }

    /**
     * Selects node from system based on the passed refName
     *
     * @param refName to search for
     * @return the node searched for
     * @throws CoreNotFoundException if node with reference name  refname is not found in the database
     */
    protected CoreNode getNodeHelper(final String refName) throws CoreNotFoundException
    {
        // The cache is keyed by lowercased reference names, while the database lookup receives the
        // name as given. A database error is logged and then reported as not found.
        CoreNode node = globalRefNodes.get(refName.toLowerCase());
        if(node == null)
        {
            try
            {
                node = CoreDatabaseServer.getCoreDB().selectNodeByName(refName);
            }
            catch(DatabaseException e)
            {
                CJProduct.logFault("Database exception selecting node by name " + refName, e);
            }
        }
        if(node == null)
            throw new CoreNotFoundException("Node with refName " + refName + " not found in database");

        return node;
    }

    public boolean hasNodeBeenDeleted(long dbid)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            return deletedNodeDbids.contains(dbid);
        }
    }

    /**
     * Saves the root session's changes to the database.
     */
    public void commitRootToDB()
    {
        if (trace.verbose)
        	trace.info("Entering commitRootToDB() method");

        // A read-only database is rejected before any lock is taken or any state changes.
        if (CoreDatabaseServer.isReadOnly())
            throw new CoreIntegrityException("Cannot commit changes because database was opened in read-only mode");

        try
        {
            if (trace.detail)
            	trace.info("Before obtaining sessionLock on root session");

            synchronized(sessionLock)
            {
                checkHealth();
                if (trace.detail)
                {
                	trace.info("Before committing changes to the database");
                }

                // first commit all the core changes
                CoreDatabaseServer.getCoreDB().commit(this);
                if (trace.detail)
                {
                	trace.info("After committing core changes to the database");
                }

                // then commit the link table changes
                LinkTable.commitChangesToDB();
                if (trace.detail)
                {
                	trace.info("After committing all changes to the database");
                }
                
                // Serialized data and prune state are reset only after both commits succeed.
                serializeManager.reset();
                if (pruneManager != null)
                	pruneManager.handleCommitToDB();

                // if no exception thrown, all commands were executed successfully
                // so clear the variables
                cows.clear();
                deletedNodes.clear();
                newNodes.clear();
                deletedNodeDbids.clear();
            }
        }
        catch(DatabaseException e)
        {
            // A database failure during commit leaves memory and the database possibly
            // inconsistent. The root and all child sessions are closed, a fatal error is raised,
            // and the caller still receives an exception.
            String msg = "Catastrophic database exception during commit. Closing Root Session.";
            if (trace.general)
                trace.error(msg, e);
            logCriticalError(ErrorNumber.DATABASE_OPERATION_FAILED, msg + CJIO.traceToString(e));
            close();
            Core.fatalError(msg, e);
            throw new CoreIntegrityException("Catastrophic database exception during commit.");
        }

        if (trace.verbose)
        	trace.info("Exiting commitRootToDB() method");
    }

    void addLockedNode(CoreNode rootSessionNode)
    {
        synchronized(sessionLock)
        {
            checkHealth();
            lockedNodes.add(rootSessionNode);
        }
    }

    void releaseLocks(int sessionId, List dontReleaseLocks) throws CoreNodeLockedException
    {
        if (trace.verbose)
        	trace.info("Entering releaseLocks for " + toString());

        synchronized(sessionLock)
        {
            // Only locks held by sessionId are released, and nodes in dontReleaseLocks are kept.
            // These are matched by dbid, not by identity.
            for(Iterator it = lockedNodes.iterator(); it.hasNext();)
            {
                RootNode node = (RootNode) it.next();

                // An unlocked node in the list aborts the loop. Locks already released earlier in
                // this call stay released.
                if (node.getLock() == -1)
                    throw new CoreNodeLockedException("Node has not been Locked");

                synchronized(node)
                {
                    if (node.getLock() == sessionId)
                    {
                        // keep the locks on the nodes listed in dontReleaseLocks
                        boolean shouldRelease = true;
                        if(dontReleaseLocks != null)
                        {
                            long nodeDbid = node.getDbid();
                            for(Iterator it2 = dontReleaseLocks.iterator(); it2.hasNext();)
                            {
                                CoreNode coreNode = (CoreNode) it2.next();
                                if(coreNode.getDbid() == nodeDbid)
                                {
                                    // don't release it
                                    shouldRelease = false;
                                    break;
                                }
                            }
                        }

                        if(shouldRelease)
                        {
                            // Waiters are woken while the node's monitor is held. The entry is
                            // removed from lockedNodes so that it is not revisited.
                            node.setLock(-1);
                            node.notifyAll();
                            it.remove();

                            if (trace.verbose)
                            	trace.info("Lock released by " + toString() + " on node " + node.getReferenceName());
                        }
                        else
                        {
                            if (trace.verbose)
                            	trace.info("Lock not released (as requested) by " + toString() + " on node " +
                                                                 node.getReferenceName());
                        }
                    }
                }
            }
        }
    }

    List getChildren(CoreNode node)
    {
    	List<CoreNode> rv = super.getChildren(node);
    	if(pruneManager != null){
    		pruneManager.touch((RootNode) node);
    	}
    	return rv;
    }

    List getUnfilteredChildren(CoreNode node)
    {
    	List rv = super.getUnfilteredChildren(node);
    	if(pruneManager != null){
    		pruneManager.touch((RootNode) node);
    	}
    	return rv;
    }

    /**
     * Loads children from database into node. If node is a MountPoint then its children are loaded
     * from the referenced XML file.
     *
     * @param node the parent
     * @return an array list of the children
     */
    protected List loadChildrenHelper(BaseNode node)
    {
        // A mount point's children come from the XML file named by its MOUNT attribute, not from
        // the database. The list is marked complete before reading. Any read failure becomes a
        // CoreIntegrityException.
        if(node.getDbNodeData().getFlag(CoreNode.IS_MOUNT_POINT))
        {
            if(node.children == null)
                node.children = node.createNodeList(0);
            node.setHasAllChildren(true);
            String xmlFile = node.getAttribute(CoreNode.MOUNT);
            try
            {
                CoreXml.readXMLAlternateRoot(new File(CJProduct.xmlfilesDir, xmlFile), this, node);
            }
            catch(Exception ex)
            {
                String msg = "Mount point " + node.toString() + " cannot load xml \"" + xmlFile + "\".";
                CJProduct.logFault(msg, ex);
                throw new CoreIntegrityException(msg + ex.getMessage());
            }
        }
        else
        {
            List loadedChildren;
            try
            {
                loadedChildren = CoreDatabaseServer.getCoreDB().getChildren((RootNode)node);
            }
            catch(DatabaseException e)
            {
                String msg = "Database exception selecting children of " + node.toString();
                CJProduct.logFault(msg, e);
                throw new CoreIntegrityException(msg + e.getMessage());
            }

            if (pruneManager != null){
                pruneManager.add((RootNode) node);
            }
           
            // sanity test on blob children
            if (node.getIsBlobMaster())
            {
                if (loadedChildren != null)
                {
                    long nodeDbid = node.getDbid();
                    for (Iterator it=loadedChildren.iterator(); it.hasNext();)
                    {
                        CoreNode child = (CoreNode)it.next();
                        if (child.getParentDbid() != nodeDbid)
                        {
                            throw new CoreIntegrityException("Blob children loaded from database have wrong parent dbid");
                        }
                    }
                }
            }

            // Children loaded for a delta master are not merged into its child list.
            if(!node.getIsDeltaMaster())
            {
                node.mergeChildren(loadedChildren);
            }
        }

        return BaseNode.toArrayList(node.children);
    }

    void modifyCoreNode(CoreNode node, NodeAttribute paramAttr) throws CoreNodeModifyException
    {
        // only mount points and xml-only nodes may be modified in the root session
        if (!node.getIsMountPoint() && !node.getIsXMLOnlyNode())
        {
            throw new UnsupportedOperationException("Cannot call modifyCoreNode() on Root Session.");
        }
    }

    protected List selectNodesByTypeHelper(short nodeType)
    {
        try
        {
            return CoreDatabaseServer.getCoreDB().selectNodesByType(nodeType);
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting nodes by type " + nodeType, e);
        }
        return null;
    }

    protected List selectNodesByTypeHelper(short[] nodeType)
    {
        try
        {
            return CoreDatabaseServer.getCoreDB().selectNodesByType(nodeType);
        }
        catch(DatabaseException e)
        {
            CJProduct.logFault("Database exception selecting nodes by type " + nodeType, e);
        }
        return null;
    }

    void copyNewNodes(List childSessionNewNodes)
    {
        synchronized(sessionLock)
        {
            if (trace.detail)
            {
            	trace.info("Copying (" + childSessionNewNodes.size() + ") new nodes to Root Session");
            }

            Iterator it = childSessionNewNodes.iterator();
            while (it.hasNext())
            {
                BaseNode childSessionNode = (BaseNode)it.next();

                // The root copy is built from the child node's stored data, and a new parent is
                // wired to its root-session equivalent. The child's parent must therefore already
                // be present in the root.
                BaseNode rootSessionNode = getCoreNodeFromData(childSessionNode.real);

                if (childSessionNode.isRootNode())
                    setNewRoot(rootSessionNode);
                else
                {
                    BaseNode rootSessionParent = getCoreNodeFromData(((BaseNode)childSessionNode.getParent()).getRealNodeData());
                    rootSessionParent.addToListOfChildren(rootSessionNode, false);
                    rootSessionNode.parent = rootSessionParent;
                }

                newNodes.add(rootSessionNode);
                if (trace.verbose)
                	trace.info("Added " + rootSessionNode + " to root session for database insert");

                // blob masters must be refreshed from their sessions - along with their children
                if(childSessionNode.getIsBlobMaster() && !childSessionNode.getHasTempChildrenOnly())
                {
                	if(pruneManager != null)
                		pruneManager.add((RootNode) rootSessionNode);
                    refreshBlobTree(childSessionNode);
                }

                // a new node's children list is complete
                if(!childSessionNode.getIsDeltaMaster() && !childSessionNode.getIsMountPoint())
                    rootSessionNode.setHasAllChildren(true);

                // the child node is newly created - but will become part of db on commit
                childSessionNode.setNewlyCreated(false);
            }
        }
    }

    void copyCows(List childSessionCows)
    {
        synchronized(sessionLock)
        {
            if (trace.detail)
            {
            	trace.info("Copying (" + childSessionCows.size() + ") changed nodes to Root Session");
            }

            for (Iterator e=childSessionCows.iterator(); e.hasNext();)
            {
                BaseNode node = (BaseNode)e.next();

                // Nodes marked for delete are handled by copyDeletedNodes instead.
                if (node.getMarkedForDelete())
                    continue;

                RootNode rootSessionNode = (RootNode)getExpectedNode(node.getDbidObject().longValue());

                if (!node.hasMaster())
                {
                    boolean isBlobMaster = node.getIsBlobMaster();
                    if (isBlobMaster)
                    {
                        if (trace.verbose)
                        	trace.info("Refreshing " + node.toString() + " blob tree in root session, children :" + node.children);
                        refreshBlobTree(node); // also replaces children
                    }

                    // A node already pending as modified or new is not queued twice. Its data
                    // still gets copied below.
                    if (!cows.contains(rootSessionNode) && !newNodes.contains(rootSessionNode))
                    {
                        cows.add(rootSessionNode);
                        if(isBlobMaster && pruneManager != null)
                        	pruneManager.modified(rootSessionNode);
                        if (trace.verbose)
                        	trace.info("Added " + rootSessionNode.toString() + " to root session for database update");
                    }
                }

                // Differing stored and active data means the node has changes. The parent and
                // reference name are compared before the stored data is overwritten, because
                // afterward the two would match.
                if (node.real != node.getDbNodeData())
                {
                    long realParent = node.real.getLong(CoreNode.PARENT_DBID, -1);
                    long activeParent = node.getDbNodeData().getLong(CoreNode.PARENT_DBID, -1);
                    if (realParent != activeParent)
                    {
                    	try
                        {
                            BaseNode rootSessionOldParent = (BaseNode)getNode(realParent);
                            rootSessionOldParent.removeFromListOfChildren(rootSessionNode, false);
                        }
                        catch (CoreNotFoundException e1) {} // do nothing

                    	BaseNode rootSessionNewParent = (BaseNode)getExpectedNode(activeParent);
                    	rootSessionNewParent.addToListOfChildren(rootSessionNode, false);
                    	rootSessionNode.parent = rootSessionNewParent;
                    }

                    String realRefName = node.real.getString(CoreNode.REFERENCE_NAME, "");
                    String activeRefName = node.getDbNodeData().getString(CoreNode.REFERENCE_NAME, "");
                    if (!realRefName.equals(activeRefName))
                        refreshGlobalRefNodesCache(realRefName, activeRefName, rootSessionNode);

                    node.real.copy(node.getDbNodeData());
                }
                // Stored and active data become the same object, which marks the node as unchanged
                // for the next comparison.
                node.setDbNodeData(node.real);
            }
        }
    }

    void copyDeletedNodes(List<BaseNode> childSessionDeletedNodes)
    {
        synchronized(sessionLock)
        {
            if (trace.detail)
            {
                trace.info("Copying (" + childSessionDeletedNodes.size() + ") deleted nodes to Root Session");
            }

            for (Iterator<BaseNode> it=childSessionDeletedNodes.iterator(); it.hasNext();)
            {
                BaseNode node = it.next();

                RootNode rootSessionNode = (RootNode)getExpectedNode(node.getDbidObject().longValue());

                rootSessionNode.setMarkedForDelete(true);

                // A node that is both created and deleted before commit is simply dropped from
                // newNodes and never touches the database. Only existing nodes are queued for
                // delete and recorded in deletedNodeDbids.
                if (newNodes.contains(rootSessionNode))
                {
                    if (trace.verbose)
                    {
                        trace.info("Removing " + rootSessionNode.getReferenceName() + " from newNodes in root session because of delete");
                    }

                    newNodes.remove(rootSessionNode);
                }
                else
                {
                    if (cows.contains(rootSessionNode))
                    {
                        if (trace.verbose)
                        {
                            trace.info("Removing " + rootSessionNode.getReferenceName() + " from cows in root session because of delete");
                        }
                        cows.remove(rootSessionNode);
                    }

                    if (trace.verbose)
                    {
                    	trace.info("Adding " + rootSessionNode.getReferenceName() + " to root session for database delete");
                    }

                    deletedNodes.add(rootSessionNode);
                    deletedNodeDbids.add(rootSessionNode.getDbidObject());
                }

                if(pruneManager != null)
                	pruneManager.remove(rootSessionNode);
                
                serializeManager.removeSerializedData(rootSessionNode);
                // A blob master's whole subtree leaves the cache. Other nodes are removed singly.
                if (rootSessionNode.getIsBlobMaster())
                    removeTreeFromSession(rootSessionNode, false);
                else
                    removeNodeFromSession(rootSessionNode, false);
            }
        }
    }

    public void close()
    {
        // The dead flag is set under the lock first. Child sessions are then closed before this
        // instance is released as the singleton.
        synchronized(sessionLock)
        {
            dead = true;
        }

        closeAllChildSessions();

        // remove the reference to this object so that it can be GC'd, if nothing else needs it
        rootSession = null;

        // When stack tracking is on, every cached node is recorded as undead before the maps are
        // dropped.
        if(trackStacks)
        {   // track the undead in this case
            for(Iterator it = all.values(); it.hasNext();)
                addUndeadNode((CoreNode) it.next());
        }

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
        sessionCount = 0;
        lockedNodes = null;
        deletedNodeDbids = null;
        pruneManager = null;
    }

    private void closeAllChildSessions()
    {
        // Child sessions are closed from a copy. Closing a session can then change
        // childrenSessions without disturbing this loop.
        List<WeakReference<CoreDataSession>> useChildrenSessions;
        synchronized(childrenSessions)
        {
            useChildrenSessions = new ArrayList<WeakReference<CoreDataSession>>(childrenSessions);
        }

        for (WeakReference<CoreDataSession> wr : useChildrenSessions)
        {
            CoreDataSession s = wr.get();
            if(s != null)
            {
                s.close();
            }
        }

        // now check the list to see if there are any sessions left
        if(!childrenSessions.isEmpty())
        {
            CJProduct.logFault("Some sessions remain in children list after RootDataSession close:");
            synchronized(childrenSessions)
            {
                for (WeakReference<CoreDataSession> wr : childrenSessions)
                {
                    CoreDataSession s = wr.get();
                    if(s != null)
                    {   // still here - this is bad!
                        CJProduct.logFault("Session " + s + " left.  Lifecycle: ", s.getLifecycleStackTrace());
                    }
                }
            }
        }
    }

    public List getInMemorySessions()
    {
        List sessionList = new ArrayList();
        synchronized(sessionReferences)
        {
            for(Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
            {
                Reference<CoreDataSession> ref = it.next();
                Object session = ref.get();
                if(session == null)
                    it.remove();
                else
                    sessionList.add(session);
            }
        }

        return sessionList;
    }

    /**
     * Returns the in-memory session with the given session id.
     *
     * @param id the id of the session to return
     * @return the session or null if none;
     */
    public CoreDataSession getInMemorySession(int id)
    {
        synchronized(sessionReferences)
        {
            for(Iterator<WeakReference<CoreDataSession>> it = sessionReferences.iterator(); it.hasNext();)
            {
                Reference<CoreDataSession> ref = it.next();
                Object session = ref.get();
                if(session == null)
                    it.remove();
                else if(((CoreDataSession) session).getSessionId() == id)
                    return (CoreDataSession) session;
            }

            return null;
        }
    }

    public String getSessionSizeDescription()
    {
        return "Prune at size: " + pruneManager.getPruneSize() +
               " (currently has " + pruneManager.getCandidateSize() + " candidates)\n" +
               super.getSessionSizeDescription();
    }

    private void removeNodeFromSession(BaseNode node, boolean createTransaction)
    {
        removeChildFromParent(node, createTransaction);
        removeNodeFromCache(node);
    }

    private void removeTreeFromSession(BaseNode node, boolean createTransaction)
    {
        removeChildFromParent(node, createTransaction);
        removeTreeFromCache(node);
    }

    private void removeChildFromParent(BaseNode child, boolean createTransaction)
    {
        // The tree root has no parent to update. A missing parent link falls back to the cache by
        // parent dbid, unless that dbid is 0.
        if (!child.isRootNode())
        {
            BaseNode parent = child.parent;
            if (parent == null && child.getParentDbid() != 0)
            {
                parent = (BaseNode)findInCache(child.getParentDbid());
            }

            if (parent != null)
            {
                // A parent marked for delete is left alone. In the root session, a delta master
                // parent also keeps its list unchanged.
                if (!parent.getMarkedForDelete())
                {
                    if (!isRootSession() || !parent.getIsDeltaMaster())
                    {
                        parent.removeFromListOfChildren(child, createTransaction);
                        parent.refreshChildrenCats(createTransaction);
                    }
                }
            }
        }
    }

    public void addToCows_For_Upgrade_To_30(CoreNode master)
    {
        cows.add(master);
        if(pruneManager != null)
        	pruneManager.add((RootNode) master);
    }

    /**
     * The node is removed under its old dbid, then re-inserted under the new one, because the map
     * is keyed by dbid.
     */
    public void adjustDbid_For_Upgrade_To_30(CoreNode node, long newDbid)
    {
        all.remove(node);
        node.getDbNodeData().setLong(CoreNode.DBID, newDbid);
        all.put(node);
    }
    
    /**
     * Locked nodes and pending link table changes are not counted here.
     */
    public boolean hasUncommitedChanges()
    {
    	return !newNodes.isEmpty() || !cows.isEmpty() || !deletedNodes.isEmpty();
    }

    /**
     * Returns all the newly created nodes currently in root session
     *
     * @return all new nodes
     */
    public List getNewNodes()
    {
        return newNodes;
    }

    /**
     * Returns all the modified nodes currently in root session
     *
     * @return all modified nodes
     */
    public List getCows()
    {
        return cows;
    }

    /**
     * Returns all the deleted nodes currently in root session
     *
     * @return all deleted nodes
     */
    public List<BaseNode> getDeletedNodes()
    {
        return deletedNodes;
    }

    /**
     * Loads the serialized descendants of a blob master.
     *
     * @param master the master to load children into.
     * @return the descendants of passed node or null if none
     */
    @Override
    public List deserialize(BaseNode master) throws SerializationException
    {
        List results = super.deserialize(master);
        // Only masters that actually had serialized descendants are registered for pruning.
        if (pruneManager != null && results != null)
        	pruneManager.add((RootNode) master);
        return results;
    }

    public List deserialize(BaseNode master, byte[] data) throws SerializationException
    {
        return serializeManager.deserialize(master, data);
    }

    /**
     * Serializes the passed master's blob into a byte array.
     *
     * @param master the master to serialize
     * @return  serialized data
     */
    public byte[] serialize(BaseNode master) throws SerializationException
    {
        return serializeManager.serializeData(master);
    }
    
    public void ztest_pruneNode(CoreNode node)
    {
    	// The node counts as modified if it is pending as either changed or new.
    	boolean isModified = cows.contains(node) || newNodes.contains(node);
    	if(pruneManager != null)
    		pruneManager.prune((RootNode) node, isModified);
    }

    // The next three methods log through the user session.

    public void logInfo(int msgId, String longText)
    {
        userSession.logInfo(msgId, longText, true);
    }

    public void logError(int msgId, String longText, Object[] additionalData)
    {
        userSession.logError(msgId, longText, true, additionalData);
    }

    public void logCriticalError(int msgId, String longText)
    {
        userSession.logCriticalError(msgId, longText, true);
    }

    @Override
    public CoreNodeFactory getNodeFactory()
    {
        return new RootNodeFactory(this);
    }

    private final static class RootNodeMap implements NodeMap<RootNode>
    {
        private final TLongObjectHashMap delegate;
        private int removeCount;

        private RootNodeMap()
        {
            // Dbids use CoreDbid's hash strategy, with an initial capacity of 16,000.
            delegate = new TLongObjectHashMap(16000, CoreDbid.hashStrategy);
            removeCount = 0;
        }
        public void put(RootNode node)
        {
            delegate.put(node.getDbid(), node);
        }

        public RootNode get(long id)
        {
            return (RootNode) delegate.get(id);
        }

        public boolean remove(RootNode node)
        {
            boolean result = delegate.remove(node.getDbid()) != null;
            // compact the map once removals reach half its size
            if(removeCount++ >= (delegate.size() * 0.5))
            {
                delegate.compact();
                removeCount = 0;
            }

            return result;
        }

        public int size()
        {
            return delegate.size();
        }

        public boolean isEmpty()
        {
            return delegate.isEmpty();
        }

        public Iterator<RootNode> values()
        {
            return new RootMapIterator(delegate.iterator());
        }

        private final class RootMapIterator implements Iterator
        {
            private final TLongObjectIterator iterDelegate;

            private RootMapIterator(TLongObjectIterator iterDelegate)
            {
                this.iterDelegate = iterDelegate;
            }

            public void remove()
            {
                // Removals made through the iterator also count toward the next compaction, but
                // compaction runs only from remove(RootNode). Compacting here would disturb the
                // iteration still in progress.
                removeCount++;
                iterDelegate.remove();
            }

            public boolean hasNext()
            {
                return iterDelegate.hasNext();
            }

            public Object next()
            {
                iterDelegate.advance();
                return iterDelegate.value();
            }
        }
    }

    private final static class RootGlobalRefMap implements GlobalRefMap<RootNode>
    {
        private final Map<String, RootNode> delegate;

        private RootGlobalRefMap()
        {
            delegate = new HashMap<String, RootNode>(100);
        }

        public void put(RootNode node)
        {
            put(node.getReferenceName(), node);
        }

        public void put(String refName, RootNode node)
        {
            delegate.put(refName, node);
        }

        public RootNode get(String refName)
        {
            return delegate.get(refName);
        }

        public boolean remove(String refName)
        {
            return delegate.remove(refName) != null;
        }

        /**
         * Removal by node scans all values, so it costs time linear in the number of names.
         */
        public boolean remove(RootNode node)
        {
            return delegate.values().remove(node);
        }
    }
}
