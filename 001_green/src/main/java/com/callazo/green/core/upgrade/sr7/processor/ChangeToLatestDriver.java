/*
 * Moves a driver node onto its hardware device's latest driver definition. The node must be in
 * category 1048832 and have a CoreHWDevice parent. That parent supplies the latest definition
 * name, which is compared against the node's current DEFINITION reference. When no latest driver
 * is known, the device's name and path are reported in red and the node is left unchanged, instead
 * of failing the upgrade.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

public class ChangeToLatestDriver implements Processor {
    public void execute(CoreNode node) {
        // Any other node means the upgrade task was wired to the wrong nodes, so this fails at
        // once instead of letting the parent and node casts below fail.
        if ( !node.isInCategory(1048832) )
            throw new UpgradeFailedException("ChangeToLatestDriver - unexpected node " + node +
                    ".  Upgrade task has programing error.");

        CoreHWDevice hwdevice = (CoreHWDevice) node.getParent();
        String newDriver = hwdevice.getLatestDriverDefinition();

        // If latest driver was not found, log an error, do not upgrade device definition.
        if ( newDriver == null ) {
            String locationLabel = hwdevice.getDisplayName() + " (" + hwdevice.getFullPath() + ")";
            String message = "Failed to upgrade device to latest driver";
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(locationLabel + " : " + message, Color.red);
        } else {
            try {
                CoreEquipmentNode drvNode = (CoreEquipmentNode) node;
                String currDef = drvNode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();

                // An equal definition skips changeDefinition, so a driver that is already current
                // is not touched.
                if ( !currDef.equals(newDriver) ) {
                    drvNode.changeDefinition(newDriver, null, true);
                }
            } catch (CJException e) {
                throw new UpgradeFailedException("Error updating driver for " + hwdevice +
                        ".  Reason: " + e.getMessage(), e);
            }
        }
    }
}
