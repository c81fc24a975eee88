/*
 * For the node it is given, selects further nodes with its selectors, relative to that node. It
 * then runs its own task list on each selected node in turn, on a single thread. Both selectors
 * and tasks must be non-empty when the task is built.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SelectorTask implements Task
{
    private SelectorList selectors;
    private TaskList tasks;

    public SelectorTask(Element sourceElem) {
        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if(selectors.isEmpty()) {
            throw new UpgradeFailedException("SelectorTask requires at least one selector.");
        }

        tasks = ProcessorFactory.createTaskList(sourceElem, new String[] { "select" } );
        if(tasks.isEmpty()) {
            throw new UpgradeFailedException("SelectorTask requires at least one task.");
        }
    }

    public boolean isMatch(CoreNode node) {
        // always matches; the selectors pick the nodes to work on
        return true;
    }

    public void execute(CoreNode node) {
        // Selection starts from the node passed in, not from the session root, so the same
        // expressions pick different nodes under different parents.
        List nodeSet = selectors.selectNodes(node);
        Iterator nodeIter = nodeSet.iterator();
        while(nodeIter.hasNext()) {
            CoreNode workNode = (CoreNode) nodeIter.next();
            // false runs the sub-tasks on a single thread. Cancellation is checked after each
            // selected node, so a cancel stops the work before the next node.
            tasks.execute(workNode, false);
            UpgradeUtility.checkForCancelled();
        }
    }
}
