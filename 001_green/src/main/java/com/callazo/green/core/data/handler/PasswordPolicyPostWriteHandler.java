/*
 * Queues a reload of the password policy settings to run when the writing session commits. However
 * many policy nodes are written in one session, the task list holds at most one reload, because a
 * new task is added only when none of its class is queued yet.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PasswordPolicyManager;

/**
 * Reloads the password policy settings on commit after they are written.
 */
public class PasswordPolicyPostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(PasswordPolicyPostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if (handlerKey.equalsIgnoreCase("passwordPolicy")) {
            PasswordPolicyOnCommitHandler handler = new PasswordPolicyOnCommitHandler();
            // The handler object is built before the check, so when a reload is already queued it
            // is simply dropped.
            if (!node.getSession().doesTaskListContain(PasswordPolicyOnCommitHandler.class)) {
                node.getSession().addNewOnCommitTask(handler);
            }
            return;
        }
    }

    static class PasswordPolicyOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            if (trace.verbose)
                trace.info("Reloading password policy settings.");

            // Runs at commit time, so the reload sees the values written in this session.
            PasswordPolicyManager.getInstance().loadPasswordPolicySettings();
        }
    }
}
