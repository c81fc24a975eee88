/*
 * Upgrade task that rebuilds the control program of each non-phantom equipment definition with
 * instances, reporting a message and progress as it goes. Before rebuilding, it temporarily
 * remounts the /defs/cbs root from an upgrade mount file and marks each pending download task as
 * failed. After the loop it deletes those download tasks and remounts cbs from the path in its
 * MOUNT attribute. Definitions are handled in reference-name order, and a failed rebuild is logged
 * to the session and skipped so the remaining definitions still run.
 */
package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Rebuild the control program of each equipment definition that has instances.
 * There are no SAX attributes required for this task.
 */
public class RebuildEquipments implements UpgradeTask
{
    /**
     * Rebuild equipment for each equipment definition with instances
     *
     * @param ctx upgrade context
     * @param locationNode node to use when processing location
     * @param attrs specific SAX attributes for this task.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        final UpgradeProgressReporter reporter = ctx.getReporter();

        reporter.reportMessage("Rebuilding control programs: ");

        // The cbs node is looked up in the root session, not in the location node's session.
        final CoreNode cbsNode = CoreDataSession.getRootSession().getExpectedNode("/defs/cbs");
        ((RootNode)cbsNode).temporarilyReMount("upgrade/sr6_mounts/cbs.xml");

        fixUpDownloadList(locationNode.getSession());
        // get all the equipment definitions
        final List eqDefs = locationNode.getChildren();


        //Sort the nodes by reference name
        Collections.sort(eqDefs, new Comparator()
        {
            public int compare(final Object o1, final Object o2)
            {
                final String ref1 = ((CoreNode) o1).getReferenceName();
                final String ref2 = ((CoreNode) o2).getReferenceName();
                // String.compareTo gives a case-sensitive order, so a name such as "B" sorts
                // before "a".
                return ref1.compareTo(ref2);
            }

        });

        for (int i = 0; i < eqDefs.size(); i++)
        {
            if (ctx.upgradeCancelRequested())
                return;

            // Progress is reported once per definition, including phantom definitions and
            // definitions with no instances.
            ctx.getReporter().reportProgress();

            final CoreEquipmentNode anEqDef = (CoreEquipmentNode) eqDefs.get(i);
            if (!anEqDef.isPhantom())
            {
                final List eqInstances = CoreEquipmentNode.getEquipmentInstances(anEqDef);
                if (eqInstances.size() > 0)
                {
                    final int instCount = eqInstances.size();
                    // For example, a count of 1 gives "1 instance" and a count of 3 gives "3
                    // instances".
                    String instCountStr = instCount + (instCount > 1 ? " instances" : " instance");

                    reporter.reportMessage("    rebuilding control program: " + anEqDef.getReferenceName() +
                            " (" + instCountStr + ")");

                    try
                    {
                        final CoreEquipmentNode anInstance = (CoreEquipmentNode) eqInstances.get(0);
                        // Only the first instance's rebuildDefinition is called, once per
                        // definition, however many instances exist.
                        anInstance.rebuildDefinition(6);
                    }
                    catch (Exception e)
                    {
                        // Any exception, including runtime exceptions, is caught here, so one
                        // failing definition does not stop the loop.
                        final String msg = "Error upgrading control program: " + e;
                        if (trace.general)
                            trace.error(msg, e);
                        ctx.getSession().logError(ErrorNumber.UNKNOWN, msg);
                    }
                }
            }
        }
        clearDownloadList(locationNode.getSession());

        ((RootNode)cbsNode).temporarilyReMount(cbsNode.getAttribute(CoreNode.MOUNT));
    }

    /*
     * Marks every pending download task as failed, since tasks
     * cannot be marked for download during upgrade.
     */
    private static void fixUpDownloadList(CoreDataSession session)
    {
        final CoreNode tasksBase = DownloadServiceUtility.getTasksBase(session);
        final List tasks = tasksBase.getChildren();
        for (Iterator it = tasks.iterator(); it.hasNext();)
        {
            CoreNode task = (CoreNode) it.next();

            // NB: Downloading is *NOT* allowed during upgrade.
            try
            {
                task.setAttribute(CoreNode.TEXT, "Failed by Upgrade - Cannot have tasks marked for download during upgrade");
            }
            catch (CJDataValueException e)
            {
                if (trace.general)
                    trace.error("Ignoring CJDataValueException: ", e);
            }
            // The task is marked for failure even when setting its text was rejected above.
            DownloadServiceUtility.markForFailure(task);
        }
    }

    private static void clearDownloadList(CoreDataSession session)
    {
        final CoreNode tasksBase = DownloadServiceUtility.getTasksBase(session);
        final List tasks = tasksBase.getChildren();
        for (Iterator it = tasks.iterator(); it.hasNext();)
        {
            CoreNode task = (CoreNode) it.next();
            // Every task under the tasks base is deleted once rebuilding ends, including those
            // marked failed before the loop.
            DownloadServiceUtility.deleteNode(task);
        }
    }

    private static final CJTrace trace = new CJTrace(RebuildEquipments.class);

}
