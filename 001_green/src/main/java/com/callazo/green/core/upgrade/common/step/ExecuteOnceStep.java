package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import org.jdom.Element;

/**
 * <p>ExecuteOnceStep defines a step whose tasks are executed
 * once at the root node.
 * </p>
 *
 * <p>ExecuteOnceStep uses the following XML elements:</p>
 * <ul>
 *     <li><code>description</code> - a single string describing this step. This description
 *     is used to emit a message to the upgrade screen to let the user know what
 *     is being done.  If absent, no message is emitted.</li>
 *     <li><code>task</code> - a {@link com.callazo.green.core.upgrade.TaskList} with
 *     at least one task.</li>
 * </ul>
 *
 * <p>An example XML representation is as follows:</p>
 *
 * <code><pre>
 * &lt;step name="ExecuteOnceStep"&gt;
 *     &lt;description&gt;Update graphic mode for CX imports&lt;/description&gt;
 *     &lt;task name="PhpScript"&gt;
 *         &lt;sql onError="warn" getNodes="before"&gt;
 *         &lt;![CDATA[
 *                 UPDATE cosmos.dbo.PxEvt31 SET GraphicMode = 2 WHERE PxReference LIKE '%/new/%';
 *             ]]&gt;
 *         &lt;/sql&gt;
 *     &lt;/task&gt;
 * &lt;/step&gt;
 * </pre></code>
 *
 */

public class ExecuteOnceStep implements Step {
    private String description;
    private TaskList tasks;

    /**
     * Creates a new step from its XML element.
     * @param sourceElem the JDOM element that defines this step in an upgrade definition.
     */
    public ExecuteOnceStep(Element sourceElem) {

        description =sourceElem.getChildText("description");

        // The description child is excluded so only the remaining children are parsed as tasks.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[]{"description"});

        if (tasks.isEmpty()) {
            throw new UpgradeFailedException("ExecuteOnceStep requires at least one task.");
        }
    }

    /**
     * Executes the step.
     * @throws com.callazo.green.core.upgrade.UpgradeFailedException if the upgrade fails.
     */
    public void execute()
    {
        if (description != null) {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);
        }

        CoreDataSession session = null;
        try {
            // All tasks share this one session and run against its root node, single-threaded.
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), CoreDataSession.OPEN_WRITABLE);

            tasks.execute(session.getRoot(), false);

            // Commit happens only when something changed; an exception from the tasks skips it,
            // and the finally block closes the session without committing.
            if (session.hasModifiedNode()) {
                session.commit();
            }
        }
        catch (CoreDatabaseException e) {
            // Database errors are wrapped so the upgrade framework sees a single failure type.
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }

    }
}
