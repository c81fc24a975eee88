/*
 * Handles a device discovered as NEW. processDeviceState checks the integrator's point limit,
 * finds or creates the hardware device node, attaches new equipment and commits it, notifies the
 * user, sets the device to EXISTING and sends the context a bean built by createBean.
 * applyUserChanges later acts on the usage the user picked in that bean. Timing spans are paired
 * by key, and commitNewEq is nested inside createNewEq.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;

/**
 * Represents the actions to take when a device is marked as NEW.
 */
public class NewDeviceState extends DeviceState
{
    public NewDeviceState(){
        super("NEW");
    }

    @Override
    void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate) throws CJException
    {
        // The limit is checked first, so no device node or equipment is created when the
        // integrator can take no more; it throws POINT_LIMIT_EXCEEDED.
        if (!CoreEquipmentNode.canAddNewEquipmentToDevice(context.getIntegrator()))
            throw new CcnException(ErrorNumber.POINT_LIMIT_EXCEEDED);

        context.beginTimestamp("createNewDev"," to find or create device "+device.getAddress());
        CoreHWDevice devNode = device.findOrCreate(context);

        // The model number is set and committed only when the device reports that it needs
        // updating, and this happens before any equipment is attached.
        if (device.shouldModelBeUpdated(context.getSession())){
            device.setModelNumber(context);
            context.getSession().commit();
        }

        context.endTimestamp("createNewDev");

        context.beginTimestamp("createNewEq"," to create and attach eq");
        CoreEquipmentNode eq = device.createAndAttachEquipment(devNode);
        context.beginTimestamp("commitNewEq"," to commit new eq");
                // The new equipment is committed before the user is notified and the device state
                // changes.
                context.getSession().commit();
        context.endTimestamp("commitNewEq");
        context.endTimestamp("createNewEq");

        context.beginTimestamp("updateUI_from_N"," to update UI in NEW state");
        context.notifyUser("Created new equipment "+eq.getDisplayPath()+" with control program "+eq.getDefinitionName(), null, false);
        device.setState(CcnDevice.EXISTING);

        // The new equipment is passed, so the bean carries device and equipment info and state 0.
        DiscoveredDevice bean = createBean(device, eq, (short)DiscoveredDevice.NEW);
        context.update(bean);
        context.endTimestamp("updateUI_from_N");
    }

    @Override
    DiscoveredDevice createBean(CcnDevice device, CoreEquipmentNode equipment, short beanState)
    {
        DiscoveredDevice bean = new DiscoveredDevice();
        addDeviceInfo(bean, device);
        // Equipment fields are added only for a device with a single equipment; otherwise the bean
        // carries device info alone.
        if (!device.hasMultipleEquipment)
            addEquipmentInfo(equipment, bean,device);

        bean.setState(beanState);
        bean.setUsageInternal(DiscoveredDevice.USE_FOR_INTEGRATOR);  //as default
        return bean;
    }

    @Override
    void applyUserChanges(CcnDevice device, DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException
    {
        // USE_FOR_INTEGRATOR creates the device node and equipment, USE_FOR_TABLES only the device
        // node, and any other usage creates nothing; in each case the bean is then marked EXISTING
        // and its change flags cleared.
        int usage = bean.getUsage();
        if (usage == DiscoveredDevice.USE_FOR_INTEGRATOR){
            CoreHWDevice devNode = device.findOrCreate(context);
            device.createAndAttachEquipment(devNode);
        }
        else if (usage == DiscoveredDevice.USE_FOR_TABLES){
            device.findOrCreate(context);
        }

        bean.setState((short)DiscoveredDevice.EXISTING);
        bean.clearChangedFlags();
        context.update(bean);
    }
}
