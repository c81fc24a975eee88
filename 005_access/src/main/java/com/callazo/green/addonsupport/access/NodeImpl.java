package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the system database for an add-on, known by its dbid; reads run in a read-only session
 * and writes in a writable one that is committed, both under the connection's operator.
 */
class NodeImpl implements Node {
    private final SystemConnectionImpl connection;
    /**
     * Only the dbid is held. Each method opens, uses and closes its own session, so no node state
     * is kept between calls.
     */
    private final long dbid;

    NodeImpl(SystemConnectionImpl connection, long dbid) {
        this.connection = connection;
        this.dbid = dbid;
    }

    @Nullable
    public String getValue() throws StaleValueException {
        CoreDataSession session = connection.openSession(false);
        try {
            return session.getExpectedNode(dbid).getValueString();
        } finally {
            session.close();
        }
    }

    public void setValue(@Nullable String value) throws InvalidValueException, ReadOnlyException, WritePrivilegeException {
        // The session is writable and is committed only after the read-only, privilege and
        // validation checks pass. Any throw before commit closes it without committing.
        CoreDataSession session = connection.openSession(true);
        try {
            CoreNode node = writableNode(session);
            try {
                node.setValueStringAfterValidation(value);
            } catch (CJDataValueException e) {
                // the core's reason is the error message the add-on shows
                throw new InvalidValueException(e.getMessage(), null, e);
            }
            session.commit();
        } finally {
            session.close();
        }
    }

    @Nullable
    public String getDisplayValue() throws StaleValueException {
        CoreDataSession session = connection.openSession(false);
        try {
            return session.getExpectedNode(dbid).getDisplayValueString();
        } finally {
            session.close();
        }
    }

    /**
     * Declares only InvalidValueException, so read-only and privilege failures are wrapped into it
     * below.
     */
    public void setDisplayValue(@Nullable String displayValue) throws InvalidValueException {
        CoreDataSession session = connection.openSession(true);
        try {
            CoreNode node = writableNode(session);
            try {
                node.setDisplayValueString(displayValue);
            } catch (CJDataValueException e) {
                // the core's reason is the error message the add-on shows
                throw new InvalidValueException(e.getMessage(), null, e);
            }
            session.commit();
        } catch (ReadOnlyException e) {
            throw new InvalidValueException(e);
        } catch (WritePrivilegeException e) {
            throw new InvalidValueException(e);
        } finally {
            session.close();
        }
    }

    private CoreNode writableNode(CoreDataSession session) throws ReadOnlyException, WritePrivilegeException {
        CoreNode node = session.getExpectedNode(dbid);
        // Read-only is checked before privilege, so a read-only node reports ReadOnlyException
        // whatever the operator's rights.
        if (node.getIsReadOnly())
            throw new ReadOnlyException(node.getPath() + " is read-only");
        if (!node.hasEditPriv())
            throw new WritePrivilegeException(session.getOperator().getLoginName() + " may not change " + node.getPath());
        return node;
    }

    @NotNull
    public String getDisplayName() {
        CoreDataSession session = connection.openSession(false);
        try {
            return SystemConnectionImpl.displayName(session.getExpectedNode(dbid), null);
        } finally {
            session.close();
        }
    }

    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        CoreDataSession session = connection.openSession(false);
        try {
            return SystemConnectionImpl.displayName(session.getExpectedNode(dbid), locale);
        } finally {
            session.close();
        }
    }

    @NotNull
    public String getReferenceName() {
        CoreDataSession session = connection.openSession(false);
        try {
            return session.getExpectedNode(dbid).getReferenceName();
        } finally {
            session.close();
        }
    }

    @NotNull
    public String getRelativeReferencePath(@Nullable Node node) {
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode coreNode = session.getExpectedNode(dbid);
            // A null node means relative to this node's parent. Any other node must be a NodeImpl;
            // another Node implementation throws ClassCastException here.
            CoreNode from = node == null ? coreNode.getParent() : session.getExpectedNode(((NodeImpl) node).dbid);
            return coreNode.getRelativePath(from);
        } finally {
            session.close();
        }
    }

    @NotNull
    public Node evalToNode(@NotNull String path) throws NodeNotFoundException {
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode found = session.getExpectedNode(dbid).evalToNode(path);
            // No match (null) and a malformed path both end as NodeNotFoundException; the
            // malformed case carries the core's message.
            if (found == null)
                throw new NodeNotFoundException("No node at " + path);
            return new NodeImpl(connection, found.getDbid());
        } catch (CoreExpressionException e) {
            throw new NodeNotFoundException("No node at " + path + ": " + e.getMessage());
        } finally {
            session.close();
        }
    }

    @Nullable
    public String eval(@NotNull String path) throws NodeNotFoundException, StaleValueException {
        // Uses two sessions: one to find the node and one to read its value.
        return evalToNode(path).getValue();
    }

    @NotNull
    public List<Node> getChildren() {
        CoreDataSession session = connection.openSession(false);
        try {
            // A snapshot: children added later are not in the list.
            List<Node> children = new ArrayList<Node>();
            for (CoreNode child : session.getExpectedNode(dbid).getChildren())
                children.add(new NodeImpl(connection, child.getDbid()));
            return children;
        } finally {
            session.close();
        }
    }

    public boolean hasParent() {
        CoreDataSession session = connection.openSession(false);
        try {
            // Matches getParent: this is false exactly where getParent throws.
            return !session.getExpectedNode(dbid).isRootNode();
        } finally {
            session.close();
        }
    }

    @NotNull
    public Node getParent() throws NodeNotFoundException {
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode node = session.getExpectedNode(dbid);
            if (node.isRootNode())
                throw new NodeNotFoundException("The root node has no parent");
            return new NodeImpl(connection, node.getParentDbid());
        } finally {
            session.close();
        }
    }

    @NotNull
    public Location resolveToLocation(Tree startTree) throws UnresolvableException {
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode node = session.getExpectedNode(dbid);
            // The connection hands out no trees of its own, so the location is found in the node's tree.
            return new LocationImpl(connection, node.findInTree(node.getTreeType()).getDbid());
        } catch (CoreNotFoundException e) {
            // A node with no location in its tree ends as the checked UnresolvableException.
            throw new UnresolvableException(e.getMessage(), e);
        } finally {
            session.close();
        }
    }

    public boolean equals(Object o) {
        // Equality is by dbid only, as in LocationImpl; the connection is not compared.
        return o instanceof NodeImpl && ((NodeImpl) o).dbid == dbid;
    }

    public int hashCode() {
        return (int) (dbid ^ (dbid >>> 32));
    }
}
