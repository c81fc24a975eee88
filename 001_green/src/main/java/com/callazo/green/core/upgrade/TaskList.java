/*
 * Runs each task whose matchers accept the root node, either on the calling thread or by
 * submitting it to the upgrade context's executor.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;

@SuppressWarnings({"unchecked"})
public class TaskList extends ArrayList<Task> {
    // With multithread set, tasks may run concurrently, and their failures surface later through
    // UpgradeContext.executorSubmit or executorWait rather than from this call.
    public void execute(CoreNode root, boolean multithread) {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        for (Task t : this) {
            if (t.isMatch(root)) {
                if(multithread)
                    uCtx.executorSubmit(new ExecuteTask(t, root));
                else
                    executeTask(t, root);
            }
        }
    }

    // Timing and progress reporting happen only if the task returns normally.
    private static void executeTask(Task task, CoreNode root) {
            long startTime = System.nanoTime();
            task.execute(root);
            long endTime = System.nanoTime();
            UpgradeUtility.updateTimingFor(task, endTime - startTime);

            UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
    }

    private static class ExecuteTask implements Runnable {
        private Task task;
        private CoreNode node;

        ExecuteTask(Task task, CoreNode node) {
            this.task = task;
            this.node = node;
        }

        public void run() {
            executeTask(task, node);
        }
    }
}
