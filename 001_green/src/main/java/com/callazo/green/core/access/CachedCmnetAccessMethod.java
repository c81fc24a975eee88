/*
 * Resolves the CMnet device that caches values for the owning node. It reads the site and gateway
 * of the node's own device and looks up the device at that address. The answer is memoized, and
 * this method always reports itself as cached.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class CachedCmnetAccessMethod extends CMnetFileAccessMethod
{
    private static final CJTrace trace = new CJTrace(CachedCmnetAccessMethod.class);

    private CoreHWDevice cacheDeviceNode = null;
    private boolean knowsCacheDeviceNode = false;
    private boolean IamColor;

    public CachedCmnetAccessMethod(CoreNode node, String type)
    {
        super(node);
        // Only a case-insensitive match of the whole word "color" sets the flag; anything else
        // leaves it false.
        if (type.equalsIgnoreCase("color"))
            IamColor = true;
    }

    public boolean isCached()
    {
        return true;
    }

    public boolean isColor()
    {
        return IamColor;
    }

    public CoreHWDevice getMyCacheDevice()
    {
        if (knowsCacheDeviceNode)
        {
            return cacheDeviceNode;
        }

        // Set first, so a failed lookup is not retried. Exceptions other than the two caught here
        // still propagate, and later calls then return null.
        knowsCacheDeviceNode = true;
        try
        {
            CoreHWDevice device = (CoreHWDevice) owner.findMyDevice();
            CmnetAddressInfo info = new CmnetAddressInfo();
            // Fills info with the device's site and gateway, which select the cache device on the
            // next line.
            device.getSGMP (info);
            cacheDeviceNode = (CoreHWDevice) CMnetBindingUtility.getDevice(device.getSession() , info.site , info.gateway , 1);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), e);
        }
        catch (CoreExpressionException e)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), e);
        }
        return cacheDeviceNode;
    }
}
