/*
 * Keeps one data session's node values in step with field devices, reading stale values up from
 * devices and writing changed values down to them. Session change events arrive through
 * changedDbids and are pushed to the devices as downloads, with write-last nodes held back until
 * the rest are written. The freshness path (makeFresh, makeTreeFresh, makeFreshEx) compares node
 * timestamps against freshnessThreshold and either uploads at once or queues access specifiers on
 * a shared deferred list. getDeferredNodes then sorts that list with one of two comparators, cuts
 * it into runs that can share one request, and hands each run to a FieldAccess from the factory.
 * deferAccess has to be called before uploads can be queued, and resetDeferred empties the list
 * again. Failures are stored on the owning node and its sub-access children, followed by a
 * temporary dirty-data notification.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.common.service.CJServiceRequester;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DirtyData;
import com.callazo.green.core.data.SessionChangeListener;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as a session change listener so that changedDbids receives dirty node lists, and as a
 * service requester so that shouldExecute can veto upload requests.
 */
public class FieldDataSession implements SessionChangeListener, CJServiceRequester {
    private final static CJTrace trace = new CJTrace(FieldDataSession.class);

    /**
     * Prefix for every trace line, built in the constructor as "FDS" plus the session id plus ":
     * ".
     */
    private String traceIntro;
    private CoreDataSession session;
    private CJServiceRequestMonitor requestMonitor;
    /**
     * Only read and swapped through setAutoMarkState and getAutoMarkState in this class.
     */
    private boolean autoMarkState = true;

    /**
     * Age limit in seconds used by isTimestampStale. With the default of Integer.MAX_VALUE, a
     * positive timestamp never counts as stale by age, so only timestamps of zero or less count as
     * stale.
     */
    private int freshnessThreshold = Integer.MAX_VALUE;
    /**
     * List of AccessSpecifier entries waiting for a grouped upload. It stays null until
     * deferAccess runs, and while it is null upload always reads from the field at once.
     */
    private ArrayList deferredAccessList;
    /**
     * Set once getDeferredNodes has grouped the list. While it is set, upload reads immediately
     * but skips accesses already queued, and groupDeferredNodes does not sort again. resetDeferred
     * clears it.
     */
    private boolean proccessingDeferredNodes = false;
    /**
     * Read from the core property in the constructor. When true, freshnessPrecheck skips the
     * parameter check against the field for downloaded nodes.
     */
    private boolean disableParamUpload = false;

    /**
     * Selects CachedComparator over RegularComparator and routes cached access methods through the
     * uploadCache paths.
     */
    private boolean cacheAccess = false;
    /**
     * Starts false. The constructor overwrites it from the config tree, and it is passed to
     * uploadCacheDeferred for cached group reads.
     */
    private boolean batchMode = false;
    /**
     * Together with recursing and the GEO tree check, this decides whether processPointlistReport
     * refreshes all matching nodes of an equipment at once.
     */
    private boolean autoFresh = false;
    /**
     * True only while processPointlistReport runs its nested refresh, so makeFresh calls made from
     * that walk do not start another pointlist refresh.
     */
    private boolean recursing = false;
    private FieldPriority downloadPriority = FieldPriority.DOWNLOAD;
    private FieldPriority uploadPriority = FieldPriority.DEFAULT;

    /**
     * Created in the constructor with this session, and used to get the FieldAccess for each
     * access specifier.
     */
    private FieldAccessFactory fieldAccessFactory = null;

    /**
     * Sort order used when cacheAccess is set. Any cached access sorts before any uncached one,
     * and within each half the keys follow the grouping tests in groupDeferredNodes, so that
     * accesses that can share a request end up next to each other.
     */
    protected static class CachedComparator implements Comparator {
        public int compare(Object a, Object b) {
            int result = 0;

            AccessSpecifier accessA = (AccessSpecifier) a;
            AccessSpecifier accessB = (AccessSpecifier) b;
            AccessMethodSpecifier accessMethodA = accessA.getAccessMethodSpec();
            AccessMethodSpecifier accessMethodB = accessB.getAccessMethodSpec();
            AccessMethod methodA = accessMethodA.getMethodAsEnum();
            AccessMethod methodB = accessMethodB.getMethodAsEnum();
            boolean cachedA = accessMethodA.isCached();
            boolean cachedB = accessMethodB.isCached();

            // When both accesses are cached, BFILE accesses are keyed by cache id, device, object
            // and offset, and CMNET accesses by site, gcm, cm and fb with no type key.
            if (cachedA && cachedB) {
                if (methodA == AccessMethod.ACCESS_METHOD_CMNET && methodB == AccessMethod.ACCESS_METHOD_CMNET) {
                    result = accessA.getSite() - accessB.getSite();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getGcm() - accessB.getGcm();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getCm() - accessB.getCm();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getFb() - accessB.getFb();
                    return result;
                } else if (methodA == AccessMethod.ACCESS_METHOD_BFILE && methodB == AccessMethod.ACCESS_METHOD_BFILE) {
                    // Cache
                    result = ((CachedBACnetAccessMethod) accessMethodA).getMyCacheAsInt()
                            - ((CachedBACnetAccessMethod) accessMethodB).getMyCacheAsInt();
                    if (result != 0) {
                        return result;
                    }
                    // Device
                    result = accessA.getDeviceAsInt() - accessB.getDeviceAsInt();
                    if (result != 0) {
                        return result;
                    }
                    // Object
                    result = accessA.getObjectAsInt() - accessB.getObjectAsInt();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getOffset() - accessB.getOffset();
                    return result;
                } else {
                    // Access Method
                    result = methodA.compareTo(methodB);
                    return result;
                }
            } else if (!cachedA && !cachedB) {
                // nodes needing a pre-fresh come first within the same access method
                if (methodA == methodB && accessA.getNeedsPreFresh() != accessB.getNeedsPreFresh()) {
                    return (accessA.getNeedsPreFresh() ? -1 : 1);
                }
                if (methodA == AccessMethod.ACCESS_METHOD_BFILE && methodB == AccessMethod.ACCESS_METHOD_BFILE) {
                    // Device
                    result = accessA.getDeviceAsInt() - accessB.getDeviceAsInt();
                    if (result != 0) {
                        return result;
                    }
                    // Object
                    result = accessA.getObjectAsInt() - accessB.getObjectAsInt();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getOffset() - accessB.getOffset();
                    return result;
                } else if (methodA == AccessMethod.ACCESS_METHOD_CMNET && methodB == AccessMethod.ACCESS_METHOD_CMNET) {
                    result = accessA.getSite() - accessB.getSite();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getGcm() - accessB.getGcm();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getCm() - accessB.getCm();
                    if (result != 0) {
                        return result;
                    }
                    result = accessA.getFb() - accessB.getFb();
                    if (result != 0) {
                        return result;
                    }
                    // Within one fb, STAT accesses come before every other type. Other mixed types
                    // are ordered by type, not by offset.
                    if (accessA.getTypeAsEnum() == accessB.getTypeAsEnum()) {
                        // id/point index
                        result = accessA.getOffset() - accessB.getOffset();
                        return result;
                    } else if (accessA.getTypeAsEnum() == AccessType.ACCESS_TYPE_STAT) {
                        return -1;
                    } else if (accessB.getTypeAsEnum() == AccessType.ACCESS_TYPE_STAT) {
                        return 1;
                    } else {
                        return accessA.getTypeAsEnum().compareTo(accessB.getTypeAsEnum());
                    }
                } else {
                    // Access Method
                    result = methodA.compareTo(methodB);
                    return result;
                }
            } else if (cachedA) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Sort order used when cacheAccess is off. It ignores the cached flag and otherwise matches
     * the uncached branch of CachedComparator, except for how ISPC and OSPC are ordered.
     */
    protected static class RegularComparator implements Comparator {
        public int compare(Object a, Object b) {
            int result = 0;

            AccessSpecifier accessA = (AccessSpecifier) a;
            AccessSpecifier accessB = (AccessSpecifier) b;
            AccessMethodSpecifier accessMethodA = accessA.getAccessMethodSpec();
            AccessMethodSpecifier accessMethodB = accessB.getAccessMethodSpec();
            AccessMethod methodA = accessMethodA.getMethodAsEnum();
            AccessMethod methodB = accessMethodB.getMethodAsEnum();

            // Within one access method, accesses that need a pre-fresh come before those that do
            // not.
            if (methodA == methodB && accessA.getNeedsPreFresh() != accessB.getNeedsPreFresh()) {
                return (accessA.getNeedsPreFresh() ? -1 : 1);
            }

            // BFILE accesses are ordered by device, then object, then offset, which matches the
            // device/object run test in groupDeferredNodes.
            if (methodA == AccessMethod.ACCESS_METHOD_BFILE && methodB == AccessMethod.ACCESS_METHOD_BFILE) {
                result = accessA.getDeviceAsInt() - accessB.getDeviceAsInt();
                if (result != 0) {
                    return result;
                }
                result = accessA.getObjectAsInt() - accessB.getObjectAsInt();
                if (result != 0) {
                    return result;
                }
                result = accessA.getOffset() - accessB.getOffset();
                return result;
            } else if (methodA == AccessMethod.ACCESS_METHOD_CMNET && methodB == AccessMethod.ACCESS_METHOD_CMNET) {
                // CMNET accesses are ordered by site, gcm, cm and fb, and then by access type.
                result = accessA.getSite() - accessB.getSite();
                if (result != 0) {
                    return result;
                }
                result = accessA.getGcm() - accessB.getGcm();
                if (result != 0) {
                    return result;
                }
                result = accessA.getCm() - accessB.getCm();
                if (result != 0) {
                    return result;
                }
                result = accessA.getFb() - accessB.getFb();
                if (result != 0) {
                    return result;
                }
                if (accessA.getTypeAsEnum() == accessB.getTypeAsEnum()) {
                    // id/point index
                    result = accessA.getOffset() - accessB.getOffset();
                    return result;
                } else if (accessA.getTypeAsEnum() == AccessType.ACCESS_TYPE_ISPC
                        && accessB.getTypeAsEnum() == AccessType.ACCESS_TYPE_OSPC) {
                    result = accessA.getOffset() - accessB.getOffset();
                    return result;
                } else if (accessA.getTypeAsEnum() == AccessType.ACCESS_TYPE_OSPC
                        && accessB.getTypeAsEnum() == AccessType.ACCESS_TYPE_ISPC) {
                    result = accessA.getOffset() - accessB.getOffset();
                    return result;
                } else if (accessA.getTypeAsEnum() == AccessType.ACCESS_TYPE_STAT) {
                    return -1;
                } else if (accessB.getTypeAsEnum() == AccessType.ACCESS_TYPE_STAT) {
                    return 1;
                } else {
                    return accessA.getTypeAsEnum().compareTo(accessB.getTypeAsEnum());
                }
            } else {
                // Different methods, or methods other than BFILE and CMNET, are ordered by the
                // enum.
                result = methodA.compareTo(methodB);
                return result;
            }
        }
    }

    public FieldDataSession(CoreDataSession session) {
        // The session id is put into every trace line so that output from several sessions can be
        // told apart.
        traceIntro = "FDS" + session.getSessionId() + ": ";
        this.session = session;
        requestMonitor = null;
        deferredAccessList = null;

        // The property default is false, so parameter checks against the field are on unless the
        // property turns them off.
        disableParamUpload = Core.getBooleanProperty("disableParamUpload", false);

        try {
            // If the config node cannot give a value, CJDataValueException is logged to the trace
            // and to the session, and batchMode keeps its default of false.
            batchMode = ((CoreBooleanNode) session.getExpectedNode("/trees/config/system/batch_mode")).getValue();
        } catch (CJDataValueException e) {
            String msg = "Failed to set batch mode. Using default value - false";
            if (trace.general) {
                trace.error(traceIntro + msg + e);
            }
            session.logError(ErrorNumber.UNKNOWN, msg + e);
        }
        // Created last, after the settings above are in place, and handed this session.
        fieldAccessFactory = new FieldAccessFactory(this);
    }

    /**
     * Builds a session-bound copy that takes over the prototype's settings. The deferred list,
     * request monitor and autoMarkState start fresh, and the batchMode read from config in
     * this(session) is replaced by the prototype's value.
     */
    public FieldDataSession(CoreDataSession session, FieldDataSession protoFDS) {
        this(session);
        this.freshnessThreshold = protoFDS.freshnessThreshold;
        this.disableParamUpload = protoFDS.disableParamUpload;
        this.cacheAccess = protoFDS.cacheAccess;
        this.batchMode = protoFDS.batchMode;
        this.autoFresh = protoFDS.autoFresh;
        this.downloadPriority = protoFDS.downloadPriority;
        this.uploadPriority = protoFDS.uploadPriority;
    }

    /**
     * Sets locally saved internal value used as the default upload priority
     *
     * @param newPriority New default priority
     */
    public void setUploadPriority(FieldPriority newPriority) {
        uploadPriority = newPriority;
    }

    /**
     * Affects which comparator groupDeferredNodes sorts with and whether cached accesses use the
     * cache upload calls.
     */
    public void useCacheAccess(boolean useCache) {
        cacheAccess = useCache;
    }

    public void useBatchMode(boolean useBatch) {
        batchMode = useBatch;
    }

    /**
     * When true, makeFresh on a GEO-tree BFILE or CMNET node can refresh all matching nodes of its
     * equipment in one pass.
     */
    public void useAutoFresh(boolean useAutoFreshTree) {
        autoFresh = useAutoFreshTree;
    }

    public void close() {
    }

    public String traceIntro() {
        return traceIntro;
    }

    /**
     * Tells whether field operations are allowed on the node. Nodes in tree type 0 are refused
     * unless their node type is 414, 415 or 416. Other nodes depend on whether their equipment
     * reports itself attached, and a missing equipment counts as not attached.
     */
    private boolean isAttached(CoreNode node) {
        if (node.getTreeType() == 0 && node.getNodeType() != 414
                && node.getNodeType() != 415 && node.getNodeType() != 416) {
            if (trace.general) {
                trace.error(traceIntro + "Cannot perform field operations on a definition node (" + node.getFullPath() + ")");
            }
            return false;
        }
        try {
            return ((CoreEquipmentNode) node.findMyEquipment()).isAttached();
        } catch (CoreNotFoundException e) {
            if (trace.general) {
                trace.error(traceIntro + "Cannot perform field operations on this node (" + node.getFullPath() + ")", e);
            }
            return false;
        }
    }

    /**
     * Called with the session's dirty data. Only entries whose VALUE or CHILD attribute changed
     * are looked at, and only nodes that are downloaded and attached are written. A node whose
     * dbid can no longer be found is traced and skipped.
     */
    public void changedDbids(List dirtyDbids) {
        List lastNodes = null;
        Iterator e = dirtyDbids.iterator();
        while (e.hasNext()) {
            DirtyData dirty = (DirtyData) e.next();
            CoreNode node = null;

            if (!(dirty.hasAttrChanged(CoreNode.VALUE) || dirty.hasAttrChanged(CoreNode.CHILD))) {
                continue;
            }
            try {
                node = session.getNode(dirty.getDbidObject().longValue());
            } catch (CoreNotFoundException ex) {
                if (trace.general) {
                    trace.error(traceIntro + "changed dbid disappeared! " + ex);
                }
                continue;
            }

            if (node.getIsDownloaded() && isAttached(node)) {
                if (trace.verbose) {
                    trace.info(traceIntro + "writing parameters " + node.getFullPath());
                }
                // Write-last nodes are collected here and written after every other node in this
                // batch.
                if (node.getWriteLast()) {
                    // Allocated lazily, so a batch without write-last nodes creates no list.
                    if (lastNodes == null) {
                        lastNodes = new ArrayList(1);
                    }
                    if (trace.detail) {
                        trace.info(traceIntro + "Found a WRITE_LAST node saving to process at end " + node);
                    }
                    lastNodes.add(node);
                    continue;
                }

                try {
                    CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                    // An out-of-service or unconnected device throws before any write. That
                    // exception lands in the CJException catch below, and the node is marked for a
                    // later download.
                    validateDeviceInService(device, node);

                    download(node, false);
                } catch (CJException ex) {
                    String msg = "Problem downloading changes to " + node.getFullPath() + ". Marking for download. ";
                    if (trace.general) {
                        trace.info(traceIntro + msg + ex.getMessage());
                    }
                    FieldUtility.markAndAddToDownload(node, 2);
                }
            }
        }

        // Write-last nodes are downloaded without the device-in-service check, and a failure marks
        // them for download in the same way.
        if (lastNodes != null) {
            Iterator iter = lastNodes.iterator();
            while (iter.hasNext()) {
                CoreNode node = (CoreNode) iter.next();
                if (trace.detail) {
                    trace.info(traceIntro + "writing LAST parameters " + node.getFullPath());
                }
                try {
                    download(node, false);
                } catch (CJException ex) {
                    String msg = "Problem downloading changes to " + node.getFullPath() + ". Marking for download. ";
                    if (trace.general) {
                        trace.info(traceIntro + msg + ex);
                    }
                    FieldUtility.markAndAddToDownload(node, 2);
                }
            }
        }

    }

    /**
     * Returns the previous value so that a caller can put it back after a temporary change.
     */
    public boolean setAutoMarkState(boolean value) {
        boolean saved = autoMarkState;

        autoMarkState = value;

        return saved;
    }

    public boolean getAutoMarkState() {
        return autoMarkState;
    }

    public void setRequestMonitor(CJServiceRequestMonitor requestMonitor) {
        this.requestMonitor = requestMonitor;
    }

    protected CJServiceRequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    protected CoreDataSession getSession() {
        return session;
    }

    protected FieldAccessFactory getFactory() {
        return fieldAccessFactory;
    }

    /**
     * Stores the error on the node and, recursively, on each child that is a sub-access. Setting
     * oldTimestamp to -1 makes it differ from any positive timestamp, so the next makeFreshEx call
     * goes down the staleness branch again.
     */
    static final void setErrorOnNode(CoreNode node, CJException ej) {
        // The identity check returns early when this exact instance is already set, which keeps
        // batch failures from repeating the work for many nodes that share one error.
        if (node.getError() == ej) {
            return;            // Avoid doing it for all users of the same error instance
        }

        node.setError(ej);
        node.clearTempValueString(0);
        node.setOldTimestamp(-1);
        if (trace.verbose) {
            trace.info("Setting error on node " + node.getReferenceName() + " Error=" + ej.getMessage());
        }
        if (node.hasChildren()) {
            List children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                CoreNode child = (CoreNode) children.get(i);
                if (child.isSubAccess()) {
                    setErrorOnNode(child, ej);
                }
            }
        }
    }

    /**
     * Puts one error on the owner node of each access specifier in the list.
     */
    static void setErrorOnList(List myList, CJException error) {
        for (int i = 0; i < myList.size(); i++) {
            AccessSpecifier access = (AccessSpecifier) myList.get(i);
            CoreNode node = access.getOwner();
            setErrorOnNode(node, error);
        }
    }

    /**
     * Only the second argument is kept. The first is ignored.
     */
    public void setFreshnessLimits(int notUsed, int threshold) {
        freshnessThreshold = threshold;
    }

    public int getFreshnessThreshold() {
        return freshnessThreshold;
    }

    // initial freshness check
    private boolean freshnessPrecheck(CoreNode node, boolean ignoreBusy) {
        String accessString = node.getAccessString();
        if (accessString.length() == 0 || accessString.equals("db")) // never in the field or db node
        {
            return true;
        }

        if (!isAttached(node)) {
            return true;
        }

        if (!ConnectionManager.isInitialized() || node.getHasUserChangedValue()) {
            return true;
        }

        if (node.getIsUploaded()) {
            return false;
        }

        if (node.getIsDownloaded() && !disableParamUpload) {
            ParameterUpload.checkNodeAgainstField(node);
        }

        return true;
    }

    /**
     * Public entry point. It returns true when the value counts as fresh and throws the node's
     * stored error when one applies.
     */
    public boolean makeFresh(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int nPriority) throws CJException {
        return makeFreshEx(node, waitForReturn, ignoreBusy, nPriority);
    }

    /**
     * Turns on deferral, lets the walker queue matching nodes, then forces and waits for the
     * upload at default priority. A walker failure is only traced, but upload errors from
     * getDeferredNodes still propagate.
     */
    private void makeSelectedNodesFreshAndWait(CoreNode node, boolean ignoreBusy, TreeWalker walker)
            throws CJException {
        deferAccess();
        try {
            walker.start(node);
            getDeferredNodes(true, true, -1, ignoreBusy);
        } catch (TreeWalkerException ex) {
            if (trace.general) {
                trace.error(traceIntro + "makeSelectedNodesFreshAndWait: TreeWalker failed", ex);
            }
        }
    }

    /**
     * Walks the whole subtree and calls makeFresh without waiting on each node whose valid access
     * has the same method and type as the node it was built for. With deferral on, those calls add
     * to the deferred list rather than reading.
     */
    class SelectedNodesFinder extends TreeWalker {
        private AccessMethod myMethod;
        private AccessType myType;

        public SelectedNodesFinder(CoreNode node) {
            super(true);
            AccessSpecifier acc = node.getAccess();
            myMethod = acc.getMethodAsEnum();
            myType = acc.getTypeAsEnum();
        }

        public void start(CoreNode node) throws TreeWalkerException {
            super.start(node);
        }

        protected void process(CoreNode node) throws TreeWalkerException {
            AccessSpecifier access = node.getAccess();
            if (!access.isInvalid() &&
                    access.getMethodAsEnum() == myMethod &&
                    access.getTypeAsEnum() == myType) {
                try {
                    makeFresh(node, false, false, -1);
                } catch (CJException e) {
                    throw new TreeWalkerException(e);
                }
            }
            // Children are walked whether or not this node matched.
            walkChildrenList(node.getChildren());
        }
    }


    /**
     * Walks the tree making everything fresh ....
     *
     * @return true if nodes are actually fresh, false if some of them are not
     */
    public boolean makeTreeFresh(CoreNode node, boolean waitForReturn, boolean ignoreBusy, final int nPriority) throws CJException {
        // Deferral is turned on before the walk, so the non-waiting makeFresh calls below queue
        // their accesses instead of reading one by one.
        deferAccess();
        class myTreeWalker extends TreeWalker {
            boolean ignoreBusy = false;
            boolean allNodesFresh = true;

            /**
             * ignoreBusy is assigned before super.start walks the tree, so the walk uses the
             * argument.
             */
            public void start(CoreNode node, boolean ignoreBusy) throws TreeWalkerException {
                this.ignoreBusy = ignoreBusy;
                super.start(node);
            }

            protected void process(CoreNode node) throws TreeWalkerException {
                try {
                    // waitForReturn is false here so that stale nodes only get queued, and the
                    // grouped upload after the walk reads them.
                    boolean nodeFresh = makeFresh(node, false, ignoreBusy, nPriority);
                    // the tree is fresh only if every node is
                    if (allNodesFresh) {
                        allNodesFresh = nodeFresh;
                    }
                } catch (CJException e) {
                    allNodesFresh = false;
                    throw new TreeWalkerException(e);
                }
                walkChildrenList(node.getChildren());
            }
        }

        myTreeWalker walker = new myTreeWalker();

        try {
            walker.start(node, ignoreBusy);        // fill in deferred nodes
            // When waiting, every queued access is forced and read synchronously. Otherwise the
            // group is sent only if at least one queued node is stale, and the call does not wait
            // for results.
            if (waitForReturn) {
                getDeferredNodes(true, true, nPriority, ignoreBusy);
            } else {
                getDeferredNodes(false, false, nPriority, ignoreBusy);
            }
            // Holds what makeFresh reported during the walk. With waitForReturn false the queued
            // reads may still be in progress.
            return walker.allNodesFresh;
        } catch (TreeWalkerException ex)
        {
            // Errors from inside the walk arrive wrapped in TreeWalkerException. The original
            // CJException is rethrown, or any other cause is wrapped in a new CJException with its
            // text.
            Throwable orgEx = ex.getCause();
            if (orgEx != null) {
                if (orgEx instanceof CJException) {
                    throw (CJException) orgEx;
                } else {
                    throw new CJException("" + orgEx);
                }
            }
            throw ex;
        }
    }

    /**
     * Throws CommException with reason 108 when the device is out of service, and with reason 106
     * when there is no connection or only a NoConnectConnection. Each case first stores the error
     * on the node.
     */
    private void validateDeviceInService(CoreHWDevice device, CoreNode node)
            throws CommException, CoreNotFoundException {

        if (device.isOutOfService()) {
            throwOutOfService((short) 108, node);
        }

        // Also make sure device is connected.
        try {
            Connection conn = ConnectionManager.getConnection(node.findMyConnectionPoint());
            if (conn instanceof NoConnectConnection) {
                throwOutOfService((short) 106, node);
            }
        } catch (ConnectionException e) {
            throwOutOfService((short) 106, node);
        }
    }

    /**
     * Sets the error on the node and its sub-access children and fires a dirty notification so
     * that listeners see it before the throw.
     */
    private void throwOutOfService(short reason, CoreNode node) throws CommException {
        CommException e = new CommException(reason);
        setErrorOnNode(node, e);
        node.getSession().doTemporaryDirtyDataNotification();
        throw e;
    }

    /**
     * Works on the nearest ancestor that is not a sub-access, while the known and error tests at
     * the end use the caller's node. Before uploading it records the timestamp in oldTimestamp, so
     * a later non-waiting call with the same timestamp does not request again.
     */
    private boolean makeFreshEx(CoreNode sourceNode, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException {
        CoreNode node = getEffectiveNode(sourceNode);

        if (freshnessPrecheck(node, ignoreBusy)) {
            return true;
        }

        if (trace.verbose) {
            trace.info(traceIntro + "makeFresh: wait=" + waitForReturn + " threshold=" + freshnessThreshold + " "
                    + node.getFullPath() + "  oldts=" + node.getOldTimestamp() + " ts=" + node.getTimestamp()
                    + " cur=" + (CJIO.currentTimeMillis() / 1000L));
        }

        int timestamp = node.getTimestamp();

        // Example: with timestamp 500 and oldTimestamp 500, a non-waiting call skips the upload
        // and goes to the final checks. A waiting call, or one where oldTimestamp was reset to -1
        // by an error, re-evaluates staleness.
        if (waitForReturn || (node.getOldTimestamp() != timestamp)) {
            // A value that is still fresh returns true, unless the caller's node holds an error,
            // in which case that error is thrown.
            if (!isTimestampStale(node)) {
                if (trace.detail) {
                    trace.info(traceIntro + "makeFresh: not stale yet: " + node.getFullPath());
                }
                // See if we should throw an error
                if (sourceNode.isInError()) {
                    throw sourceNode.getError();
                }

                return true;
            }

            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            validateDeviceInService(device, node);

            if (!ignoreBusy) {
                // Skipped when ignoreBusy is set, so callers can read from a device while a
                // download that affects it is in progress.
                validateDeviceNotDownloading(device, node);
            }

            // If the node needs to be updated,
            // see if to piggy back on other nodes because it belongs to the pointlist
            if (processPointlistReport(node, ignoreBusy)) {
                // already refreshed together with the equipment's matching nodes
            } else {
                node.setOldTimestamp(node.getTimestamp());
                if (trace.detail) {
                    trace.info(traceIntro + "makeFresh: stale value - uploading " + node.getFullPath());
                }

                // On failure the error gets context added, is stored on the node, is announced
                // through a dirty notification and is rethrown.
                try {
                    upload(node, waitForReturn, ignoreBusy, priority);
                } catch (CJException e) {
                    if (trace.general) {
                        trace.error(traceIntro + "makeFresh: uploading " + node.getFullPath() + " had problem: ", e);
                    }
                    e.addInfo("Can not make " + node + " fresh. ");
                    setErrorOnNode(node, e);
                    node.getSession().doTemporaryDirtyDataNotification();
                    throw e;
                }
                // Reports whether the node's timestamp is fresh right after the upload was issued
                // or queued.
                return !isTimestampStale(node);
            }
        }

        // Reached when no new upload was started. An unknown value gives false, a stored error is
        // thrown, and otherwise staleness decides.
        if (!sourceNode.isKnown()) {
            return false;
        } else if (sourceNode.isInError()) {
            throw sourceNode.getError();
        } else {
            // This returns true when the value is fresh, matching the freshness meaning used
            // above.
            return !isTimestampStale(node);
        }
    }

    /**
     * Throws CANNOT_CONNECT when a running download affects the device, and stores the error on
     * the node first.
     */
    private void validateDeviceNotDownloading(CoreHWDevice device, CoreNode node)
            throws CommException {

        // If a download affects the device, don't even try to go near the device
        if (DownloadService.isDeviceAffected(device)) {
            CommException e = new CommException("Device not accessible - download in progress", CommException.CANNOT_CONNECT);
            setErrorOnNode(node, e);
            node.getSession().doTemporaryDirtyDataNotification();
            throw e;
        }
    }

    /**
     * Returns false, so the caller does a single upload, unless autoFresh is on, no nested refresh
     * is running and the node is in the GEO tree with BFILE or CMNET access. The equipment's
     * ParStamp node and a missing equipment also give false.
     */
    private boolean processPointlistReport(CoreNode node, boolean ignoreBusy) throws CJException {
        // If tree or node doesn't support pointlist reporting, just return
        if (!(autoFresh && !recursing && node.isInTree(TreeType.GEO))) {
            return false;
        }

        AccessMethod method = node.getAccess().getMethodAsEnum();
        if (!(method == AccessMethod.ACCESS_METHOD_BFILE || method == AccessMethod.ACCESS_METHOD_CMNET)) {
            return false;
        }

        try {
            CoreNode eqNode = node.findMyEquipment();

            if (((CoreEquipmentNode) eqNode).isMyParStamp(node)) {
                // It is the ParStamp node, so it is not handled here
                return false;
            }

            // The finder matches this node's access method and type, so the walk from the
            // equipment refreshes every node of that kind in one deferred group.
            TreeWalker walker = new SelectedNodesFinder(node);
            // recursing and the deferred list are restored even if the nested refresh throws.
            recursing = true;
            try {
                makeSelectedNodesFreshAndWait(eqNode, ignoreBusy, walker);
            } finally {
                // deferAccess reuses an existing list, so this clear also drops entries an
                // enclosing caller had queued, and it resets the processing flag.
                this.resetDeferred();
                recursing = false;
            }
            return true;
        } catch (CoreNotFoundException e) {
            String msg = "makeFresh: couldn't find equipment for " + node.getFullPath() + " had problem: ";
            if (trace.general) {
                trace.error(traceIntro + msg, e);
            }
        }

        return false;
    }

    /**
     * Expects deferAccess to have created the list. The list object itself is kept for reuse.
     */
    public void resetDeferred() {
        proccessingDeferredNodes = false;
        deferredAccessList.clear();
    }

    /**
     * Stale means a timestamp of zero or less, or an age of at least freshnessThreshold seconds.
     * Example: with a threshold of 60 and a current time of 1000, timestamp 950 is fresh (age 50),
     * while 940 is stale (age 60).
     */
    private boolean isTimestampStale(CoreNode node) {
        int timestamp = node.getTimestamp();
        return !(timestamp > 0) || ((int) (CJIO.currentTimeMillis() / 1000L)) - timestamp >= freshnessThreshold;
    }

    /**
     * Creates the list only once. Later calls keep whatever is already queued.
     */
    public void deferAccess() {
        if (trace.general) {
            trace.info(traceIntro + "Deferring access");
        }
        if (deferredAccessList == null) {
            this.deferredAccessList = new ArrayList();
        }
    }


    /**
     * Does nothing when the list is missing or empty. Otherwise it sends all queued accesses when
     * forced or when any of them is stale, and sets the processing flag only after grouping
     * finishes without throwing. The list is not cleared here.
     */
    public void getDeferredNodes(boolean forceUpload, boolean waitForReturn, int priority, boolean ignoreBusy) throws
            CJException {
        if (trace.detail) {
            trace.info(traceIntro + "checking deferred nodes force=" + forceUpload + " wait=" + waitForReturn);
        }

        if (deferredAccessList == null || deferredAccessList.isEmpty()) {
            if (trace.detail) {
                trace.info(traceIntro + " nothing deferred");
            }
        } else if (forceUpload || anyStale(deferredAccessList)) {
            // if there are some stale items, then force all of the items to be read
            groupDeferredNodes(deferredAccessList, waitForReturn, priority, ignoreBusy);
            proccessingDeferredNodes = true;
        }
    }


    /**
     * Uploads directly, without the freshness and device checks in makeFreshEx.
     */
    public void doUpload(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException {
        upload(node, waitForReturn, ignoreBusy, priority);
    }

    /**
     * Returns true when the owner node of any access in the list has a stale timestamp.
     */
    private boolean anyStale(List accessList) {
        boolean rval = false;
        boolean doNotify = false;
        int size = accessList.size();

        for (int i = 0; i < size; i++) {
            AccessSpecifier access = (AccessSpecifier) accessList.get(i);
            CoreNode n = access.getOwner();
            if (isTimestampStale(n)) {
                rval = true;
            }
        }

        if (doNotify) {
            session.doTemporaryDirtyDataNotification();
        }

        return rval;
    }

    /**
     * Sorts the list (unless a grouped upload has already run), then cuts it into runs
     * fromIndex..toIndex of accesses that can share one request. Each run is checked against its
     * first element's device and uploaded. Failures are stored on the run's nodes, and the loop
     * moves on to the next run.
     */
    private void groupDeferredNodes(List accessSpecifierList, boolean waitForReturn, int priority, boolean ignoreBusy)
            throws CJException {
        // for each device (deviceType/address/objectId)
        //    for each object, isPresentVariable, IS, OS, ST
        //       get all of the int values and write those out all at once

        int fromIndex = 0, toIndex = 0, i;
        String device = null, object = null;
        boolean needsPreFresh = false;
        int cacheId = -1;
        AccessMethodSpecifier method = null;
        AccessType type = null;
        int site = -1, gateway = -1, module = -1, fb = -1;
        boolean cached = false;
        CJException error = null;

        // While a grouped upload has already run the list is not re-sorted, so its order is kept.
        if (!proccessingDeferredNodes) {
            if (cacheAccess) {
                Collections.sort(accessSpecifierList, new CachedComparator());
            } else {
                Collections.sort(accessSpecifierList, new RegularComparator());
            }
        }

        AccessMethod fromIndexMethod = null;

        // Each pass finds the longest run starting at fromIndex whose members match the first one.
        // A single element makes a run by itself.
        while (fromIndex < accessSpecifierList.size()) {
            // yes i know this is less than efficient, but it is really really simple
            for (i = fromIndex; i < accessSpecifierList.size(); i++) {
                AccessSpecifier access = (AccessSpecifier) accessSpecifierList.get(i);
                method = access.getAccessMethodSpec();

                // The first element of the run sets the keys: method, cached flag, BFILE device,
                // object, pre-fresh and cache id, or CMNET site, gcm, cm, fb and type.
                if (i == fromIndex) {
                    fromIndexMethod = method.getMethodAsEnum();
                    cached = method.isCached();

                    if (method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE) {
                        device = access.getDevice();
                        object = access.getObject();
                        needsPreFresh = access.getNeedsPreFresh();
                        if (cached) {
                            cacheId = ((CachedBACnetAccessMethod) method).getMyCacheAsInt();
                        }
                    } else if (method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_CMNET) {
                        site = access.getSite();
                        gateway = access.getGcm();
                        module = access.getCm();
                        fb = access.getFb();
                        type = access.getTypeAsEnum();
                    }
                    toIndex = i;
                } else {
                    // A change of access method always ends the run.
                    if (fromIndexMethod != method.getMethodAsEnum()) {
                        break;                 // change in method
                    }

                    if (method.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE) {
                        if (cacheAccess) {
                            // Taken when the cached flags differ or both are uncached. The inner
                            // test is then true only for differing flags, so two uncached BFILE
                            // accesses fall through to the device, object and pre-fresh
                            // comparison.
                            if (cached != method.isCached() || !cached) {
                                // not both cached
                                if (cached != method.isCached() || cached) {                    // cached state differs
                                    break;
                                }

                                if (!access.getDevice().equals(device)
                                        || !access.getObject().equals(object)
                                        || access.getNeedsPreFresh() != needsPreFresh) {    // not same as beginning this set
                                    break;                    // fromIndex item -> can't batch this time around
                                }
                            } else if (cacheId != ((CachedBACnetAccessMethod) method).getMyCacheAsInt()) { // cache id
                                break;                                                        // change in cache
                            }
                        } else {
                            if (!access.getDevice().equals(device)
                                    || !access.getObject().equals(object)
                                    || access.getNeedsPreFresh() != needsPreFresh) {    // not same as first object in the set
                                break;                    // fromIndex item -> can't batch this time around
                            }
                        }
                    } else {
                        // CMNET accesses have to share site and gateway in every mode.
                        if (method.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_CMNET
                                || access.getSite() != site || access.getGcm() != gateway) {
                            break;
                        }
                        if (cacheAccess) {
                            // With cache access on, two cached CMNET accesses batch regardless of
                            // module, fb or type. Mixed cached flags end the run, and two uncached
                            // accesses have to match module and fb and have a compatible type.
                            if (cached != method.isCached() || !cached) {
                                // not both cached
                                if (cached != method.isCached() || cached) {                    // cached state differs
                                    break;
                                }
                                if (access.getCm() != module                        // not same as beginning of set
                                        || access.getFb() != fb
                                        || !isSameAccessType(access.getTypeAsEnum(), type)) {
                                    break;                    // fromIndex item -> can't batch this time around
                                }
                            } // else both cached: batch together
                        } else {
                            if (access.getCm() != module                        // not same as beginning of set
                                    || access.getFb() != fb
                                    || !isSameAccessType(access.getTypeAsEnum(), type)) {
                                break;                    // fromIndex item -> can't batch this time around
                            }
                        }
                    }

                    // The run grows to include this element.
                    toIndex = i;
                }
            }

            try {
                // Resolved once, so every later run uses the same resolved priority.
                if (priority == -1) {
                    priority = uploadPriority.intValue();
                }
                AccessSpecifier access = (AccessSpecifier) accessSpecifierList.get(fromIndex);
                CoreNode node = access.getOwner();                // fromIndex node -> to get the device

                CoreHWDevice deviceNode = (CoreHWDevice) node.findMyDevice();
                try {
                    validateDeviceInService(deviceNode, node);
                    if (!ignoreBusy) {
                        validateDeviceNotDownloading(deviceNode, node);
                    }
                    // If method is cached, the cache device is checked to make sure it is allowed to be read
                    canReadFromField(access.getAccessMethodSpec(), deviceNode);
                } catch (CommException e) {
                    // subList's end index is exclusive, so toIndex + 1 covers the whole run.
                    // Example: fromIndex 2 and toIndex 4 marks entries 2, 3 and 4.
                    setErrorOnList(accessSpecifierList.subList(fromIndex, toIndex + 1), e);
                    throw e;
                }

                // A run of one is uploaded on its own. Longer runs go through the group helper.
                if (fromIndex == toIndex) {
                    FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(access);
                    if (cacheAccess && access.getAccessMethodSpec().isCached()) {
                        fieldAccess.uploadCache(access, waitForReturn, priority);
                    } else {
                        fieldAccess.upload(access, waitForReturn, null, priority);
                    }
                } else {
                    if (trace.detail) {
                        trace.info(traceIntro + "Get Deferred Nodes from index " + fromIndex + " to " + toIndex);
                    }
                    getDeferredNodesHelper(accessSpecifierList.subList(fromIndex, toIndex + 1), waitForReturn, priority);
                }
            } catch (CJException ex) {
                String msg = "Attempt to get " + (toIndex - fromIndex) + " deferred nodes failed. ";
                if (trace.general) {
                    trace.error(traceIntro + msg, ex);
                }
                ex.addInfo(msg);
                // Each node in the failed run gets the same error instance, so nodes that
                // setErrorOnList already marked are skipped by the identity check.
                for (int j = fromIndex; j <= toIndex; j++) {
                    AccessSpecifier access = (AccessSpecifier) accessSpecifierList.get(j);
                    CoreNode node = access.getOwner();
                    setErrorOnNode(node, ex);
                }
                // Only the first failure is kept. It is thrown after every run has been tried.
                if (error == null) {
                    error = ex;
                }
            }

            // The next run starts right after this one.
            fromIndex = toIndex + 1;
        }

        // The dirty notification is sent once for all failed runs, before the first error is
        // thrown.
        if (error != null) {
            session.doTemporaryDirtyDataNotification();
            throw error;
        }
    }

    /**
     * True for identical types, and also for any pairing of ISPC with OSPC, so a CMNET run can mix
     * those two.
     */
    private static boolean isSameAccessType(AccessType type1, AccessType type2) {
        if (type1 == type2) {
            return true;
        }

        // ISPC and OSPC accesses are treated as the same for grouping

        if (type1 == AccessType.ACCESS_TYPE_ISPC || type1 == AccessType.ACCESS_TYPE_OSPC) {
            if (type2 == AccessType.ACCESS_TYPE_ISPC || type2 == AccessType.ACCESS_TYPE_OSPC) {
                return true;
            }
        }

        return false;
    }


    // only gets called by groupDeferredNodes
    private void getDeferredNodesHelper(List nodeList, boolean waitForReturn, int priority) throws CJException {
        if (nodeList.isEmpty()) {
            return;
        }

        AccessSpecifier acc = (AccessSpecifier) nodeList.get(0);
        AccessMethodSpecifier method = acc.getAccessMethodSpec();

        if (priority == -1) {
            priority = uploadPriority.intValue();
        }
        FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(acc);

        if (cacheAccess && method.isCached()) {
            if (trace.detail) {
                trace.info(traceIntro + "getting " + nodeList.size() + " deferred nodes for " + acc.toString());
            }
            fieldAccess.uploadCacheDeferred(nodeList, batchMode, waitForReturn, priority);
        } else {
            if (trace.detail) {
                trace.info(traceIntro + "getting " + nodeList.size() + " deferred nodes for " + acc.toString());
            }
            fieldAccess.uploadFileDeferred(nodeList, waitForReturn, null, priority);
        }
    }

    /**
     * For cached access with a known cache device, that device's readability is checked instead of
     * the field device's. Unreadable devices throw CommException 110.
     */
    private void canReadFromField(AccessMethodSpecifier method, CoreHWDevice device) throws CoreNotFoundException, CommException {
        if (cacheAccess && method.isCached()) {
            CoreHWDevice cacheDevice = method.getMyCacheDevice();
            if (cacheDevice != null) {
                device = cacheDevice;
            }
        }
        if (!device.canReadFromField()) {
            throw new CommException(110, "Cannot read - device needs download.");
        }
    }


    /**
     * Writes even when the node reports it cannot write to the field, but only for downloaded,
     * attached nodes. Connection failures are only traced, while other failures are also logged to
     * the session as DOWNLOAD_FAILED.
     */
    public void downloadNow(CoreNode node) {
        if (!node.getIsDownloaded()) {
            return;
        }

        if (!isAttached(node)) {
            return;
        }

        try {
            download(node, true);
        } catch (ConnectionException e) {
            if (trace.general) {
                trace.error(traceIntro + "Download failed for node " + node.toString() + ": ", e);
            }
        } catch (CJException ex) {
            String msg = "Download failed for node " + node.toString() + ": ";
            if (trace.general) {
                trace.error(traceIntro + msg, ex);
            }
            node.getSession().logError(ErrorNumber.DOWNLOAD_FAILED, msg + ex);
        }
    }

    /**
     * Unless forced, nodes that cannot write to the field are skipped silently. The write uses the
     * access of the nearest ancestor that is not a sub-access, at download priority.
     */
    private void download(CoreNode node, boolean forceWrite) throws CJException {
        if (!forceWrite && !node.canWriteToField()) {
            return;
        }

        AccessSpecifier access = getEffectiveAccessFor(node);

        FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(access);
        fieldAccess.download(access, downloadPriority.intValue());
    }

    /**
     * Reads at once when the caller waits, after a grouped upload has run, when no deferred list
     * exists, or for bprop access. Otherwise the access is queued once per owner node.
     */
    private void upload(CoreNode node, boolean waitForReturn, boolean ignoreBusy, int priority) throws CJException {
        AccessSpecifier access = getEffectiveAccessFor(node);

        if (access.isInvalid()) {
            throw new CJException("Access specifier is invalid for " + node);
        }

        String method = access.getMethod();

        if (priority == -1) {
            priority = uploadPriority.intValue();
        }

        if (trace.verbose) {
            trace.info(traceIntro + "Upload for node " + access.getOwner() + " waitForReturn=" + waitForReturn);
        }

        if (waitForReturn || proccessingDeferredNodes || deferredAccessList == null
                || method.equals("bprop")) // bprop NOT permitted on group reads
        {
            // After a grouped upload, an access already on the list is skipped because the group
            // read covers it.
            if (proccessingDeferredNodes && isOnTheList(access)) {
                return;
            }
            // Unless ignoreBusy is set, a node that cannot read from the field fails before any
            // request is made.
            if (!ignoreBusy && !node.canReadFromField()) {
                throw new CJException("Cannot read - device needs download.");
            }
            FieldAccess fieldAccess = fieldAccessFactory.getFieldAccess(access);
            if (cacheAccess && access.getAccessMethodSpec().isCached()) {
                fieldAccess.uploadCache(access, waitForReturn, priority);
            } else {
                fieldAccess.upload(access, waitForReturn, null, priority);
            }
        } else if (!isOnTheList(access)) {
            deferredAccessList.add(access);
            if (trace.detail) {
                trace.info(traceIntro + node + " added to deferred access list");
            }
        }
    }

    /**
     * Climbs through parents while the node is a sub-access, so field work always targets the node
     * that owns the real access.
     */
    private CoreNode getEffectiveNode(CoreNode sourceNode) {
        CoreNode node = sourceNode;
        while (node.isSubAccess()) {
            node = node.getParent();
        }

        return node;
    }

    private AccessSpecifier getEffectiveAccessFor(CoreNode node) {
        node = getEffectiveNode(node);
        AccessSpecifier access = node.getAccess();

        return access;
    }

    /**
     * Linear scan that compares owner nodes by identity. A missing list counts as not listed.
     */
    private boolean isOnTheList(AccessSpecifier access) {
        if (deferredAccessList == null) {
            return false;
        }

        Iterator iter = deferredAccessList.iterator();
        while (iter.hasNext()) {
            AccessSpecifier acc = (AccessSpecifier) iter.next();
            if (access.getOwner() == acc.getOwner()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a read-only view, so later additions to the deferred list show through it.
     */
    public List getUnmodList() {
        if (deferredAccessList == null) {
            return Collections.EMPTY_LIST;
        }

        return Collections.unmodifiableList(deferredAccessList);
    }

    /**
     * Non-upload requests always go ahead. Upload requests, whether BACnet or CMnet, run only when
     * there is no session or the session reports itself healthy.
     */
    public boolean shouldExecute(CJServiceRequest request) {
        boolean isUploadRequest = false;
        if (request instanceof BACnetServiceRequest) {
            isUploadRequest = ((BACnetServiceRequest) request).isUploadRequest();
        } else if (request instanceof CMnetServiceRequest) {
            isUploadRequest = ((CMnetServiceRequest) request).isUploadRequest();
        }

        return !isUploadRequest || session == null || session.isHealthy();
    }

}
