/*
 * Runs one upgrade step. It opens a data session, picks start nodes with the selectors from the
 * session root, and walks the subtree of each start node, running the task list on every node it
 * visits. The constructor reads the step element once and may mark the step as skipped for the
 * current source version. execute does all its work in one session, which it commits only if some
 * node changed. A stop match cuts off a node's descendants after its tasks have run, and child
 * matchers decide which children are walked.
 */
package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeCancelledException;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Implements the <walk-tree> step.  This step will do a tree walk on the nodes found via the selectors,
 * and each visited node will get the tasks executed on it.
 * If a visited node matches any of the stop matchers, then descendants of the visited node will
 * not be walked (but the node will still have the tasks executed on it).
 * The children of a visited node are culled, so that only those that match the child matchers will be visited.
 */
public class WalkTreeStep implements Step
{
    /**
     * When false, execute returns at once. The flag is cleared only when the onlyFromVersion check
     * rejects the current upgrade, and in that case none of the other fields are set.
     */
    private boolean shouldExecute = true;

    private String description;
    private boolean useNodeTypeChangeMode;
    private boolean multithread;
    private SelectorList selectors;
    private MatcherList childMatchers;
    private MatcherList stopMatchers;
    private TaskList tasks;

    public WalkTreeStep(Element sourceElem) {
        String fromVersion = sourceElem.getAttributeValue("onlyFromVersion");

        // Without onlyFromVersion the step always runs. With it, the early return leaves
        // selectors, matchers and tasks null, and execute relies on shouldExecute to avoid
        // touching them.
        if(fromVersion != null) {
            if(!UpgradeUtility.getUpgradeContext().onlyFromVersion(fromVersion)) {
                shouldExecute = false;
                return;
            }
        }

        description = sourceElem.getChildText("description");
        // Both attribute reads default to the empty string, so a missing attribute gives false
        // instead of calling equals on null.
        useNodeTypeChangeMode = sourceElem.getAttributeValue("mode", "").equals("node type change");
        multithread = sourceElem.getAttributeValue("multithread", "").equals("true");

        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if(selectors.isEmpty()) {
            throw new UpgradeFailedException("WalkTreeStep requires at least one selector.");
        }
        childMatchers = ProcessorFactory.createMatcherList(sourceElem.getChild("child-match"));
        stopMatchers = ProcessorFactory.createMatcherList(sourceElem.getChild("stop-match"));
        // The task list is built from the step element itself, with its description, select and
        // matcher children excluded so they are not parsed as tasks.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[] { "description", "select" , "child-match", "stop-match"});
        if(tasks.isEmpty()) {
            throw new UpgradeFailedException("WalkTreeStep requires at least one task.");
        }
    }

    public void execute() {
        if(!shouldExecute) {
            return;
        }

        if(description != null) {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);
        }
        CoreDataSession session = null;
        try {
            // 1 = write access, 2 = node type change access
            int sessionMode = 1 | (useNodeTypeChangeMode ? 2 : 0);
            // With mode="node type change" the session mode is 1 | 2 = 3; otherwise it is 1.
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), sessionMode);
            // Selector expressions are resolved against this session's root, so the walk and the
            // later commit both use the same session.
            List startNodes = selectors.selectNodes(session.getRoot());
            MyTreeWalker walker = new MyTreeWalker();
            for(Object startNode : startNodes) {
                CoreNode node = (CoreNode) startNode;
                try {
                    walker.start(node);
                }
                catch(TreeWalkerException e) {
                    // A TreeWalkerException without a cause is reported as a generic walker error;
                    // otherwise its cause is what the step reports.
                    Throwable cause = e.getCause();
                    if(cause == null) {
                        throw new UpgradeFailedException("Tree walker error", e);
                    }
                    else {
                        // Upgrade failures and cancellations are rethrown as they are, so callers
                        // see the original type. Any other cause becomes an UpgradeFailedException
                        // that carries its message.
                        if(cause instanceof UpgradeFailedException) {
                            throw (UpgradeFailedException) cause;
                        }
                        else if(cause instanceof UpgradeCancelledException) {
                            throw (UpgradeCancelledException) cause;
                        }
                        else {
                            throw new UpgradeFailedException(cause.getMessage(),cause);
                        }
                    }
                }
            }
            // Waits on the upgrade context's executor only after every start node has been walked,
            // and before the session is checked for changes.
            UpgradeUtility.getUpgradeContext().executorWait();
            // If the walk modified nothing, no commit is made.
            if(session.hasModifiedNode()) {
                session.commit();
            }
        }
        catch(CoreDatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception: ", e);
        }
        finally {
            // session stays null if open threw, so close is skipped in that case. Otherwise the
            // session is closed on every path, including failures and cancellation.
            if(session != null) {
                session.close();
            }
        }
    }


    /**
     * Supplies the per-node hook for the walk: it runs the tasks on the node, then chooses which
     * of its children to walk next.
     */
    private class MyTreeWalker extends TreeWalker
    {
        MyTreeWalker() {
            super(true);
        }

        @Override
        protected void process(CoreNode node) throws Exception {

            // The tasks run before the stop check, so a node that matches a stop matcher still
            // gets its tasks.
            tasks.execute(node, multithread);

            // Cancellation is checked once for each visited node, after its tasks have run.
            UpgradeUtility.checkForCancelled();

            // a stop match ends the traversal below this node

            if(!stopMatchers.isEmpty() && stopMatchers.isMatch(node)) {
                return;
            }

            // Children that fail childMatchers are removed from this list through its iterator, so
            // only the remaining children are passed to walkChildrenList.
            List children = node.getChildren();
            Iterator it = children.iterator();
            while(it.hasNext()) {
                CoreNode child = (CoreNode) it.next();

                if(!childMatchers.isMatch(child)) {
                    it.remove();
                }
            }
            walkChildrenList(children);
        }
    }
}
