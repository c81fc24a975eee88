/*
 * Defers a reset of CoreEventManager's initialized state until the session that wrote the node
 * commits. postWrite only registers an IgnoreEventsOnCommitHandler with the node's session, and
 * that handler's doWork performs the reset.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.handler.OnCommitHandler;
import com.callazo.green.core.data.handler.PostWriteHandler;

/**
 * Post-write handler. On commit, this resets the initialized state of the event manager.
 */
public class IgnoreEventsPostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(IgnoreEventsPostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        IgnoreEventsOnCommitHandler handler = new IgnoreEventsOnCommitHandler();
        node.getSession().addNewOnCommitTask(handler);
    }

    /**
     * Reached through the session's on-commit task list, not called directly from postWrite.
     */
    public static class IgnoreEventsOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            CoreEventManager.resetInitialized();
        }
    }
}
