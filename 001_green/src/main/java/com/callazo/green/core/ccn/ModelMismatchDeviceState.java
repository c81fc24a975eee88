/*
 * Handles a device whose model in the field differs from the stored one. With no equipment
 * attached, it records the new model, sets the device to EXISTING and calls doWork again.
 * Otherwise it reports the device as MISMATCH and leaves the outcome to applyUserChanges, which
 * acts on the bean's usage.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

/**
 * Model mismatch device state.
 */
public class ModelMismatchDeviceState extends DeviceState{

    public ModelMismatchDeviceState(){
        super("MODEL_MISMATCH");
    }

    @Override
    void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate) throws CJException {
        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        context.beginTimestamp("updateUI_from_Model_Mis", " to update UI in MODEL_MISMATCH");
        // An empty equipment list settles the mismatch at once, with no user step.
        if(eqs.isEmpty()){
            device.setModelNumber(context);
            device.setState(CcnDevice.EXISTING);
            device.doWork(context, ebDelegate);
        }
        else
            updateObserver(eqs, device, (short) DiscoveredDevice.MISMATCH, context, false);

        context.endTimestamp("updateUI_from_Model_Mis");
    }


    @Override
    void applyUserChanges(CcnDevice device, DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException {
        int usage = bean.getUsage();
        short state = bean.getState();
        if(usage == DiscoveredDevice.USE_FOR_INTEGRATOR){
            //if model changed, update the bean's equipment definition and views
            //also set new model in system
            if(bean.getHasModelChanged()){
                bean.setEquDef(device.new_eq_def);
                device.getBeanDelegate().setViews(bean);
                device.setModelNumber(context);
                state = DiscoveredDevice.EXISTING;
            }

            // and besides that make the other changes
            device.change(bean, context.getSession(), context.observer);
            device.resetNeedsDiscoveryFlag(context.getSession());
        }
		else if(usage == DiscoveredDevice.USE_FOR_TABLES){
			// For table use only the model number changes; equipment is left as it is.
			if(bean.getHasModelChanged()){
				device.setModelNumber(context);
				state = DiscoveredDevice.EXISTING;
            }
        }
		else{
			device.deleteDevice(context.getSession());
			state = DiscoveredDevice.NEW;
        }

        // Equipment is read again after the changes, so a deleted device reports its list as it
        // now stands.
        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        updateObserver(eqs, device, state, context, true);
    }
}
