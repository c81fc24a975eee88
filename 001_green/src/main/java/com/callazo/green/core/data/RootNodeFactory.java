/*
 * Acts as the session's node factory: each DbNodeData passed to createNode becomes a RootNode
 * bound to the RootDataSession given at construction.
 */
package com.callazo.green.core.data;

/**
 *  Creates root session nodes.
 */
public final class RootNodeFactory implements CoreNodeFactory {
    private RootDataSession session;

    public RootNodeFactory(RootDataSession session) {
        this.session = session;
    }

    public BaseNode createNode(DbNodeData data) {
        return new RootNode(session, data);
    }
}
