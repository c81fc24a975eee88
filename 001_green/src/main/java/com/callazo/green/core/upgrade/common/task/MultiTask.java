package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Intended for organizing a collection of nested <task> elements, which
 * are all tried in sequence.  These are really just a container to hold
 * the sub-<task>s, with their own selection expression.  So rather than
 * belonging at the parent level, for clarity they are encapsulated in a
 * MultiTask.
 */
public class MultiTask extends AbstractTask
{
    private TaskList subTasks;

    /**
     * Every child except match becomes a sub-task; at least one is required.
     */
    public MultiTask(Element sourceElem) {
        super(sourceElem);

        subTasks = ProcessorFactory.createTaskList(sourceElem, new String[] { "match" });
        if(subTasks.isEmpty()) {
            throw new UpgradeFailedException("No tasks defined under a multi-task.  This is not allowed.");
        }
    }

    /**
     * Sub-tasks always run single-threaded here, whatever mode the enclosing step uses.
     */
    public void execute(CoreNode node) {
        // apply the sub-tasks on the existing node
        subTasks.execute(node, false);
    }
}
