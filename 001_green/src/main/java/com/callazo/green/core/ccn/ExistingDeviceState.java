/*
 * Handles a device that is already known to the system during discovery. It checks for a type
 * difference, then a model difference, then a version difference; on the first match it sets the
 * device to that state and calls doWork again. With no difference, it may update the stored model
 * number, then either creates equipment when the device has none or reports the existing equipment
 * to the observer. applyUserChanges applies the user's chosen usage from the bean and then reports
 * the device's remaining equipment.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

/**
 * Checks for different type, model change, version mismatch and state transition
 * Also sets new model in register, updates UI and if necessary creates new equipment
 */
public class ExistingDeviceState extends DeviceState {
    public ExistingDeviceState(){
        super("EXISTING");
    }

    @Override
    void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate) throws CJException {
        // The equipment list is read once, before any branch, so the empty check further down uses
        // the list as it was before the model number update.
        List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
        VersionMismatchRule versionRule =new VersionMismatchRule();
		// The order sets precedence: a type difference wins over a model difference, which wins
		// over a version difference, and only the first match is acted on.
		if (device.hasDifferentType()){
            device.setState(CcnDevice.TYPE_MISMATCH);
            device.doWork(context, ebDelegate);
        }
		else if (device.hasDifferentModel()){
            device.setState(CcnDevice.MODEL_MISMATCH);
            device.doWork(context, ebDelegate);
        }
        else if (versionRule.isMismatchDetected(device, context)){
            device.setState(CcnDevice.VERSION_MISMATCH);
            device.doWork(context, ebDelegate);
        }
        else {
            if (device.shouldModelBeUpdated(context.getSession())){
            	context.beginTimestamp("setModelNumber", " to set model-number in EXISTING state");
				device.setModelNumber(context);
                // The session is committed right after the model number is set, before equipment
                // is created or the UI is updated.
                context.getSession().commit();
                context.endTimestamp("setModelNumber");
            }

            if (eqs.isEmpty()) {
                // Create pending equipment only if there is room under this device.
                if (!CoreEquipmentNode.canAddNewEquipmentToDevice(context.getIntegrator())) throw new CcnException(ErrorNumber.POINT_LIMIT_EXCEEDED);
                context.beginTimestamp("createEq_from_Existing", " to create equipment in EXISTING state");
                createEquipment(device, context);
                context.endTimestamp("createEq_from_Existing");

                context.beginTimestamp("updateUI_from_Existing", " to update UI in EXISTING state");
                // The bean is built with no equipment argument and the EXISTING state, then passed
                // to the context as the UI update.
                DiscoveredDevice bean = createBean(device, null, (short) DiscoveredDevice.EXISTING);
                context.update(bean);
                context.endTimestamp("updateUI_from_Existing");
            }
            else {
                context.beginTimestamp("updateUI_from_Existing", " to update UI in EXISTING state");
                updateObserver(eqs, device,  (short) DiscoveredDevice.EXISTING, context, false);
                context.endTimestamp("updateUI_from_Existing");
            }
        }
    }

    @Override
    void applyUserChanges(CcnDevice device, DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException {
        int usage = bean.getUsage();
		short state = bean.getState();
		// Usage picks the path: integrator use applies the bean's edits to the device, table use
		// deletes equipment only when the usage changed, and any other usage deletes the device
		// and reports it as NEW.
		if(usage == DiscoveredDevice.USE_FOR_INTEGRATOR){
            device.change(bean, context.getSession(), context.observer);
        }
		else if(usage == DiscoveredDevice.USE_FOR_TABLES){
			if(bean.getHasUsageChanged())
                device.deleteEquipments(context.getSession());
		}
		else{
			device.deleteDevice(context.getSession());
			// Both the local state and the bean are set to NEW, so the observer update below
			// agrees with the bean.
			state = DiscoveredDevice.NEW;
			bean.setState((short) DiscoveredDevice.NEW);
        }

		// Equipment is read again after the changes, so the observer sees what remains, for
		// example an empty list after the device was deleted.
		List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
		updateObserver(eqs, device, state, context, true);
    }
}
