/*
 * Fills DiscoveredDevice beans from stored nodes. collectDeviceInfo builds a new bean from a
 * hardware device and its parent network node, and collectEquipmentInfo then adds equipment
 * details to that same bean and returns it. setViews turns a bean's default view into a one-item
 * view list.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.util.ArrayList;
import java.util.List;

public class BeanDelegate
{
    /**
     * Every bean in this class is made through this method, so a subclass can override it to
     * supply a different DiscoveredDevice.
     */
    public DiscoveredDevice createBean() {
        return new DiscoveredDevice();
    }

    public void setViews(DiscoveredDevice bean)
    {
        final ActionSetFileInfo defaultView = bean.getDefaultView();
        // Without a default view, the bean's existing view list is left as it is.
        if (defaultView != null)
        {
            final List<ActionSetFileInfo> viewList = new ArrayList<ActionSetFileInfo>();
            viewList.add(defaultView);
            bean.setViewList(viewList);
        }
    }

    public DiscoveredDevice collectDeviceInfo(CoreHWDevice device) {
        final DiscoveredDevice bean = createBean();
        bean.setDeviceName(device.getDisplayName());
        // The bus comes from the parent node's network number, and the element comes from the
        // device's own MAC address attribute.
        bean.setBus(device.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER));
        bean.setElement(device.getIntAttribute(CoreNode.MAC_ADDRESS));
        bean.setIsRouter(device.getNodeType() == 601);
        bean.setModelInternal(device.getAttribute(CoreNode.MODEL_NUMBER, ""));
        bean.setModelName(device.getAttribute( CoreNode.MODEL_NAME, ""));
        bean.setDescription(device.getAttribute( CoreNode.DESCRIPTION, ""));
        bean.setDbid(device.getDbidObject());

        if  (device.hasChildrenOfType((short) 71)) {
            final List links = device.getChildrenByType((short) 71);
            // The flag is only ever set to true here, never cleared, so a device with one child of
            // type 71 or none keeps the bean's default value.
            if (links.size() > 1) {
                bean.setHasMultipleEquipments(true);
            }
        }

        return bean;
    }

    public DiscoveredDevice collectEquipmentInfo(CoreEquipmentNode eqNode, DiscoveredDevice bean ) throws CoreNotFoundException {
        bean.setEquipmentDbid(eqNode.getDbidObject());
        bean.setEqDisplayNameInternal(eqNode.getDisplayName());
        ActionSetFileManager fileManager = new ActionSetFileManager(eqNode);
        bean.setViewListInternal(fileManager.getAttachedViews(ActionSetFileInfo.TYPE_VIEW));
        String defName = eqNode.getDefinitionName();
        bean.setEquDefInternal(defName);
        bean.setIsDefaultEqAssinged(eqNode.isGeneric());
        bean.setGeoGqlLocInternal(eqNode.getParent().getPath());
        // The integrator path is recorded only for attached equipment; otherwise that field is not
        // set here.
        if (eqNode.isAttached()){
            bean.setIvuIntegratorInternal(eqNode.getCoreNodeAttribute(CoreNode.DEVICE).getPath());
        }
        return bean;
    }
}
