package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;

/**
 * Interface for implementing handlers to perform work on PRE_DELETE operations.
 *
 */
public interface PreDeleteHandler {
    /**
     * Runs before the node is deleted, so its links can still be followed.
     */
    public void preDelete(String handlerKey, CoreNode node, String arg);
}
