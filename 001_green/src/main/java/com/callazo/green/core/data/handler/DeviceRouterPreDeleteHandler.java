/*
 * Before a router or BBMD-capable device node is deleted, detaches it from its site's group cache
 * and turns off its BBMD role. preDelete is reached through HandlerManager under the key "router",
 * the value GROUP_CACHE_PRE_DELETE_KEY holds. Both steps share one try block, so a
 * CoreNotFoundException while locating the site or its nodes skips the BBMD step as well. Errors
 * are traced, and BBMD failures are also logged to the node's session; none are rethrown to the
 * caller.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.BBMDSetupException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

public class DeviceRouterPreDeleteHandler implements PreDeleteHandler
{
    private static final CJTrace trace = new CJTrace(DeviceRouterPreDeleteHandler.class);

    /**
     * Must stay equal to the key HandlerManager maps to this class, because that key is the name
     * this handler is found by.
     */
    public static final String GROUP_CACHE_PRE_DELETE_KEY = "router";

    public void preDelete(String handlerKey, CoreNode node, String arg)
    {
        // 233 is the router node type
        if (node.getNodeType() == 233
                || ((CoreHWDevice)node).isCapableOfBBMD() )
        {
            try
            {
                CoreSiteNode site = (CoreSiteNode) (node.findMySite());
                CoreNode assoc = site.getGroupCacheAssocNode();

                // Identity comparison: the association is cleared only when this very node object
                // is the site's selected group cache device.
                if (site.getGroupCacheNode() == node)
                {
                    // clear out the group cache association
                    assoc.setValueString(null);
                    site.updateGroupCacheSelection();
                }

                if (node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER))
                {
                    // AUTO_IP_CONFIG is cleared together with BBMD_ROUTER, so both are already off
                    // when updateBBMDStatus is called for the node.
                    node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
                    node.setBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false);
                    BBMDSetup.updateBBMDStatus(node);   // reconfigure directly since we just cleared the bbmd field
                }
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general) trace.error("Failed to clear group cache: ", e);
            }
            catch (BBMDSetupException e)
            {
                String msg = "Could not update BBMD status. ";
                if (trace.general) trace.error(msg, e);
                node.getSession().logError(ErrorNumber.DEVICE_OPERATION_FAILED, msg + e);
            }
        }
        else
        {
            if (trace.general)
                trace.error("Expected node type is BHWRD and got type " + node.getNodeType());
        }

    }

}
