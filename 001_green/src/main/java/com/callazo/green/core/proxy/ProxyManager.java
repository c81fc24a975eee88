package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryExtractor;
import com.callazo.green.core.proxy.library.LibraryInserter;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;

/**
 * This class is responsible for creating XML documents that contain the contents of one or more branches of the tree, and for
 * recreating the branches represented by the XML documents in either the same location or another location (either on the same
 * system, or on another ProxyServer-enabled system.)
 */
public class ProxyManager {
    /** Suppress default constructor */
    private ProxyManager() {}

    /**
     * Factory method for creating a context to paste a library. A LibraryExtractor is required for access to underlying
     * XML data.
     *
     * @param extractor      The LibraryExtractor which was used to open the XML file.
     * @param rules          The rules for this paste operation
     * @param conflictHandler    Class to report on conflicts encountered during paste operation.
     * @param feedback is used by the paste operation to manage threads, report progress, and monitor cooperative cancellation.
     * @return A PasteContext to use for pasting the structure represented by the ProxyLibrary
     * @throws LibraryInvalidException Indicates that the file was not valid
     */
    public static final PasteContext createPasteContext(LibraryExtractor extractor, PasteRules rules, ProxyConflict conflictHandler,
                                                        LongOperationInteractionInterface feedback) throws LibraryInvalidException {
        final PasteContextImpl context = new PasteContextImpl(extractor, rules, conflictHandler, null, feedback);
        // The structure is extracted eagerly here so an invalid library surfaces as
        // LibraryInvalidException from the factory rather than later during paste.
        context.extractStructure();
        return context;
    }

    /**
     * Factory method for creating an "Intermediate" context to paste a library.
     */
    public static final IntermediatePasteContext createIntermediatePasteContext(LibraryExtractor extractor, PasteRules rules, ProxyConflict conflictHandler,
                                                                                LongOperationInteractionInterface feedback) {
        // Unlike createPasteContext, the structure is not extracted here, so the caller decides
        // when extraction happens and no LibraryInvalidException is thrown from this factory.
        return new PasteContextImpl(extractor, rules, conflictHandler, null, feedback);
    }

    /**
     * Creates a PasteContext for pasting the proxy structure(s) associated with a previous copy operation.
     *
     * @param handle         The ProxyHandle (used by copy) providing access to the proxy objects.
     * @param rules          The rules for this paste operation
     * @param conflictHandler    Class to report on conflicts encountered during paste operation.
     * @param feedback   is used by the paste operation to manage threads, report progress, and monitor cooperative cancellation.
     * @return A PasteContext to use for pasting the structure associated with the ProxyHandle
     */
    public static final PasteContext createPasteContext(ProxyHandle handle, PasteRules rules, ProxyConflict conflictHandler,
                                                        LongOperationInteractionInterface feedback) {
        // The handle must be the ProxyHandleImpl produced by a copy; any other ProxyHandle
        // implementation fails this cast with ClassCastException.
        return new PasteContextImpl(rules, conflictHandler, (ProxyHandleImpl) handle, feedback);
    }

    /**
     * Factory method for creating a context to paste a library. A file is required for access to the underlying
     * XML data.
     *
     * @param structure      The file which contains the XML which specifies the hierarchy
     * @param rules          The rules for this paste operation
     * @param conflictHandler    Class to report on conflicts encountered during paste operation.
     * @param feedback is used by the paste operation to manage threads, report progress, and monitor cooperative cancellation.
     * @return A PasteContext to use for pasting the structure represented by the ProxyLibrary
     * @throws LibraryInvalidException Indicates that the file was not valid
     */
    public static final PasteContext createPasteContext(File structure, PasteRules rules, ProxyConflict conflictHandler,
                                                        LongOperationInteractionInterface feedback) throws LibraryInvalidException {
        final PasteContextImpl context = new PasteContextImpl(structure, rules, conflictHandler, null, feedback);
        // Extraction runs before returning so a malformed file is reported from this factory
        // instead of during the paste.
        context.extractStructure();
        return context;
    }

    /**
     * Creates a CopyContext for copying objects from the tree.
     * @param rules rules which control the copy
     * @param conflictReporter reports conflicts detected during the operation
     * @param feedback reports progress and error messages
     * @return a CopyContext for creating a copy
     */
    public static final CopyContext createCopyContext(CopyRules rules, ProxyConflict conflictReporter,
                                                      LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(rules, conflictReporter, feedback);
    }

    /**
     * Creates a CopyContext for copying objects from the tree into the specified library inserter.
     * @param inserter library inserter where copied contents will be stored
     * @param rules rules which control the copy
     * @param conflictReporter reports conflicts detected during the operation
     * @param feedback reports progress and error messages
     * @return a CopyContext for creating a copy
     */
    public static final CopyContext createCopyContext(LibraryInserter inserter, CopyRules rules, ProxyConflict conflictReporter,
                                                      LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(inserter, rules, conflictReporter, feedback);
    }

    /**
     * Creates a CopyContext for copying objects from the tree into the specified file.
     * @param structureFile file where copied contents will be stored
     * @param rules rules which control the copy
     * @param conflictReporter reports conflicts detected during the operation
     * @param feedback reports progress and error messages
     * @return a CopyContext for creating a copy
     */
    public static final CopyContext createCopyContext(File structureFile, CopyRules rules, ProxyConflict conflictReporter,
                                                      LongOperationInteractionInterface feedback) {
        return new CopyContextImpl(structureFile, rules, conflictReporter, feedback);
    }

    /**
     * Creates the context to sync a structure from an XML document.
     *
     * @param jDomDoc   The Document as represented by a JDOM document.
     * @param rules          The rules for this sync operation
     * @param conflictHandler    Class to report on conflicts encountered during sync operation.
     * @param feedback is used by the paste operation to manage threads, report progress, and monitor cooperative cancellation.
     * @return A SyncContext to sync with the structure represented by the Document
     * @throws XMLInputException Indicates that the Document could not be parsed
     */
    public static final SyncContext createSyncContext(Document jDomDoc, SyncRules rules, ProxyConflict conflictHandler,
                                                      LongOperationInteractionInterface feedback) throws XMLInputException {
        return new SyncContextImpl(rules, conflictHandler, jDomDoc, feedback);
    }

    /**
     * Copies the structure represented by the given CopyContext. The result is a ProxyHandle which describes the structure.
     *
     * @param context the CopyContext to use for the copy
     * @param session the session to copy from; if null, a new session is opened and closed for the copy
     * @return A ProxyHandle which describes the structure which was copied
     * @throws LibraryCreationException Indicates there was an error creating the library to copy to
     * @throws CopyException            Indicates some other error
     */
    public static ProxyHandle copy(CopyContext context, CoreDataSession session) throws LibraryCreationException, CopyException {
        // Only contexts created by the createCopyContext factories can be passed; the cast rejects
        // any other CopyContext implementation.
        CopyContextImpl contextImpl = (CopyContextImpl) context;

        CoreDataSession workSession = session;
        try {
            // A session is opened here only when the caller supplied none, and the finally block
            // closes only that self-opened session.
            if (workSession == null)
                workSession = CoreDataSession.open();
            List<CoreNode> topLevelObjects = contextImpl.getTopLevelNodes(workSession);
            // With the special merge rule each top-level node counts as one step, instead of the
            // per-leaf count used in the normal branch.
            if( contextImpl.hasSpecialMergeRule() ) {

                contextImpl.fixContextPathsForMerge(workSession);
                contextImpl.addSteps(topLevelObjects.size());
                for (CoreNode targetNode : topLevelObjects) {

                    // Type 35 delta children are copied from their master equipment node's trend
                    // graph rather than through the generic proxy factory.
                    if(targetNode.getNodeType() == 35
                            && targetNode.getIsDeltaChild()){
                        // The master is assumed to be a CoreEquipmentNode; the cast on the next
                        // line fails otherwise.
                        final CoreNode eqNode = ((BaseNode)targetNode).getMaster();

                        ProxyEquipmentNode eqProxy = new ProxyEquipmentNode((CoreEquipmentNode)eqNode);
                        //we use the graph from the master equipment node when we are replacing a timed local equipment graph.
                        eqProxy.copySingleTrendGraph(contextImpl, eqNode, targetNode);
                        contextImpl.addProxy(targetNode, eqProxy);
                    } else {
                        ProxyObject node = ProxyFactory.createProxy(targetNode);
                        node.copy(contextImpl, targetNode);
                        contextImpl.addProxy(targetNode, node);
                    }
                }

            } else {
                // Steps are registered before any copying so progress reporting knows the full
                // total up front.
                for (CoreNode topLevelObject : topLevelObjects)
                    contextImpl.addSteps(getCopySteps(topLevelObject));

                // General objects are copied before the top-level nodes, so their proxies are
                // already in the context when the top-level nodes are copied.
                List<CoreNode> generalObjects = contextImpl.selectGeneralObjects(workSession);
                for (CoreNode targetNode : generalObjects) {
                    ProxyObject proxy = ProxyFactory.createProxy(targetNode);
                    proxy.copy(contextImpl, targetNode);
                    contextImpl.addProxy(targetNode, proxy);
                }

                for (CoreNode targetNode : topLevelObjects) {
                    ProxyObject proxy = ProxyFactory.createProxy(targetNode);
                    proxy.copy(contextImpl, targetNode);
                    contextImpl.addProxy(targetNode, proxy);
                }
            }

            // The structure is inserted only after every proxy has been added; a cancellation or
            // exception skips insertion.
            contextImpl.insertStructure();
            return contextImpl.getProxyHandle();
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new CopyException("Cannot find target for copy in root session: " + e.getMessage());
        } catch( CoreDatabaseException e ) {
            if( trace.general )
                trace.error("Exception: ", e);
            throw new CopyException("Error creating data session: " + e.getMessage());
        } catch (ProxyOperationCancelledException e) {
            // Cancellation returns null instead of a handle, so callers must treat a null result
            // as a cancelled copy.
            return null; // user canceled - that's ok, it's not an error
        } finally {
            // A session passed in by the caller is left open; only the one opened here is closed.
            if (session == null && workSession != null)
                workSession.close();
            // endingOperation runs on every exit path, including cancellation and errors.
            contextImpl.endingOperation();
        }
    }

    /**
     * Copies the nodes listed by the context and returns a ProxyHandle for accessing them.
     * @param context specifies nodes and rules for copying
     * @return a ProxyHandle for accessing the nodes which were copied
     * @throws LibraryCreationException thrown if the structure for the new library could not be created
     * @throws CopyException thrown if an unexpected exception occurs during copying
     */
    public static ProxyHandle copy(CopyContext context) throws LibraryCreationException, CopyException {
        return copy(context, null);
    }

	/**
	 * Creates a new tree structure for the supplied context using the supplied parent node as the parent of the root-level object
	 * which was copied originally.
	 *
	 * @param context the PasteContext which contains the structure and the rules
	 * @param parentNode	The CoreNode used as the parent of the top-level proxy that was copied to create this paste context.
	 * @throws PasteException Indicates some other error
	 */
    public static final void create(PasteContext context, CoreNode parentNode) throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl)context;
        List topLevelProxies = contextImpl.getProxyHandle().findExplictTopLevelProxies();
        // Only the first explicit top-level proxy is tied to parentNode; an empty list throws
        // IndexOutOfBoundsException.
        contextImpl.getRules().addTopLevelProxy((ProxyObject) topLevelProxies.get(0), parentNode);
        create(context, parentNode.getSession());
    }

	/**
	 * Creates a new tree structure based on the proxy(ies) in the supplied PasteContext. The contents of the given session will
	 * be used to find the proxies' parent or to override field values when creating the objects.
	 *
	 * @param context the PasteContext which contains the structure and the rules
	 * @param parentSession The session in which the structure is created
	 * @throws PasteException Indicates some other error
	 */
    public static final void create(PasteContext context, CoreDataSession parentSession) throws PasteException {
        PasteContextImpl contextImpl = (PasteContextImpl)context;
        // This rule selects every proxy with a refId except event templates; it is added to the
        // rules each time create is called on this context.
        contextImpl.getRules().addRule(new PasteRules.GeneralRule() {
            public void select(ProxyHandleImpl handle, List results) {
                for (ProxyObject proxy : handle.proxies)
                    if (proxy.getRefId() != null && !(proxy instanceof ProxyEventTemplate))
                        results.add(proxy);
            }
        });

        try {
            // All paste steps are counted before resolving or pasting so progress has a fixed
            // total.
            for (ProxyObject proxy : contextImpl.handle.proxies)
                contextImpl.addSteps(getPasteSteps(proxy));

            // References are resolved before any paste so proxies can find their targets in the
            // parent session.
            contextImpl.resolveAll(parentSession);

            List independantProxies = contextImpl.selectIndependantProxies();
            for (Iterator it = independantProxies.iterator(); it.hasNext();) {
                ProxyObject proxy = (ProxyObject) it.next();
                // Independent proxies are pasted under the session root before the tree-type
                // ordered pass below.
                proxy.paste(contextImpl, parentSession.getRoot());
            }

            // Sorting by tree type fixes the order in which kinds of proxies are pasted; the list
            // is reordered in place.
            sortForPaste(contextImpl.handle.proxies);
            for (ProxyObject proxy : contextImpl.handle.proxies) {
                CoreNode parentNode = contextImpl.getRules().getParentForTopLevelProxy(proxy, parentSession);
                // Proxies for which the rules give no parent are skipped rather than pasted.
                if (parentNode != null) {
                    proxy.paste(contextImpl, parentNode);
                    // Children are re-sorted after each paste so parents with defined sorting keep
                    // their order.
                    if (NodeTypeSort.parentHasSorting(parentNode))
                        NodeTypeSort.sortMyChildren(parentNode);
                }
            }

            // Source associations are applied only after every proxy has been pasted.
            contextImpl.applySourceAssociations(parentSession);
        } catch (ProxyOperationCancelledException e) {
            // this is ok - don't throw an exception
        } finally {
            contextImpl.endingOperation();
        }
    }

    private static void sortForPaste(List<ProxyObject> proxies) {
        Collections.sort(proxies, new Comparator<ProxyObject>() {
            public int compare(ProxyObject po1, ProxyObject po2) {
                // Subtraction is used as the comparison; ProxyModem, for example, returns 8 and so
                // sorts after any tree type below 8.
                return po1.getTreeType()-po2.getTreeType();
            }
        });
    }

	/**
	 * Merges the supplied PasteContext with the supplied tree node. If there is a target node with the same name in the same
	 * location, the new contents (children, property values, etc.) will be merged into the existing object. If an object with
	 * the same name does not exist, a new object will be created.
	 *
	 * @param context the PasteContext which contains the structure and the rules
	 * @param targetNode	The CoreNode which will be merged with this proxy.
	 * @throws PasteException Indicates some other error
	 */
    public static final void merge(PasteContext context, CoreNode targetNode) throws PasteException {
    	PasteContextImpl contextImpl = (PasteContextImpl)context;

    	CoreDataSession workSession = null;
    	try {
    		// Work is done in a session derived from the target's session and committed only if
    		// every proxy merges; on cancel or error nothing is committed.
    		workSession = CoreDataSession.open(targetNode.getSession());
    		CoreNode workTargetNode = workSession.getCorrespondingCoreNode(targetNode);
    		// A merge registers zero steps, so no progress total is set.
    		contextImpl.addSteps(0);
    		contextImpl.setNewRootName(workTargetNode.getReferenceName());
    		List<ProxyObject> proxies = contextImpl.handle.proxies;
    		for (ProxyObject proxy : proxies)
    		{
    			// Each proxy's base path is recorded as the target's path before merging so its
    			// paths resolve relative to the target.
    			contextImpl.addContextBasePath(proxy.getProxyId(), workTargetNode.getPath());
    			proxy.merge(contextImpl, workTargetNode);
    		}
    		workSession.commit();
    	} catch (CoreNotFoundException e) {
    		if (trace.general)
    			trace.error("Exception: ", e);
    		throw new PasteException("Cannot find parent for create in root session: " + e.getMessage());
    	} catch( CoreDatabaseException e ) {
    		if( trace.general )
    			trace.error("Exception: ", e);
    		throw new PasteException("Error creating data session: " + e.getMessage());
    	} catch (ProxyOperationCancelledException e) {
    		// this is ok - don't throw an exception
    	} finally {
    		if (workSession != null)
    			workSession.close();
    		contextImpl.endingOperation();
    	}
	}

    /** Sync all structures with refIds. If structures exist in the position indicated, they will be synced. If not,
     * they will be added. All other structures under the branch where proxies exist and that do not have matching
     * refIds will be deleted.
     *
	 * @param session The session in which the structures are synchronized
	 * @param context The SyncContext to use to run synchronization
     * @throws PasteException Indicates some other error
     */
    public static final void syncAll(CoreDataSession session, SyncContextImpl context) throws PasteException {
        try {
            SyncRules rules = context.getSyncRules();
            ProxyHandle handle = context.getProxyHandle();
            // This list starts as every existing general object; nodes matched by a proxy are
            // removed, and the rest are deleted below.
            List nodes = rules.selectGeneralObjects(session);

            List proxyObjects = rules.selectIndependentProxies(handle);
            Iterator proxyIt = proxyObjects.iterator();
            while(proxyIt.hasNext()) {
                // For each proxy, examine, find match, update, add if no match, and remove
                // refid matches from match list.
                ProxyObject myProxy = (ProxyObject) proxyIt.next();
                myProxy.sync(context, session.getRoot());
                CoreNode myNode = myProxy.getAssociatedCoreNode(session);
                // If a proxy has no associated node, removing it leaves the list unchanged and
                // nothing is spared from deletion.
                nodes.remove(myNode);
            }

            // Remove all the remaining orphans.
            Iterator nodesIter = nodes.iterator();
            while( nodesIter.hasNext() ) {
                CoreNode node = (CoreNode) nodesIter.next();
                // The deletion is audited against the parent before delete, while the node's name
                // and parent are still readable.
                context.auditChange("Deleted " + node.getReferenceName(), node.getParent());
                node.delete();
            }
        } catch (CJException e) {
            trace.error("Exception: ", e);
            throw new PasteException("Error synchronizing data: " + e.getMessage());
        }
    }

    /** Sync structures with refIds to corresponding existing structures.
     *
     * @throws PasteException Indicates some other error
     */
    public static final void syncOne(CoreDataSession session, SyncContextImpl context) throws PasteException {
		// Only the first independent proxy is synced; an empty selection throws
		// IndexOutOfBoundsException, and no orphans are removed.
		ProxyHandle handle = context.getProxyHandle();
		SyncRules rules = context.getSyncRules();
		List proxyObjects = rules.selectIndependentProxies(handle);

        // Sync it
		ProxyObject myProxy = (ProxyObject) proxyObjects.get(0);
		myProxy.sync(context, session.getRoot());
    }

    /**
     * Creates an org.jdom.Document from the ProxyHandle specified.
     * @param handle The ProxyHandle to be converted.
     * @return An org.jdom.Document containing the contents of the ProxyHandle.
     */
    public static final Document convertHandleToDocument(ProxyHandle handle, int minServerRevision) {
        // minServerRevision is passed through to the handle to control the XML written.
        return ((ProxyHandleImpl)handle).toXmlDocument(minServerRevision);
    }

    /**
     * Creates a ProxyHandle from the org.jdom.Document specified.
     * @param proxyDoc The Document to create a ProxyHandle from.
     * @return A ProxyHandle containing the contents of the Document.
     * @throws XMLInputException Indicates that there was a problem reading the XML
     */
    public static final ProxyHandle convertDocumentToHandle(Document proxyDoc) throws XMLInputException {
        ProxyHandleImpl handle = new ProxyHandleImpl();
        handle.fromXmlDocument(proxyDoc);
        return handle;
    }

    private static class CopyStepCounter extends TreeWalker {
        public int steps = 0;

        CopyStepCounter() {
            // The flag is passed to TreeWalker's constructor; its meaning is defined there.
            super(true);
        }

        private int walkCats = 6;

        @Override
        protected void process(CoreNode node) throws Exception {
            // Nodes in either of these categories count as one step and are not descended; all
            // other nodes only walk their children of categories 6.
            if ((!node.isInCategory(2105344)) && (!node.isInCategory(3145728)))
                walkChildrenList(node.getChildrenByCategory(walkCats, true));
            else
                steps++;
        }
    }

    private static int getCopySteps(CoreNode node) throws CopyException {
        CopyStepCounter walker = new CopyStepCounter();
        try {
            walker.start(node);
        } catch (TreeWalkerException ex) {
            throw new CopyException("Unexpected exception:  " + ex.getMessage());
        }

        return walker.steps;
    }

    private static int getPasteSteps(ProxyObject proxy) {
        // Only equipment and device proxies count as a step; other proxies count only through
        // their descendants.
        int count = (proxy instanceof ProxyEquipmentNode) || (proxy instanceof ProxyDeviceNode) ? 1 : 0;
        Iterator<ProxyObject> childrenIter = null;
        if (proxy instanceof ProxyBaseNode)
            childrenIter = ((ProxyBaseNode)proxy).getChildren().iterator();
        else if (proxy instanceof ProxyTree)
            childrenIter = ((ProxyTree)proxy).getChildren().iterator();

        // Proxies that are neither ProxyBaseNode nor ProxyTree have no children examined.
        if (childrenIter != null) while (childrenIter.hasNext())
            count += getPasteSteps(childrenIter.next());

        return count;
    }

    private final static CJTrace trace = new CJTrace(ProxyManager.class);
}
