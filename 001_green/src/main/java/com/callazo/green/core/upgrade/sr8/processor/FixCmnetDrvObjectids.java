/*
 * Upgrade processor run on a CMnet driver node: it finds the hardware device that owns the driver
 * and has that device assign unique object ids for the driver's equipment. A failed device lookup
 * is rethrown as UpgradeFailedException, which keeps the lookup error as its cause.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixCmnetDrvObjectids implements Processor
{
    private static final CJTrace trace = new CJTrace(FixCmnetDrvObjectids.class);

    public void execute(CoreNode cmnetDrvInstance)
    {
        CoreHWDevice device = null;
        try
        {
            if (trace.general) trace.info("Fixing up driver " + cmnetDrvInstance.getFullPath());
            // The casts here and on the next line assume the device is a CoreHWDevice and the node
            // a CoreEquipmentNode; only CoreNotFoundException is caught, so a ClassCastException
            // passes straight out.
            device = (CoreHWDevice) cmnetDrvInstance.findMyDevice();
            device.makeUniqueObjectIds((CoreEquipmentNode) cmnetDrvInstance);
        }
        catch (CoreNotFoundException e)
        {
            // a CMnet driver is expected to have a device
            throw new UpgradeFailedException("Cannot set object ids for alert mbs in CMnet devices: " + e.getMessage(), e);
        }
    }
}
