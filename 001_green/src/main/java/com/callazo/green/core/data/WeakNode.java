package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Node held weakly by its session; its data lives in refObj so the map entries can still read dbid
 * and reference name after the node is collected.
 */
public class WeakNode extends BaseNode {
    private static final CJTrace trace = new CJTrace(WeakNode.class);

    private static final String NULL_TEMP_VALUE_STRING = "<null>";
    private static final String CLEAR_TEMP_VALUE_STRING = "<clear>";

    private int timestamp;

    private int oldTimestamp;
    protected String tempValueString;
    private CJException fieldError;

    final WeakNode.WeakRef refObj;

    public WeakNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
        // The ref is tied to the session's queue, so the session must be a WeakDataSession.
        refObj = new WeakNode.WeakRef(this, ((WeakDataSession) session).nodeWeakRefQueue, data);
        // -1 marks the old timestamp as unset.
        oldTimestamp = -1;
    }

    /**
     * Get latest timestamp.
     *
     * @return latest timestamp
     */
    public final int getTimestamp() {
        return timestamp;
    }

    /**
     * Set latest timestamp.
     *
     * @param val timestamp in seconds since 1970
     */
    public final void setTimestamp(int val) {
        timestamp = val;
    }

    public final int getOldTimestamp() {
        return oldTimestamp;
    }

    public final void setOldTimestamp(int ts) {
        oldTimestamp = ts;
    }

    /**
     * Make fresh this field.
     *
     * @return true if data changed.
     * @throws CJException any error
     */
    public final boolean makeFresh(int bitmask) throws CJException {
        return makeFresh(bitmask, -1);
    }

    /**
     * Make fresh this field.
     *
     * @param timeout a timeout in millisecond
     * @return true if data changed.
     * @throws CJException any error
     */
    public final boolean makeFresh(int bitmask, long timeout) throws CJException {
        // bit 4 forces a refresh by resetting the timestamps
        if ((bitmask & MakeFreshConstants.FORCE) == MakeFreshConstants.FORCE) {
            oldTimestamp = -1;
            setTimestamp(0);
        }
        return session.makeFresh(this, bitmask, timeout);
    }

    /**
     * Return the best estimate of the node's value.
     *
     * @return the best estimate of the node's value
     */
    public final String getValueString() {
        if (tempValueString != null) {
            // The sentinel marks a temporary null value, distinct from having no temporary value;
            // only the same instance matches, so a caller's equal string does not.
            return (tempValueString == NULL_TEMP_VALUE_STRING) ? null : tempValueString; // reference comparison by design
        } else {
            return super.getValueString();
        }
    }

    /**
     * Set the value of this field, either as a temporary value or as the actual value.
     *
     * @param val     value as string
     * @param options option bit flags
     */
    public final void setValueString(String val, int options) {
        if (trace.detail) {
            trace.info("Setting '" + toString() + "' to '" + val + "'", new Throwable());
        }
        // Option bit 1 makes a temporary change; momentary nodes also take the temporary path
        // unless bit 2 is set.
        boolean isTempChange = (options & 1) != 0;
        boolean isMomentary = getIsMomentary() && ((options & 2) == 0);

        if (isTempChange || isMomentary) {
            // An unchanged temporary value returns early, so no timestamp, dirty-list or audit
            // side effects happen.
            if ((val == null && tempValueString == NULL_TEMP_VALUE_STRING) || // reference comparison by design
                    (val != null && !(val == CLEAR_TEMP_VALUE_STRING) && val.equals(tempValueString))) {
                return; //nothing to change here
            }
            //we have a temp val change
            if (val == null) {
                tempValueString = NULL_TEMP_VALUE_STRING;
            } else if (val == CLEAR_TEMP_VALUE_STRING) { //reference comparison by design
                tempValueString = null;
            } else {
                tempValueString = val;
            }

            // Option bits: 4 keeps the timestamp, 0x20 skips the dirty list, 8 skips the parent
            // stamp bump, 0x10 skips the post-write handler.
            if ((options & 4) == 0) {
                // Timestamp is whole seconds; the int cast holds until early 2038.
                setTimestamp((int) (CJIO.currentTimeMillis() / 1000L));
            }
            if (!session.isRootSession() && ((options & 0x20) == 0)) {
                session.addToDirtyDataList(this, VALUE, isTempChange);
            }

            // Only momentary writes are audited; temporary writes and clears are not.
            if (!isTempChange && val != CLEAR_TEMP_VALUE_STRING) { //alias is by design.
                session.logAuditDetail(this, VALUE, tempValueString);

                if ((options & 8) == 0) {
                    bumpMyParStamp();
                }
                if ((options & 0x10) == 0) {
                    doPostWriteHandler(VALUE, null);
                }
            }
        } else { //true value is changing
            // Records whether a temporary value differing from the new real value is being
            // dropped, before clearing it.
            boolean isTempDifferent = (tempValueString != null) && !tempValueString.equals(val);
            tempValueString = null;
            //call super for actual value change
            super.setValueStringHelper(val, options, isTempDifferent);
        }
    }

    /**
     * This API will clear any temporary value which may have been set for this node.
     *
     * @param options bit field options
     */
    public final void clearTempValueString(int options) {
        // Passing the sentinel instance with bit 1 routes through the temporary path and clears
        // the value.
        setValueString(CLEAR_TEMP_VALUE_STRING, options | 1);
    }

    /**
     * @return true unless this field is uploaded and has neither a temporary value nor an error.
     */
    public final boolean isKnown() {
        if (getIsUploaded() == false) {
            return true;
        } else {
            return (tempValueString != null || fieldError != null);
        }
    }

    /**
     * Checks if the node has a temporary value string.
     */
    public boolean hasTempValue() {
        return tempValueString != null;
    }

    public boolean getRequiresChangeReason() {
        try {
            // look up the equipment to see if it requires a change reason.
            CoreNode eqNode = findMyEquipment();
            return eqNode.getRequiresChangeReason();
        } catch (CoreNotFoundException e) {
            return false; // no equipment found
        }
    }

    /**
     * This method tells if the value of this node is in error i.e. if {@link #getError() } would return
     * non-null and there is no temporary value.
     * @return true if the value of this node is in error.
     */
    public final boolean isInError() {
        return ((tempValueString == null) && (fieldError != null));
    }

    /**
     * This method returns an exception describing any error which occurred when reading the value of this node (if any).
     *
     * @return an exception describing any error which occurred when reading the value of this node (if any).
     */
    public final CJException getError() {
        return fieldError;
    }

    public final void setError(CJException e) {
        fieldError = e;
    }

    public final String toStringMoreVerbose() {
        StringBuffer buf = new StringBuffer(super.toStringMoreVerbose());

        buf.append("Temp value   : ");

        if (tempValueString == null) {
            buf.append("null");
        } else {
            buf.append("\"").append(tempValueString).append("\"");
        }

        buf.append(System.getProperty("line.separator"));

        return buf.toString();
    }

    public final String toStringVerbose() {
        StringBuffer buff = new StringBuffer(super.toStringVerbose());
        buff.append("known=\"");
        buff.append(isKnown());
        buff.append("\" ");
        if (isInError()) {
            buff.append("field-error");
            buff.append("=\"");
            buff.append(getError().getMessage());
            buff.append("\" ");
        }
        return buff.toString();
    }

    /**
     * This method copies the 'interesting' parts of this subtree to another session.
     *
     * @param otherSession session to copy SubTree to.
     * @throws CoreNotFoundException if unable to get corresponding node in other session.
     */
    public final CoreNode copyToOtherSession(CoreDataSession otherSession) throws CoreNotFoundException {
        // find or create corresponding node in other session
        WeakNode otherSessionNode;
        if (getIsTemporaryNode()) {
            if (getParent().getIsTemporaryNode()) {
                throw new IllegalArgumentException("Parent of node to copy can not be temporary!");
            }
            CoreNode otherSessionParentNode = otherSession.getCorrespondingCoreNode(getParent());
            // A temporary node is cloned with its subtree under the other session's parent; its
            // parent must be non-temporary so that parent can be found there.
            otherSessionNode = (WeakNode) cloneTempTree(this, otherSessionParentNode);
        } else {
            otherSessionNode = (WeakNode) otherSession.getCorrespondingCoreNode(this);

            // copy temporary / multi-state value
            if (tempValueString != null) {
                otherSessionNode.tempValueString = tempValueString;
                otherSessionNode.setTimestamp(getTimestamp());
                if (trace.verbose) {
                    trace.info("Copying '" + tempValueString + "' for " + this);
                }
            }

            // recursively copy children
            if (children != null) {
                for (Iterator it = children.iterator(); it.hasNext();) {
                    CoreNode child = (CoreNode) it.next();
                    child.copyToOtherSession(otherSession);
                }
            }
        }
        return otherSessionNode;
    }

    public void writeNode(ObjectOutputStream out) throws IOException {
        // Bit 1 of the helper flags is never written out.
        out.writeShort(helperFlags & ~1);
        getDbNodeData().writeData(out);
        out.writeBoolean(isModified());
        if (hasDescendantModified()) {
            writeChildren(out, children);
        }
    }
    
    public void writeChildren(ObjectOutputStream out, NodeList list) throws IOException {
        List childrenToWrite;
        // Temp-only children are not serialized, so zero is written as the count.
        if (list == null || getHasTempChildrenOnly()){
            childrenToWrite = Collections.EMPTY_LIST;
        } else{
            childrenToWrite = new ArrayList();
            for (Iterator it = list.iterator(); it.hasNext();) {
                BaseNode child = (BaseNode) it.next();
                // Unchanged children are left out; the reader merges these into its existing
                // children.
                if (child.hasDescendantModified() || child.isModified() || child.getNewlyCreated() || child.getMarkedForDelete()){
                    childrenToWrite.add(child);
                }
            }
        }
        out.writeInt(childrenToWrite.size());
        for(Iterator iter = childrenToWrite.iterator();iter.hasNext();){
            WeakNode aNode = (WeakNode) iter.next();
            aNode.writeNode(out);
        }
    }

    /**
     * This static method reads data from the input stream and places it into an existing node if there is one.
     * 
     * @return deserialized node
     * @throws IOException
     */
    public static BaseNode readNode(ObjectInputStream in, BaseNode parent) throws IOException {
        short helperFlags = in.readShort();
        DbNodeData data = DbNodeData.readData(in);
        // The parent dbid is taken from the reading parent, not from the stream.
        data.setLong(PARENT_DBID, parent.getDbid());
        // An existing cached node is reused so other holders still see the same instance.
        WeakNode deserialNode = (WeakNode) parent.session.findInCache(data.getDbidObject());
        if (deserialNode == null) {
            deserialNode = (WeakNode)
                    parent.session.createCoreNodeFromData(data);
            deserialNode.parent = parent;
            deserialNode.helperFlags = helperFlags;
            // The boolean written by writeNode is isModified; when true, the real data is shared
            // with the root session's node.
            if (in.readBoolean()) {
                try {
                    BaseNode rootNode = (BaseNode) CoreDataSession.getRootSession().getNode(data.getDbidObject().longValue());
                    deserialNode.real = rootNode.real;
                } catch (CoreNotFoundException e) {
                    throw new CoreIntegrityException("Cannot find node in root session", e);
                }
            }
        } else {
            // The flag must still be consumed to keep the stream aligned.
            in.readBoolean(); // pop off the mustInsert value;
        }
        // Newly created or modified nodes are pinned so the deserialized changes are not collected
        // before commit.
        if (deserialNode.getNewlyCreated() || deserialNode.isModified()){
            ((WeakDataSession)deserialNode.session).strongRefList.add(deserialNode);
        }
        // Helper flag 0x80 marks that a child list follows.
        if ((helperFlags & 0x80) != 0) {
            deserialNode.mergeChildren(deserialNode.readChildren(in));
        }
        return deserialNode;
    }
    
    public List readChildren(ObjectInputStream in) throws IOException {
        List newChildren = null;
        int numberOfChildren = in.readInt();
        if (numberOfChildren != 0) {
            newChildren = new ArrayList(numberOfChildren);
            for (int i = 0; i < numberOfChildren; i++) {
                BaseNode child = readNode(in, this);
                newChildren.add(child);
            }
        }
        // Returns null, not an empty list, when zero children were written.
        return newChildren;
    }

    void computeOverrides() throws CoreNotFoundException {
        // Runs once per pending precommit, then releases the pins for this master's children.
        if (getMasterNeedsPrecommit()) {
            super.computeOverrides();
            ((WeakDataSession)session).removeStrongRefsForMaster(this);
            setMasterNeedsPrecommit(false);
        }
    }

    public final DbNodeData getDbNodeData() {
        return refObj.active;
    }

    public final void setDbNodeData(DbNodeData active) {
        refObj.active = active;
    }
    public final NodeList createNodeList(int size) {
        return new WeakNodeList(size);
    }


    public final NodeList createNodeList(List nodes) {
        return new WeakNodeList(nodes);
    }

    /**
     * For TEST use only!<br>
     * Get the temp value.
     *
     * @return temp value
     * @exclude
     */
    public final String ztest_getTempValue() {
        return tempValueString;
    }

    /**
     * Child set of weak refs; logicalSize counts children ever added net of removals, so a gap
     * with the live count shows children were collected.
     */
    final class WeakNodeList implements NodeList<WeakNode> {
        /**
         * A rescan runs once the set reaches twice its size after the last clean, e.g. 10 live
         * refs rescan at 20.
         */
        private static final int STALE_THRESHOLD_FACTOR = 2;
        private final Set<WeakRef> delegate;
        private int logicalSize;
        private int cleanStaleThreshold;
        int lastCleanCollectionNumber;

        private WeakNodeList(int size) {
            // Capacity size/0.75 + 1 fits size entries without rehash at the default load factor.
            delegate = new HashSet<WeakRef>((int)(size / 0.75f) + 1);
            logicalSize = 0;
            cleanStaleThreshold = size * STALE_THRESHOLD_FACTOR;
        }

        private WeakNodeList(List<WeakNode> nodes) {
            delegate = new HashSet<WeakRef>((int)(nodes.size() / 0.75f) + 1);
            addAll(nodes);
            logicalSize = nodes.size();
            cleanStaleThreshold = nodes.size() * STALE_THRESHOLD_FACTOR;
        }
        
        public boolean add(WeakNode node) {
            // With a threshold of 0, from an empty list, every add scans, but the scan is skipped
            // unless a collection happened.
            if (delegate.size() >= cleanStaleThreshold) {
                cleanupStaleRefs();
            }
            if (!delegate.add(node.refObj)) {
                return false;
            }
            logicalSize++;
            return true;
        }

        public boolean remove(WeakNode node) {
            if (!delegate.remove(node.refObj)) {
                return false;
            }
            logicalSize--;
            if (delegate.size() >= cleanStaleThreshold) {
                cleanupStaleRefs();
            }
            return true;
        }

        public int size() {
            if (delegate.size() >= cleanStaleThreshold) {
                cleanupStaleRefs();
            }
            return delegate.size();
        }

        public Iterator<WeakNode> iterator() {
            if (delegate.size() >= cleanStaleThreshold) {
                cleanupStaleRefs();
            }
            return new WeakIterator(delegate.iterator());
        }

        public ArrayList<WeakNode> toArrayList() {
            ArrayList<WeakNode> rv = new ArrayList<WeakNode>(delegate.size());
            // This loop removes all cleared refs, so the list counts as clean for the current
            // collection.
            lastCleanCollectionNumber = ((WeakDataSession) session).collectionNumber;
            for (Iterator<WeakRef> it = delegate.iterator(); it.hasNext();) {
                final WeakNode node = it.next().get();
                if (node == null) {
                    it.remove();
                } else {
                    rv.add(node);
                }
            }
            cleanStaleThreshold = delegate.size() * STALE_THRESHOLD_FACTOR;
            return rv;
        }

        public boolean foundNodesCollected() {
            cleanupStaleRefs();
            // Scans first so only live refs are compared against logicalSize.
            return logicalSize != delegate.size();
        }

        public List<WeakNode> merge(List<WeakNode> nodes) {
            List<WeakNode> allChildren = toArrayList();
            for (WeakNode node : nodes) {
                // Duplicates are ignored via the ref set; new nodes are appended after the
                // existing live ones.
                if (delegate.add(node.refObj)) {
                    allChildren.add(node);
                }
            }
            // logicalSize only grows here, so earlier collections stay detectable.
            if (allChildren.size() > logicalSize) {
                logicalSize = allChildren.size();
            }
            if (delegate.size() >= cleanStaleThreshold) {
                cleanupStaleRefs();
            }
            return allChildren;
        }

        /**
         * For TEST use only!.
         *
         * @param node node to remove
         * @return true if removed
         * @exclude
         */
        public boolean ztest_remove(WeakNode node) {
            // Bypasses logicalSize, so foundNodesCollected will then report true.
            return delegate.remove(node.refObj);
        }

        private void cleanupStaleRefs() {
            int colNum = ((WeakDataSession) session).cleanupStaleNodeRefs();
            // Collection number 0 is never returned by the session, so a reset list always
            // rescans.
            if (colNum != lastCleanCollectionNumber) { // don't re-scan if no GC has occurred
                for (Iterator<WeakRef> it = delegate.iterator(); it.hasNext();) {
                    WeakRef ref = it.next();
                    if (ref.get() == null) {
                        it.remove();
                    }
                }
                cleanStaleThreshold = delegate.size() * STALE_THRESHOLD_FACTOR;
                lastCleanCollectionNumber = colNum;
            }
        }

        private void addAll(List<WeakNode> nodes) {
            for (WeakNode n : nodes) {
                delegate.add(n.refObj);
            }
        }
    }

    /**
     * Read-only iterator that skips cleared refs; the first live node is fetched in the
     * constructor.
     */
    private static final class WeakIterator implements Iterator {
        private final Iterator iterDelegate;
        private Object next;

        private WeakIterator(Iterator iterDelegate) {
            this.iterDelegate = iterDelegate;
            next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return next != null;
        }

        public Object next() {
            Object rtn = next;
            next = null;

            // Cleared refs return null and are skipped.
            for (; iterDelegate.hasNext() && next == null;) {
                next = ((Reference) iterDelegate.next()).get();
            }
            return rtn;
        }
    }

    /**
     * Weak ref that keeps the node's data, so dbid and reference name stay readable after the node
     * is collected.
     */
    static final class WeakRef extends WeakReference<WeakNode> implements Comparable {
        private DbNodeData active;

        private WeakRef(WeakNode node, ReferenceQueue<WeakNode> queue, DbNodeData data) {
            super(node, queue);
            active = data;
        }

        public Long getDbidObject() {
            return active.getDbidObject();
        }

        /**
         * @return DBID
         */
        public long getDbid() {
            return getDbidObject();
        }

        public String getReferenceName() {
            return active.getString(REFERENCE_NAME, null);
        }

        public String toString() {
            return String.valueOf(get());
        }

        /**
         * Hash uses the dbid; equals is the identity default, so distinct refs with one dbid can
         * both sit in a set.
         */
        public int hashCode() {
            return CoreDbid.hash(getDbid());
        }

        public int compareTo(Object o) {
            WeakRef wr = (WeakRef) o;
            return active.getDbidObject().compareTo(wr.active.getDbidObject());
        }
    }

}
