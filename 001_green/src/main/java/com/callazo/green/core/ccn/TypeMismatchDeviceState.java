package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * Device state for a device whose CCN type doesn't match its equipment.
 */
public class TypeMismatchDeviceState extends DeviceState
{
	public TypeMismatchDeviceState()
	{
		super("TYPE_MISMATCH");
	}

	/**
	 * If the device node is missing, the device is switched to NEW and sent through doWork again
	 * so the NEW state handles it. A device with descendants gets equipment created if it has
	 * none, then the UI is updated with code 6. A device without descendants is left as it is.
	 */
	@Override
	void processDeviceState(CcnDevice device, CvuDiscoveryContext context, EquipmentBuilderDelegate ebDelegate) throws CJException
	{
		//check to make sure the device and its descendants exist
		boolean hasDescendants;
		try
		{
			context.beginTimestamp("hasDescendants", " to find device and its descendants");
			hasDescendants = device.hasDescendantDevices(context.getSession());
			context.endTimestamp("hasDescendants");
		}
		catch (CoreNotFoundException e)
		{
			//device not found - treat it as new
			device.setState(CcnDevice.NEW);
			//now device state is NEW, call doWork again
			device.doWork(context, ebDelegate);
			return;
		}

		if (hasDescendants)
		{
			//find equipment already under this device
			List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
			if (eqs.isEmpty())
			{

				//no equipment yet, create it
				context.beginTimestamp("createDev_from_TM", " to create device in TYPE_MISMATCH state");
				createEquipment(device, context);
				context.endTimestamp("createDev_from_TM");
				context.beginTimestamp("updateUI_from_TM", " to update UI in TYPE_MISMATCH state");
				//and now update UI (TYPE_MISMATCH stuff)
				DiscoveredDevice bean = createBean(device, null, (short) DiscoveredDevice.TYPE_MISMATCH);
				context.update(bean);
				context.endTimestamp("updateUI_from_TM");
			}
			else
			{
				//equipment already exists - still need to refresh UI
				context.beginTimestamp("updateUI_from_TM", " to update UI in TYPE_MISMATCH state");
				updateObserver(eqs, device, (short) DiscoveredDevice.TYPE_MISMATCH, context, false);
				context.endTimestamp("updateUI_from_TM");
			}
		}
	}

	/**
	 * A display-name change is handled first; a type resolution is applied only when the name did
	 * not change.
	 */
	@Override
	void applyUserChanges(CcnDevice device, DiscoveredDevice bean, CvuDiscoveryContext context) throws CJException
	{
		if (bean.getHasDisplayNameChanged())
		{
			CoreEquipmentNode eq = device.getEquipment(context.getSession());
			eq.setDisplayName(device.eqDisplayName);
			bean.clearChangedFlags();
			context.updateOnApplyChanges("Applying changes for device " + device.getAddress(), bean);
		}
		else if (bean.getHasTypeBeenResolved())
		{
			//delete the existing device and recreate it as new
			device.deleteDevice(context.getSession());
			device.setState(CcnDevice.NEW);
			//create device in right place in tree and create equipment

			CoreHWDevice devNode = device.findOrCreate(context);
			CoreEquipmentNode eq = device.createAndAttachEquipment(devNode);
			// The commit comes before the user is notified, so the reported equipment is already
			// stored.
			context.getSession().commit();
			context.notifyUser("Created new equipment " + eq.getDisplayPath() + " with control program " + eq.getDefinitionName(), null, false);
			device.setState(CcnDevice.EXISTING);

			//update UI with new device
			bean = createBean(device, null, (short) DiscoveredDevice.NEW);
			bean.setState((short) DiscoveredDevice.NEW);
		}

		// On the name-change path this runs a second time for the same bean.
		context.updateOnApplyChanges("Applying changes for device " + device.getAddress(), bean);

	}
}
