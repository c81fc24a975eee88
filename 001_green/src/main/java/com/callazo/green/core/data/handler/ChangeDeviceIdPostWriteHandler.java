/*
 * Keeps a device's INSTANCE_NUMBER attribute and its driver/device/object_identifier value
 * consistent with the sysp dnum and inst settings, in both directions. Writing dnum or inst
 * rebuilds the object identifier as the device type, a colon and the instance. Writing
 * object_identifier parses out the instance and writes it back into dnum and inst. The branch is
 * chosen by the written node's reference name, not by the handler key.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.Core;

public class ChangeDeviceIdPostWriteHandler implements PostWriteHandler {

    private static final CJTrace trace = new CJTrace(ChangeDeviceIdPostWriteHandler.class);

    public static final String CHANGE_DEVICE_ID_POST_WRITE_KEY = "exec6_objid";

    @Override
    public void postWrite(String handlerKey, final CoreNode node, NodeAttribute na, String oldValue, String arg) {
        String refName = node.getReferenceName();
        try {
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            if (refName.equals("dnum"))  {
                String instance;
                // When dnum is true, the instance is derived from the address. For gateway 3 and
                // module 7, 240000 + 300 + 7 gives 240307.
                if(((CoreBooleanNode)node).getValue()) {  // Compute a Device Instance based on its address
                    CmnetAddressInfo info = new CmnetAddressInfo();
                    node.getSGMP(info);
                    int instNumber = 240000 + (info.gateway * 100) + info.module;
                    instance = CJIO.numToString(instNumber);
                }
                else {  // Grab the Device Instance specified by the Inst
                    CoreNode instNode = node.getParent().getChild("inst");
                    instance = instNode.getValueString();
                }
                String objectId = device.getDeviceType(false) + ":" + instance;

                device.setAttribute(CoreNode.INSTANCE_NUMBER, instance);
                device.evalToNode("driver/device/object_identifier").setValueString(objectId);
            } else if (refName.equals("inst"))  {
               CoreBooleanNode dnumNode = (CoreBooleanNode)node.getParent().getChild("dnum");
                // While dnum is true the address-derived instance stands, so a changed inst is
                // ignored.
                if(!dnumNode.getValue()) {  // Grab the Device Instance specified by the Inst
                    device.setAttribute(CoreNode.INSTANCE_NUMBER, node.getValueString());
                    String objectId = device.getDeviceType(false) + ":" + node.getValueString();
                    device.evalToNode("driver/device/object_identifier").setValueString(objectId);
                }
            }else if (refName.equals("object_identifier"))  {
                String instance = CommUtility.getObjectIdInstanceToString(node.getValueString());
                device.setAttribute(CoreNode.INSTANCE_NUMBER, instance);
                // sysp is reached through the object_identifier node's grandparent. dnum is forced
                // false so that the explicit inst value governs.
                CoreNode sysp = node.getParent().getParent().evalToNode("legacy_fb/parameters/sysp");
                sysp.getChild("dnum").setValueString("false");
                sysp.getChild("inst").setValueString(instance);
            }
            // Runs after every branch, including an unmatched reference name, but is skipped when
            // a CJException aborts earlier.
            Core.ensureResetCacheOnCommitHandler(node.getSession());   // Reset the cache when the session commits
        } catch(CJException e) {
            if(trace.general)
                trace.error("Couldn't change Object Id for device: " + e);
        }
    }
}
