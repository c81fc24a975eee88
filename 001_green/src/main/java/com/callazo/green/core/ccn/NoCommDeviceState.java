/*
 * Handles devices in NO_COMM state: processDeviceState only reports the device's current equipment
 * to the observer as NO_COMM, while applyUserChanges first acts on the chosen usage and then
 * reports the same way with the last flag set to true.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

/**
 * Represents the actions to take when a device is marked as NO_COMM.
 */
public class NoCommDeviceState extends DeviceState
{
    public NoCommDeviceState(){
        super("NO_COMM");
    }

    @Override
    void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate)throws CJException
    {

        context.beginTimestamp("processNoComm"," to process NO_COMM state");

        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        updateObserver(eqs, device, (short)DiscoveredDevice.NO_COMM, context,false);

        context.endTimestamp("processNoComm");
    }


    @Override
    void applyUserChanges(CcnDevice device, DiscoveredDevice bean,CvuDiscoveryContext context) throws CJException
    {
        // Integrator usage applies the bean's changes, tables usage deletes equipment only if
        // usage changed, and any other usage deletes the device.
        int usage = bean.getUsage();
        if (usage == DiscoveredDevice.USE_FOR_INTEGRATOR){
            device.change(bean, context.getSession(), context.observer);
        } else if (usage == DiscoveredDevice.USE_FOR_TABLES) {
            if (bean.getHasUsageChanged())
                device.deleteEquipments(context.getSession());
        } else {
            device.deleteDevice(context.getSession());
        }

        // Equipment is read again after the changes, so the report reflects deletions.
        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        updateObserver(eqs, device, (short)DiscoveredDevice.NO_COMM, context,true);

    }
}
