/*
 * Resets the version value under legacy_fb/parameters/head/ver to 0 when it is 256 or more and
 * leaves smaller values as they are.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixLegacyParStamp implements Processor
{

    public void execute(final CoreNode node)
    {
        try {
            CoreNode versionNode = node.evalToNode("legacy_fb/parameters/head/ver");
            int ver = versionNode.getIntAttribute(com.callazo.green.core.data.CoreNode.VALUE);
            // For example, 255 stays 255, while 256 or 300 becomes 0.
            if (ver >= 256){
                versionNode.setIntAttribute(com.callazo.green.core.data.CoreNode.VALUE, 0);
            }

        } catch (CJException e) {
            // A failed path lookup or attribute read aborts the upgrade with the same message.
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }
}
