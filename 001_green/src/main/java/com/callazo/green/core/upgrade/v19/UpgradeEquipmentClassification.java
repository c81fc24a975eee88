/*
 * Calls EquipmentDefinitionBuilder.ensureClassification on each direct child of the location node
 * whose node type is 200.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.List;

import org.xml.sax.Attributes;

/**
 *  Ensures that each GCP child of the location node has an equipment classification.
 */
public class UpgradeEquipmentClassification implements UpgradeTask {


    public void doWork(final UpgradeContext ctx, final CoreNode locationNode, final Attributes attrs) {
        ctx.getReporter().reportMessage("Upgrading equipment classifications...");
        // Only direct children are checked; nodes of type 200 deeper in the tree are not visited.
        final List<CoreNode> gcps = locationNode.getChildrenByType((short) 200);
        for (CoreNode gcpNode : gcps) {
            EquipmentDefinitionBuilder.ensureClassification(gcpNode);
        }
    }


}
