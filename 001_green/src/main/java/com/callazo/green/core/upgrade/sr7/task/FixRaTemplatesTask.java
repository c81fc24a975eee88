/*
 * Converts a node's old reporting-action associations into notification entries. isMatch accepts
 * every node, and execute acts only on nodes that have a "~ra_associations" child. Each
 * association names a reporting action template and an event category. For each one,
 * copyReportingAction clones the matching template from "#notificationclones" into the node's
 * event notifications, setRAParameters fills its parameters from the old template, and
 * limitToCategory restricts it to the event category. The association parent is then deleted.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

public class FixRaTemplatesTask implements Task {
    private static final CJTrace trace = new CJTrace(FixRaTemplatesTask.class);

    private static final String RA_ASSOCIATIONS = "~ra_associations";

    public boolean isMatch(final CoreNode node) {
        return true;
    }

    public void execute(final CoreNode node) {
        if (node.hasChild(RA_ASSOCIATIONS)) {
            CoreNode raAssocsParent = node.getExpectedChild(RA_ASSOCIATIONS);
            List raAssocs = raAssocsParent.getChildren();
            Iterator it = raAssocs.iterator();
            while (it.hasNext()) {
                CoreNode raAssociation = (CoreNode) it.next();
                if (trace.general)
                    trace.info("Upgrading " + raAssociation);

                // Both child values are reference names: one for an event category, or "#any", and
                // one for a template under "#ratemplates".
                String evCatRefName = raAssociation.getExpectedChild("eventcategory").getValueString();
                String raRefName = raAssociation.getExpectedChild("reportingaction").getValueString();
                copyReportingAction(node, raRefName, evCatRefName);
            }

            try {
                // A failed delete is only traced and does not abort the upgrade, so the old
                // associations can remain next to the new notifications.
                raAssocsParent.delete();
            }
            catch (CoreDatabaseException e) {
                if (trace.general)
                    trace.error("Exception on delete", e);
            }
        }
    }

    /**
     * Any association whose template cannot be found under "#ratemplates" is dropped without
     * creating a notification.
     */
    private void copyReportingAction(CoreNode dest, String raRefName, String evCatRefName) {
        CoreNode repActionSrc = null;
        try {
            repActionSrc = dest.getSession().getExpectedNode("#ratemplates").getChild(raRefName);
        }
        catch (CoreNotFoundException e) {
            return; //the Reporting Action does not exist, throw it away
        }

        CoreNode notif = EventConfigManager.getOrCreateEventNotifications(dest);
        String defPath = repActionSrc.getAttribute(CoreNode.DEFINITION);
        int index = defPath.lastIndexOf('/');
        // The clone type is the last path segment of the template's definition. For example,
        // "/defs/x/EMailRA" gives "EMailRA", which then selects "#notificationclones/EMailRA".
        String raType = defPath.substring(index + 1);
        CoreNode notifcationCloneSrc = dest.getSession().getExpectedNode("#notificationclones/" + raType);
        // makeUniqueRefName keeps the new notification from colliding with an existing child of
        // the notifications node that has the same base name.
        String newRefName = notif.makeUniqueRefName(notifcationCloneSrc.getReferenceName());
        CoreNode repActionTarget = CoreNodeUtility.cloneCoreNode(notifcationCloneSrc, notif, newRefName);
        setRAParameters(repActionTarget, repActionSrc);
        limitToCategory(repActionTarget, evCatRefName);
    }

    /**
     * Clears the cloned parameters and then copies in the old template's children. For EMailRA and
     * AlphaPagerRA types, compared without regard to case, the "mimeattachment" parameter is kept
     * and set to true instead of being deleted. A database error during the clear is logged as a
     * fault and aborts the upgrade.
     */
    private void setRAParameters(CoreNode repActionTarget, CoreNode repActionSrc) {
        String raType = repActionTarget.getAttribute(CoreNode.KEY);
        boolean isEmail = raType.equalsIgnoreCase("EMailRA") ||
                raType.equalsIgnoreCase("AlphaPagerRA");

        CoreNode parameters = repActionTarget.getExpectedChild("parameters");
        List paramtersChildren = parameters.getChildren();
        Iterator it = paramtersChildren.iterator();
        while (it.hasNext()) {
            try {
                CoreNode targetChild = (CoreNode) it.next();
                if (isEmail && targetChild.getReferenceName().equalsIgnoreCase("mimeattachment"))
                    targetChild.setBooleanAttribute(CoreNode.VALUE, true);
                else {
                    targetChild.delete();
                }
            } catch (CoreDatabaseException e) {
                String msg = "Error when upgrading reporting action: " + repActionSrc + ": ";
                CJProduct.logFault(msg, e);
                throw new UpgradeFailedException(msg + e.getMessage());
            }
        }
        // The copied list is the template node's own children, cloned as new children of the
        // parameters node.
        CoreNodeUtility.cloneListAsChildren(parameters, repActionSrc.getChildren());
    }

    private void limitToCategory(CoreNode repActionTarget, String evCatRefName) {
        // For "#any", compared without regard to case, the notification keeps no category limit. A
        // category that cannot be found is skipped without raising an error.
        if (!evCatRefName.equalsIgnoreCase("#any")) {
            CoreNode evCatNode = null;
            try {
                evCatNode = repActionTarget.getSession().getExpectedNode("#eventcategories").getChild(evCatRefName);
            }
            catch (CoreNotFoundException e) {
            }

            if (evCatNode != null) {
                // The limit is turned on, and then a copy of the standard type entry is added
                // under the limit-to-types list and pointed at the event category node.
                repActionTarget.getExpectedChild(RefName.USE_LIMIT_TO_TYPES).setBooleanAttribute(CoreNode.VALUE, true);
                CoreNode limitToTypes = repActionTarget.getExpectedChild(RefName.LIMIT_TO_TYPES);
                CoreNode typeClone = repActionTarget.getSession().getExpectedNode("/defs/core/limit_criteria/limit_to_types/type");
                CoreNode typeRef = CoreNodeUtility.cloneCoreNode(typeClone, limitToTypes);
                typeRef.setCoreNodeAttribute(CoreNode.TARGET, evCatNode);
            }
        }
    }
}
