/*
 * Root session nodes keep their tree and database data, but they reject most editing, timestamp,
 * freshness and error operations by throwing UnsupportedOperationException. New children may only
 * be created under mount points or XML-only nodes. A mount point can reload its children from a
 * different mount string for a while. A node and all its descendants can be written to an object
 * stream depth first and rebuilt, with each rebuilt child linked to its parent. Child lists are
 * RootNodeList instances, which never hold the same node twice.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Nodes in the root session.
 */
final public class RootNode extends BaseNode {
    /**
     * Each unsupported override below appends its own method name to this prefix to build the
     * exception message.
     */
    private static final String UNSUPPORTED_MSG = "Root session node does not support ";
    /**
     * Starts at -1 in the constructor and is read and written only through the package-private
     * accessors below.
     */
    private int lock;

    public RootNode(RootDataSession session, DbNodeData data) {
        super(session, data);
        lock = -1;
    }

    int getLock() { return lock; }
    void setLock(final int lockId) { this.lock = lockId;}

    @Override
    void lockNodeForCreateChild() {
        // This is only a check: mount points and XML-only nodes pass, and every other root node
        // throws.
        if (!getIsMountPoint() && !getIsXMLOnlyNode()) {
            throw new UnsupportedOperationException("Cannot create new children in Root Session.");
        }
    }

    @Override
    public int getTimestamp() {
        // Timestamp, freshness, error, temp-value and copy state are not kept for root session
        // nodes, so each override of this kind throws at once.
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getTimestamp");
    }

    @Override
    public void setTimestamp(int ts) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setTimestamp");
    }

    @Override
    public int getOldTimestamp() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getOldTimestamp");
    }

    @Override
    public void setOldTimestamp(int ts) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setOldTimestamp");
    }

    @Override
    public boolean makeFresh(int bits) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "makeFresh");
    }

    @Override
    public boolean makeFresh(int bits, long timeout) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "makeFresh");
    }

    @Override
    public boolean isKnown() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "isKnown");
    }

    @Override
    public boolean isInError() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "isInError");
    }

    @Override
    public CJException getError() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "getError");
    }

    @Override
    public void setError(CJException e) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "setError");
    }

    @Override
    public void clearTempValueString(final int cleanupBits) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "clearTempValueString");
    }

    @Override
    public CoreNode copyToOtherSession(CoreDataSession maintSession) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG + "copyToOtherSession");
    }

    @Override
    public DbNodeData getDbNodeData() {
        // Returns the data object held in BaseNode's real field as it is.
        return real;
    }
    
    @Override
    public void setDbNodeData(DbNodeData val) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG+"setDbNodeData");
    }
    
    @Override
    void setMarkedForDelete(boolean val) {
        // Sets the DELETED bit in the node's database flags, which is the same bit
        // getMarkedForDelete tests.
        getDbNodeData().setDbFlags(DbNodeData.DELETED, true);
    }

    @Override
    public boolean getMarkedForDelete() {
        // A flags value with the DELETED bit set gives a non-zero AND, so the result is true; with
        // the bit clear the result is false.
        return (getDbNodeData().getDbFlags() & DbNodeData.DELETED)!=0;
    }

    @Override
    public NodeList createNodeList(int size) {
        // Child lists of root nodes drop duplicate nodes; see RootNodeList.
        return new RootNodeList(size);
    }

    @Override
    public NodeList createNodeList(List nodes) {
        return new RootNodeList(nodes);
    }

    @Override
    public boolean getRequiresChangeReason() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG+"getRequiresChangeReason");
    }

    /**
     * Drops the cached children of this mount point, loads the children found under
     * the given mount string and then restores the original mount string.
     * @param newMount the tree to be remounted here.
     */
    public void temporarilyReMount(String newMount) {
        // The node must be a mount point and must belong to the root session; otherwise nothing is
        // changed.
        if (!getIsMountPoint()) {
            throw new IllegalStateException("Cannot remount a non-mount-point node");
        }

        if (!session.isRootSession()){
            throw new IllegalStateException("Can only remount the node in the root session");
        }

        // Each cached child subtree is removed from the session cache before the list is dropped.
        // Clearing hasAllChildren makes loadChildren treat the children as not yet loaded.
        if (hasChildren() && (children != null)) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                BaseNode stuff = (BaseNode) i.next();
                session.removeTreeFromCache(stuff);
            }
            children = null;
            setHasAllChildren(false);
        }

        // The MOUNT string is swapped only for the loadChildren call. The children loaded under
        // newMount stay in place after the old string is put back.
        String oldMount = getDbNodeData().getString(MOUNT, null);
        getDbNodeData().setString(MOUNT, newMount);
        session.loadChildren(this);
        getDbNodeData().setString(MOUNT, oldMount);
    }

    /*
        Serializes this node and its children.
     */
    public void writeNode(ObjectOutputStream str) throws IOException {
        // Write myself first.
        getDbNodeData().writeData(str);
        // The stream layout is this node's data, then an int child count, then each child's own
        // layout in turn.
        writeChildren(str, children);
    }

    @Override
    public void writeChildren(ObjectOutputStream str, NodeList ch) throws IOException {
        // write my children
        int numberOfChildren;
        // A null list, or a list of temporary children only, is written as count 0, so
        // readChildren gives null. For example, three real children write 3 and then three full
        // subtrees.
        if ((ch == null) || getHasTempChildrenOnly()) {
            numberOfChildren = 0;
        } else {
            numberOfChildren = ch.size();
        }
        str.writeInt(numberOfChildren);
        if (numberOfChildren != 0) {
            for (Iterator iter = ch.iterator(); iter.hasNext();) {
                // The cast requires every child in the list to be a RootNode.
                RootNode aNode = (RootNode) iter.next();
                aNode.writeNode(str);
            }
        }
    }

    /*
        De-serializes a node and its children.
     */
    public static RootNode readNode(ObjectInputStream str, CoreDataSession session, BaseNode parent) throws IOException {
        // Reads in the same order that writeNode wrote: the data first, then the child count and
        // the subtrees.
        DbNodeData data = DbNodeData.readData(str);
        // The cast relies on the session's factory turning this data into a RootNode.
        RootNode deserialNode = (RootNode) session.createCoreNodeFromData(data);

        // For the parent of my children to be properly set, I cannot just delegate to readChildren.
        if (parent != null) {
            // The stored parent dbid is replaced with the live parent's dbid, and the parent field
            // is set before any children are read.
            data.setLong(PARENT_DBID, parent.getDbid());
            deserialNode.parent = parent;
        }
        // Each child is read through readNode with this node as its parent, so links are set at
        // every depth.
        List childrenList = deserialNode.readChildren(str);

        // A null result means a count of 0 was read, and in that case the children field is left
        // as it is.
        if (childrenList != null) deserialNode.children = deserialNode.createNodeList(childrenList);

        // If we have deserialized a Node, I toggle this flag to true.
        deserialNode.setHasAllChildren(true);

        return deserialNode;
    }

    @Override
    public List readChildren(ObjectInputStream str) throws IOException {
        // The result stays null rather than empty when the count is 0.
        List newChildren = null;

        int numberOfChildren = str.readInt();
        if (numberOfChildren != 0) {
            newChildren = new ArrayList(numberOfChildren);
            for (int i = 0; i < numberOfChildren; i++) {
                // Each call reads one child's whole subtree before the next child starts.
                RootNode child = readNode(str, session, this);
                newChildren.add(child);
            }
        }
        return newChildren;
    }

    /**
     * NodeList backed by an ArrayList that keeps insertion order and rejects any node that is
     * already present, using a linear contains check.
     */
    private static final class RootNodeList implements NodeList<RootNode> {

        private final List<RootNode> delegate;

        private RootNodeList(int size) {
            delegate = new ArrayList<RootNode>(size);
        }

        private RootNodeList(List<RootNode> nodes) {
            // Capacity comes from the input size, and duplicates in the input are dropped.
            this(nodes.size());
            addAll(nodes);
        }

        public boolean add(RootNode rootNode) {
            // A node that is already present returns false and leaves the list unchanged.
            return !delegate.contains(rootNode) && delegate.add(rootNode);
        }

        public boolean remove(RootNode rootNode) {
            return delegate.remove(rootNode);
        }

        public int size() {
            return delegate.size();
        }

        public Iterator<RootNode> iterator() {
            return delegate.iterator();
        }

        public ArrayList<RootNode> toArrayList() {
            // Returns a copy, so changes the caller makes do not reach the delegate.
            return new ArrayList<RootNode>(delegate);
        }

        public boolean foundNodesCollected() {
            return false;
        }

        /**
         * Appends only the nodes that are not yet present, then returns a copy of the whole list.
         */
        public List<RootNode> merge(List<RootNode> nodes) {
            addAll(nodes);
            return toArrayList();
        }

        public boolean ztest_remove(RootNode rootNode) {
            // Always throws; removal goes through remove instead.
            throw new UnsupportedOperationException("Removing from root session's children list not supported");
        }

        private void addAll(List<RootNode> nodes) {
            for (RootNode n : nodes) {
                if (!delegate.contains(n)) {
                    delegate.add(n);
                }
            }
        }
    }
}
