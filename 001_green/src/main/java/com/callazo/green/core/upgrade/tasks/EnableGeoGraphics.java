package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import org.xml.sax.Attributes;

/**
 * Enables geo-coded graphics.
 */
public class EnableGeoGraphics implements UpgradeTask
{
    /**
     * Define / override task attributes
     * @param ctx upgrade context
     * @param locationNode node to use when processing location
     * @param attrs specific SAX attributes for this task.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        //only override if a graphics reference exists
        if (locationNode.hasAttribute(CoreNode.GRAPHICS))
            locationNode.clearAttribute(CoreNode.ACTIONS_DISABLED);
    }
}
