/*
 * Upgrade processor that passes an equipment node to CMnetPointNames to repair its CMnet point
 * display names, logging the node path when general tracing is on.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.CMnetPointNames;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixCmnetPointNames implements Processor
{
    private static final CJTrace trace = new CJTrace(FixCmnetPointNames.class);

    public void execute(CoreNode node)
    {
        try
        {
            if (trace.general) trace.info("Fixing up equipment " + node.getFullPath());
            // The node must be a CoreEquipmentNode, and any CJException from the fix-up is
            // rethrown as UpgradeFailedException with the original message and cause.
            CMnetPointNames.fixUpCMnetPointNames((CoreEquipmentNode) node);
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot upgrade CMnet point display names: " + e.getMessage(), e);
        }

    }
}
