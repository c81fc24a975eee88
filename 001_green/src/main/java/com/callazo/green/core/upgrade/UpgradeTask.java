package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.Attributes;

/**
 * Base interface for all classes implementing an upgrade task.
 *
 */
public interface UpgradeTask
{
    /**
     * Implement this method to perform the actual upgrade task on the node.
     * @param upgradeCtx The upgrade context for access to reporter and settings.
     * @param node The node associated with the XML file line where the upgrade task was included.
     * @param paramSet Holding place for attributes that might be useful.
     */
    void doWork(UpgradeContext upgradeCtx, CoreNode node, Attributes paramSet);
}
