/*
 * Moves device definition paths off the "cjc" vendor prefix onto the running product's vendor key,
 * for nodes in category 4096. Only bacnet and cmnet definitions are rewritten; any other
 * definition is left as it is.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixDeviceDefinition implements Task
{
    public boolean isMatch(final CoreNode node)
    {
        return node.isInCategory(4096);
    }

    public void execute(final CoreNode node)
    {
        String oldDef = node.getAttribute(CoreNode.DEFINITION);
        String newDef = null;
        // The substring offsets equal the prefix lengths: "/defs/bacnet/cjc" is 16 characters and
        // "/defs/cmnet/cjc" is 15. For example, "/defs/bacnet/cjcfoo" with vendor key "xyz"
        // becomes "/defs/bacnet/xyzfoo".
        if (oldDef.startsWith("/defs/bacnet/cjc"))
            newDef = "/defs/bacnet/"+CoreProduct.getVendorKey()+oldDef.substring(16);
        else if (oldDef.startsWith("/defs/cmnet/cjc"))
            newDef = "/defs/cmnet/"+CoreProduct.getVendorKey()+oldDef.substring(15);

        if (newDef != null)
        {
            try
            {
                node.setAttribute(CoreNode.DEFINITION, newDef);
            }
            catch (CJDataValueException e)
            {
                throw new UpgradeFailedException("Error setting new definition on device.  Reason: "+e.getMessage(), e);
            }
        }
    }
}
