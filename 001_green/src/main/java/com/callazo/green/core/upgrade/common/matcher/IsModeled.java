/*
 * Reports whether equipment or hardware device nodes are modeled, choosing the check by category.
 * Each cast is guarded by its category test, and nodes in none of these categories never match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;

public class IsModeled implements Matcher
{
    public boolean isMatch(CoreNode node)
    {
        // Equipment category masks first, then the hardware device category mask
        if (node.isInCategory(3145984) || node.isInCategory(8448))
        {
            return ((CoreEquipmentNode) node).isModeled();
        }
        else if (node.isInCategory(4352))
        {
            return ((CoreHWDevice) node).isModeledDevice();
        }

        return false;
    }
}
