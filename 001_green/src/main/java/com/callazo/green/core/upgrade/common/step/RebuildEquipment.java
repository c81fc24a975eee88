/*
 * Rebuilds control programs during an upgrade. execute first marks every pending download task as
 * failed and commits that change. It then sorts all equipment and device definitions by reference
 * name and rebuilds each non-phantom one through doRebuild. The rebuilds run either inline, with
 * periodic commits, or as RebuildEq runnables submitted to the upgrade executor. After waiting for
 * the executor, it deletes the download tasks and commits. With a remount location, /defs/cbs is
 * mounted from there for the duration and then restored from its own MOUNT attribute.
 */
package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * RebuildEquipment rebuilds every non-phantom device/equipment definition that has
 * at least one instance. Pending download tasks are failed before the rebuild and
 * deleted afterwards.
 * </p>
 * <p><code>RebuildEquipment</code> accepts an optional <code>remount</code> sub element naming
 * a location to temporarily mount /defs/cbs from, and an optional <code>multithread</code>
 * attribute. Without <code>remount</code>, the rebuild is performed only once per upgrade.</p>
 *
 * <p>An example is as follows:</p>
 *
 * <code><pre>
 * &lt;deftype root="defs"&gt;
 *     &lt;step-set root="defs"&gt;
 *         &lt;step name="RebuildEquipment"/&gt;
 *     &lt;/step-set&gt;
 * &lt;/deftype&gt;
 * </pre></code>
 */

public class RebuildEquipment implements Step {
    /**
     * Trimmed text of the optional remount child. It is null when the child is absent, which turns
     * on the once-per-upgrade guard and skips remounting.
     */
    private String remountLocation;
    private boolean multithread;

    public RebuildEquipment(Element sourceElem) {
       remountLocation = sourceElem.getChildTextTrim("remount");
       // Only the exact value "true" enables the executor path; a missing attribute or any other
       // value rebuilds inline.
       multithread = sourceElem.getAttributeValue("multithread", "").equals("true");
    }
    
    public void execute() {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        // The first run stores a marker under this class key. A later run without remount returns
        // here when putUserData hands back a non-null value.
        if (remountLocation == null && uCtx.putUserData(RebuildEquipment.class, "Generic Rebuild Already Done") != null) return;

        uCtx.getReporter().reportMessage("Rebuilding control programs: ");

        // Temporarily re-mount the cbs if desired
        CoreNode cbsNode = null;
        if (remountLocation != null) {
            // The cast to RootNode is needed for temporarilyReMount. Restoring later passes this
            // node's own MOUNT attribute back to the same call.
            cbsNode = CoreDataSession.getRootSession().getExpectedNode("/defs/cbs");
            ((RootNode)cbsNode).temporarilyReMount(remountLocation);
        }

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(uCtx.getUserSession(), CoreDataSession.OPEN_WRITABLE);
            fixUpDownloadList(session);
            // The failed download tasks are committed on their own, before any rebuild work
            // begins.
            session.commit();

            List<CoreEquipmentNode> eqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            //  Process them in reference name order so progress messages appear alphabetically.
            Collections.sort(eqDefs, new Comparator<CoreNode>() {
                public int compare(CoreNode cn1, CoreNode cn2)
                {
                    // The comparison is case-sensitive String.compareTo, so uppercase names sort
                    // before lowercase ones.
                    return cn1.getReferenceName().compareTo(cn2.getReferenceName());
                }
            });
            int count = 0;
            for (CoreEquipmentNode eqDef : eqDefs) {
                // Cancelling returns from inside the try, so the finally block still closes the
                // session.
                if (uCtx.upgradeCancelRequested()) return;
                // Progress is reported once per definition, including phantom definitions that are
                // then skipped.
                uCtx.getReporter().reportProgress();
                if (eqDef.isPhantom()) continue; // skip phantom definitions

                if (multithread) {
                    uCtx.executorSubmit(new RebuildEq(eqDef));
                }
                else {
                    doRebuild(eqDef);
                    // The post-increment compares the old value, so a commit happens on the 101st
                    // inline rebuild. With count at 100, the test matches, count is reset to 0,
                    // and the next commit comes after another 101 rebuilds.
                    if (count++ == 100) {
                        count = 0;
                        session.commit();
                    }
                }
            }
            // Called on both paths. Download tasks are cleared only after all submitted RebuildEq
            // runnables have finished.
            uCtx.executorWait();

            clearDownloadList(session);
            session.commit();
        }
        catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception: "+e.getMessage(), e);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }

        // Re-mount the cbs if necessary
        if (cbsNode != null) {
            ((RootNode)cbsNode).temporarilyReMount(cbsNode.getAttribute(CoreNode.MOUNT));
        }
    }

    private static void doRebuild(CoreEquipmentNode eqDef) {
        // Only the first instance's rebuildDefinition is called; the instance count is used just
        // for the message. For example, 3 instances report "    name (3 instances)" and 1 reports
        // "(1 instance)". Definitions with no instances are skipped silently.
        List<CoreEquipmentNode> eqInstances = CoreEquipmentNode.getEquipmentInstances(eqDef);
        int instCount = eqInstances.size();
        if (instCount > 0) {
            String instCountStr = instCount + (instCount > 1 ? " instances" : " instance");
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    " + eqDef.getReferenceName() + " (" + instCountStr + ")");
            try {
                eqInstances.get(0).rebuildDefinition();
            }
            catch (Exception e) {
                // Any exception from the rebuild, checked or unchecked, becomes an
                // UpgradeFailedException.
                throw new UpgradeFailedException("Error rebuilding control program: " + e.getMessage(), e);
            }
        }
    }

    private static void fixUpDownloadList(CoreDataSession session) {
        // Any pending download tasks are marked as failed, since tasks
        // may not be pending for download during an upgrade.
        CoreNode tasksBase = DownloadServiceUtility.getTasksBase(session);
        List<CoreNode> tasks = tasksBase.getChildren();
        for (CoreNode task : tasks) {
            try {
                // The text is set before markForFailure, so each failed task carries the upgrade
                // as its reason.
                task.setAttribute(CoreNode.TEXT, "Failed by Upgrade - Cannot have tasks marked for download during upgrade");
            }
            catch (CJDataValueException e) {
                throw new UpgradeFailedException("Unexpected Exception: "+e.getMessage(), e);
            }
            DownloadServiceUtility.markForFailure(task);
        }
    }

    private static void clearDownloadList(CoreDataSession session) {
        // Delete the remaining download tasks
        CoreNode tasksBase = DownloadServiceUtility.getTasksBase(session);
        List<CoreNode> tasks = tasksBase.getChildren();
        for (CoreNode task : tasks) {
            DownloadServiceUtility.deleteNode(task);
        }
    }

    /**
     * Each runnable opens its own session derived from the definition's session. It maps the
     * definition into that session, rebuilds, and commits independently of the caller's session.
     */
    private static class RebuildEq implements Runnable {
        CoreEquipmentNode eqDef;
        RebuildEq(CoreEquipmentNode eqDef) {this.eqDef = eqDef;}
        public void run() {

            // Checked before opening a session, so tasks that are still queued do no work once
            // cancellation is requested.
            if (UpgradeUtility.getUpgradeContext().upgradeCancelRequested()) return;
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open(eqDef.getSession());
                CoreEquipmentNode workingEqDef = (CoreEquipmentNode)session.getCorrespondingCoreNode(eqDef);
                doRebuild(workingEqDef);
                session.commit();
                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
            }
            catch (CoreDatabaseException e) {
                throw new UpgradeFailedException("Unexpected Exception: "+e.getMessage(), e);
            }
            finally {
                if (session != null) {
                    session.close();
                }
            }
        }
    }
}
