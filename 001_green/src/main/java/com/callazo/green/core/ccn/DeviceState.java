/*
 * Base for handling a discovered CCN device according to its state: subclasses implement
 * processDeviceState and applyUserChanges, and the shared helpers turn a CcnDevice plus an
 * equipment node into a DiscoveredDevice bean for the discovery context. createBean fills device
 * fields first and equipment fields second, then stamps the state and integrator usage.
 * updateObserver builds one bean per equipment node and reports each one to the context. The name
 * is only returned by toString.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public abstract class DeviceState {
    private final String name;

    public DeviceState(String name) {
        this.name = name;
    }

    abstract void processDeviceState(CcnDevice ccnDevice,
                                            CvuDiscoveryContext context,
                                            EquipmentBuilderDelegate delegate) throws CJException;

    /**
     * CcnDevice: use this class to obtain device address, attributes and db fields
     * CoreEquipmentNode: use this class to obtain based on equDef:
     *    eqName, isReadWriteProfile, and conduitInfo
     */
    DiscoveredDevice createBean(CcnDevice ccnDevice,
                                      CoreEquipmentNode coreEquipmentNode,
                                      short deviceState) throws CoreNotFoundException {
        // Device-level fields are copied before equipment fields, so the equipment step can
        // overwrite shared values such as the default EQ_DEF and view.
        DiscoveredDevice device = new DiscoveredDevice();
        addDeviceInfo(device, ccnDevice);
        // With multiple equipment, the device's bean delegate fills equipment data for this node;
        // otherwise the CcnDevice's own single-equipment fields are used.
        if (ccnDevice.hasMultipleEquipment) {
            ccnDevice.getBeanDelegate().collectEquipmentInfo(coreEquipmentNode, device);
        }
        else
            addEquipmentInfo(coreEquipmentNode, device, ccnDevice);

        device.setState(deviceState);
        // The internal setters are used, so the bean leaves with hasUsageChanged false and looks
        // unmodified by the user.
        device.setUsageInternal(DiscoveredDevice.USE_FOR_INTEGRATOR);
        return device;
    }

    abstract void applyUserChanges(CcnDevice ccnDevice, DiscoveredDevice device, CvuDiscoveryContext context) throws CJException;

    void addDeviceInfo(DiscoveredDevice device, CcnDevice ccnDevice) {
        device.setBus(ccnDevice.bus);
        device.setElement(ccnDevice.elem);
        device.setDbid(ccnDevice.dbid);
        device.setIsRouter(ccnDevice.isRouterInDb);
        device.setDeviceName(ccnDevice.deviceName);
        device.setDefaultDeviceName(ccnDevice.deviceNameInField);

        // Get model number from database. If that is blank, get it from the field
        String deviceModel = ccnDevice.modelInDB;
        // The database model wins unless it is blank or only whitespace: a value of "  " falls
        // back to the field model. modelInDB must not be null here.
        if (deviceModel.trim().length() == 0)
            deviceModel = ccnDevice.modelInField;

        device.setModelInternal(deviceModel);
        device.setModelName(ccnDevice.modelName);
        // The default model is always the field value, even when the database model was used
        // above.
        device.setDefaultModel(ccnDevice.modelInField);

        device.setDescription(ccnDevice.description);
        device.setIsGateway(ccnDevice.isGateway);
        device.setIsEthernetType(ccnDevice.isEthernetType);
        device.setGatewayIp(ccnDevice.gatewayIP);
        device.setHasMultipleEquipments(ccnDevice.hasMultipleEquipment);

        device.setDefaultEquDef(ccnDevice.new_eq_def);
        device.setDefaultView(ccnDevice.defaultView);
    }

    void addEquipmentInfo(CoreEquipmentNode equipment, DiscoveredDevice device, CcnDevice ccnDevice) {
        device.setEquDefInternal(ccnDevice.old_eq_def);
        device.setDefaultEquDef(ccnDevice.new_eq_def);
        device.setEquipmentDbid(ccnDevice.eqDbid);
        device.setGeoGqlLocInternal(ccnDevice.geoLocation);
        device.setEqDisplayNameInternal(ccnDevice.eqDisplayName);
        device.setDefaultView(ccnDevice.defaultView);
        // This flag is true when this equipment node's control program counts as generic for the
        // device.
        boolean isDefaultEqAssigned =ccnDevice.isControlProgramGeneric(equipment);
        device.setIsDefaultEqAssinged(isDefaultEqAssigned);
    }

    void createEquipment(CcnDevice ccnDevice, CvuDiscoveryContext context) throws CJException {
        // Defaults are added before the database lookup, and the commit comes last, so a failure
        // in any earlier step leaves nothing committed by this method.
        ccnDevice.addDefaultInfo(context);
        CoreHWDevice hwDevNode = ccnDevice.findInDatabase(context.getSession());
        ccnDevice.createAndAttachEquipment(hwDevNode);
        context.getSession().commit();
    }

    void updateObserver(List<CoreEquipmentNode> equipmentNodeList,
                        CcnDevice ccnDevice, short state,
                        CvuDiscoveryContext context, boolean isUserChanged) throws CJException {
        // An empty list reports nothing. For user changes, each bean is sent with a message naming
        // the device address; otherwise it is sent as a plain update.
        for(CoreEquipmentNode equipmentNode: equipmentNodeList) {
            DiscoveredDevice device = createBean(ccnDevice, equipmentNode, state);
            if (isUserChanged)
                context.updateOnApplyChanges("Applying changes for device " + ccnDevice.getAddress(),
                        device);
            else
                context.update(device);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
