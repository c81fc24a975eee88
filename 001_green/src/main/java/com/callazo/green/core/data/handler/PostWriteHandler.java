package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Interface for implementing handlers to perform work on POST_WRITE operations.
 *
 */
public interface PostWriteHandler {
    /**
     * The first argument is the handler key that selects which write is handled.
     */
    public void postWrite(String s, CoreNode node, NodeAttribute na, String oldValue, String arg);
}
