package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>NodeSetStep executes a group of tasks on each node selected from the database.
 * </p>
 *
 * <p>NodeSetStep requires the following XML elements:</p>
 * <ul>
 *     <li><code>select</code> - a {@link com.callazo.green.core.upgrade.SelectorList}
 *     with at least one selector.</li>
 *     <li><code>task</code> - a {@link com.callazo.green.core.upgrade.TaskList} with
 *     at least one task.</li>
 * </ul>
 *
 * <p>NodeSetStep has following optional elements and attributes:</p>
 * <ul>
 *     <li><code>description</code> - a single string describing this step. This description
 *     is used to emit a message to the upgrade screen to let the user know what
 *     is being done.  If absent, no message is emitted.</li>
 *     <li><code>use-temp-session-at-node-count</code> - when this attribute is present and non-zero, creates
 *     additional CoreDataSessions to perform the step each time the node cache of the current
 *     session exceeds this value. Can reduce memory use at the expense of additional CPU.
 *     </li>
 *     <li><code>onlyFromVersion</code> - an attribute with a version that determines if this step is
 *     executed.  If absent, the step is always executed.</li>
 *     <li><code>multithread</code> - set to true to run the tasks using multiple threads
 *     concurrently, false by default.<br><br>
 *     <font color = "#FF0000"><b>Warning: Tasks must not make any changes to the nodes being considered. This is a
 *     particular problem when the <code>&#60;select&#62;</code> tree includes attributes or nodes that have
 *     a relationship to other nodes under consideration elsewhere in the <code>&#60;select&#62;</code> tree.</b></font>
 *     </li>
 * </ul>
 *
 * <p>An example XML representation of the step, selection and tasks is as follows:</p>
 *
 * <code><pre>
 * &lt;step name="NodeSetStep" onlyFromVersion="5922"&gt;
 *     &lt;select name="TypeSelector"&gt;
 *         &lt;nodes&gt;PxEvt15fo&lt;/nodes&gt;
 *     &lt;/select&gt;
 *     &lt;task name="ReferenceNameSqlUpdate"&gt;
 *         &lt;sql&gt;
 *             UPDATE {0}
 *             SET {0}.sensorType = CASE
 *
 *             --Accumulator type sensor
 *               WHEN (@SolutionType IN ( 0 , 4, 6, 7 ))
 *                   AND ( [OrigSensorType] = 0 )
 *               THEN 1
 *
 *             --LO/HI AL type sensor
 *             WHEN [OrigSensorType] IN ( 1, 2 )
 *             THEN 2
 *
 *             --Standard sensor type
 *             WHEN [OrigSensorType] = 0
 *             THEN 0
 *             END
 *             FROM cos.v_CompleteEq v
 *         &lt;/sql&gt;
 *     &lt;/task&gt;
 * &lt;/step&gt;
 * </pre></code>
 *
 */

public class NodeSetStep implements Step {
    private boolean shouldExecute = true;
    private int useTempSessionAtNodeCount;
    private String description;
    private boolean multithread;
    private SelectorList selectors;
    private TaskList tasks;

    /**
     * Creates a new step from its XML element.
     * @param sourceElem the JDOM element that defines this step in an upgrade definition.
     */
    public NodeSetStep(Element sourceElem) {
        String fromVersion = sourceElem.getAttributeValue("onlyFromVersion");

        // When the version check fails the constructor returns early, so no other attribute is
        // parsed or validated and execute does nothing.
        if (fromVersion != null && !UpgradeUtility.getUpgradeContext().onlyFromVersion(fromVersion)) {
            shouldExecute = false;
            return;
        }

        // A non-numeric value throws NumberFormatException while loading; 0, the default, disables
        // session swapping.
        useTempSessionAtNodeCount = Integer.parseInt(sourceElem.getAttributeValue("use-temp-session-at-node-count", "0"));

        description =sourceElem.getChildText("description");

        // Only the exact lowercase string "true" enables multithreading.
        multithread = sourceElem.getAttributeValue("multithread", "").equals("true");

        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if (selectors.isEmpty()) {
            throw new UpgradeFailedException("NodeSetStep requires at least one selector.  Perhaps you wish to use the ExecuteOnceStep.");
        }

        // description and select are excluded so only the remaining children are parsed as tasks.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[]{"description", "select"});

        if (tasks.isEmpty()) {
            throw new UpgradeFailedException("NodeSetStep requires at least one task.");
        }
    }

    /**
     * Executes the step.
     * @throws com.callazo.green.core.upgrade.UpgradeFailedException if the upgrade fails.
     */
    public void execute()
    {
        if (!shouldExecute) return;

        if (description != null) {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);
        }

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), CoreDataSession.OPEN_WRITABLE);

            // The node set is selected once up front in the first session; later sessions are only
            // used to work on nodes from it.
            List nodeSet = selectors.selectNodes(session.getRoot());
            Iterator nodeIter = nodeSet.iterator();
            while (nodeIter.hasNext()) {
                CoreNode node = (CoreNode) nodeIter.next();

                // swap in a fresh session once the node cache grows past the configured limit
                if (useTempSessionAtNodeCount > 0 && session.countNodesInCache() > useTempSessionAtNodeCount) {
                    // Pending changes are committed before the close so they are not lost with the
                    // old session.
                    if (session.hasModifiedNode()) {
                        session.commit();
                    }
                    session.close();
                    // The new session is opened from the old one after it is closed; the cache
                    // count check then starts again from the new session.
                    session = CoreDataSession.open(session);
                }

                // The node from the selection may belong to an earlier session, so it is mapped
                // into the current one before tasks run.
                node = session.getCorrespondingCoreNode(node);
                tasks.execute(node, multithread);
                UpgradeUtility.checkForCancelled();
            }
            // With multithread, tasks may still be running; the wait must finish before the final
            // commit so their changes are included.
            UpgradeUtility.getUpgradeContext().executorWait();

            if (session.hasModifiedNode()) {
                session.commit();
            }
        }
        catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }

    }
}
