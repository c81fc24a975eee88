package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.node.Node;

/**
 * A location of a small in-memory tree for the sorter and acceptor tests.
 */
class TestLocation implements Location {
    final String name;
    final int sort;
    final TestLocation parent;

    TestLocation(String name, int sort, TestLocation parent) {
        this.name = name;
        this.sort = sort;
        this.parent = parent;
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * Lower-casing lets the acceptor tests give names in a different case from the display name.
     */
    public String getReferenceName() {
        return name.toLowerCase();
    }

    public int getSortOrder() {
        return sort;
    }

    public Location getParent() {
        return parent;
    }

    /**
     * No test here needs a node.
     */
    public Node toNode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Makes assertion failures on location lists print readable names.
     */
    public String toString() {
        return name;
    }
}
