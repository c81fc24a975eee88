package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

/**
 * Represents the actions to take when a device is marked as NOT_FOUND. Nothing is done
 * while processing the device state.
 */
public class NotFoundDeviceState extends DeviceState
{
    public NotFoundDeviceState(){
        super("NOT_FOUND");
    }

    @Override
    void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate)throws CJException
    {
        //nothing to do because it was NOT_FOUND
    }

    @Override
    DiscoveredDevice createBean(CcnDevice device, CoreEquipmentNode equipment, short beanState)
    {
        // Beans are never built for NOT_FOUND devices; calling this always throws.
        throw new UnsupportedOperationException("Not Found state should never create bean");
    }
    
    @Override
    void applyUserChanges(CcnDevice device, DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException
    {
        // Only a display name change is applied; the name comes from the device, not the bean.
        if (bean.getHasDisplayNameChanged()){
            CoreEquipmentNode eq = device.getEquipment(context.getSession());
            eq.setDisplayName(device.eqDisplayName);
        }

        bean.clearChangedFlags();
        // Flags are cleared before the update so the applied changes are not reported again.
        context.updateOnApplyChanges("Applying changes for device "+device.getAddress(), bean);
    }
}
