package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A location over a node of the system database, known by its dbid; each call reads the node in a
 * session of its own under the connection's operator.
 */
class LocationImpl implements Location {
    private final SystemConnectionImpl connection;
    /**
     * Only the dbid is held and nothing is cached. Each getter opens its own read-only session, so
     * two calls may see different states of the node.
     */
    private final long dbid;

    LocationImpl(SystemConnectionImpl connection, long dbid) {
        this.connection = connection;
        this.dbid = dbid;
    }

    long getDbid() {
        return dbid;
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
    public String getReferenceName() {
        CoreDataSession session = connection.openSession(false);
        try {
            return session.getExpectedNode(dbid).getReferenceName();
        } finally {
            session.close();
        }
    }

    public int getSortOrder() {
        CoreDataSession session = connection.openSession(false);
        try {
            return session.getExpectedNode(dbid).getSort();
        } finally {
            session.close();
        }
    }

    @Nullable
    public Location getParent() {
        CoreDataSession session = connection.openSession(false);
        try {
            CoreNode node = session.getExpectedNode(dbid);
            // The locations of a tree begin under its tree node ($geo, $net...): that node and the
            // ones above it are no locations.
            if (node.isRootNode() || TreeType.isTreeRoot(node.getParent()))
                return null;
            // The parent location is made from its dbid alone and is read only when one of its
            // getters runs.
            return new LocationImpl(connection, node.getParentDbid());
        } finally {
            session.close();
        }
    }

    @NotNull
    public Node toNode() {
        return new NodeImpl(connection, dbid);
    }

    /**
     * Equality uses the dbid only, so locations of the same node from different connections are
     * equal.
     */
    public boolean equals(Object o) {
        return o instanceof LocationImpl && ((LocationImpl) o).dbid == dbid;
    }

    public int hashCode() {
        // Mixes the two halves of the dbid the same way Long.hashCode does.
        return (int) (dbid ^ (dbid >>> 32));
    }

    public String toString() {
        return "Location[" + dbid + "]";
    }
}
