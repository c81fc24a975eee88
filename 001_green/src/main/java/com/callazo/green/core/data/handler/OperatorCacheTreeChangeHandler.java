package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorGroup;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

/**
 * OperatorCacheTreeChangeHandler implements TreeChangeHandler.
 */
public class OperatorCacheTreeChangeHandler implements TreeChangeHandler {
    private static final CJTrace trace = new CJTrace(OperatorCacheTreeChangeHandler.class);
    public static final String OPER_CACHE_KEY = "clear_cache";

    /**
     * Schedules a reset of the operator caches on commit. Nothing is done
     * while the database is in upgrade mode.
     *
     * @param handlerKey the key to identify the handler
     * @param node the node that changed
     * @param arg    ignored
     */
    public void handleChange(String handlerKey, CoreNode node, String arg) {
        // Nothing is scheduled during upgrade mode, so caches are not reset by upgrade writes.
        if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
            return;
        
        if (handlerKey.equalsIgnoreCase(OPER_CACHE_KEY)) {
            ResetOperatorCacheOnCommitHandler handler = new ResetOperatorCacheOnCommitHandler(node.getSession());
            // At most one reset task is queued per session, however many nodes change before
            // commit.
            if (!node.getSession().doesTaskListContain(ResetOperatorCacheOnCommitHandler.class)) {
                node.getSession().addNewOnCommitTask(handler);
            }
            return;
        }
    }

    /**
     * Resets the operator group cache and the caches of the operators
     * of all user sessions.
     *
     */
    static class ResetOperatorCacheOnCommitHandler implements OnCommitHandler {
        private CoreDataSession session = null;

        public ResetOperatorCacheOnCommitHandler(CoreDataSession session) {
            this.session = session;
        }

        public void doWork() {
            if (trace.detail)
                trace.info("Operators cache reset triggered");

            // The group cache is reset first, then each logged-in operator's caches, using the
            // writing session.
            OperatorGroup.reset();

            List userSessions = UserSession.getAllUserSessions();
            Iterator it = userSessions.iterator();
            while (it.hasNext()) {
                UserSession us = (UserSession) it.next();
                Operator op = us.getOperator();
                op.resetCaches(session);
            }
        }
    }
}
