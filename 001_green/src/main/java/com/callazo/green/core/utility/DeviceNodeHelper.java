/*
 * Wraps one hardware device node and handles its driver and its equipment links. addOrChangeDriver
 * sets or changes the definition on the device's "driver" child, commits the session, and then
 * flags the device for memory download. attachEquipment calls validateAttach first and calls
 * attachValidatedEquipment only when that returns true. validateAttach checks the protocol match
 * and any existing attachment, skips the driver check for phantom nodes, and otherwise asks the
 * equipment whether it can attach to the "driver" child. Failures come back as the nested
 * DeviceException subclasses, so callers can catch that base type for any of them.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.List;

public class DeviceNodeHelper
{
	private static final CJTrace trace = new CJTrace(DeviceNodeHelper.class);

	/**
	 * The device every method acts on. The constructor sets it and nothing reassigns it; it has
	 * package visibility.
	 */
	CoreHWDevice deviceNode;
	
	public DeviceNodeHelper(CoreHWDevice device)
	{
		deviceNode = device;
	}

	/**
	 * A null or empty name is rejected before the driver child is looked up. If the driver already
	 * carries a DEFINITION attribute, it goes through changeDefinition; otherwise the definition
	 * is set for the first time.
	 */
	public void addOrChangeDriver(String defaultDriver) throws DriverNotFoundException, DriverUndeterminedException, DriverDefinitionException
	{
		if (defaultDriver==null || defaultDriver.length()==0) {
			throw new DriverNotFoundException("Invalid driver specified.");
		}

		CoreEquipmentNode driver = null;
		try {
			driver = (CoreEquipmentNode) deviceNode.getChild("driver");
		} catch (CoreNotFoundException e) {
		    // The lookup failure is kept as the cause, so callers can tell a missing driver from a
		    // bad definition.
		    throw new DriverUndeterminedException("The driver could not be found.", e);
		}
		
		try {
			// if we actually have a definition change request go for it
			// otherwise, this is a new object, so set the definition
			if (driver.hasAttribute(CoreNodeConstants.DEFINITION))
				driver.changeDefinition(defaultDriver, null, true);
			else
				driver.setDefinition(defaultDriver);
		} catch (CJException e) {
		    throw new DriverDefinitionException("Failed to set the driver definition.", e);
		}
		
		// This is reached only when the definition step succeeded. On any earlier exception
		// nothing is committed and the device is not marked for download.
		driver.getSession().commit();
		markForDownload();
	}

	/**
	 * Deletes the node only when it is in the category tested. Any other node raises
	 * DeviceException and is left unchanged, and database errors are wrapped with their cause.
	 */
	public void detachEquipment(CoreNode linkNode) throws DeviceException
	{
		try {
			// if this is actually an equipment link, delete it
			if (linkNode.isInCategory(268435456))
				linkNode.delete();
			else
				throw new DeviceException("Could not detach node from device, the node was not an equipment link.");
		} catch (CoreDatabaseException e) {
			throw new DeviceException("Could not detach equipment from device.", e);
		}
	}
	
	public void attachEquipment(CoreEquipmentNode equipmentNode) throws DeviceException
	{
		// validateAttach returns false when the equipment is already attached to this same device,
		// so a repeated request does nothing. Every rejection arrives as an exception instead.
		if (validateAttach(equipmentNode, 1)) {
			List<CoreNode>attach = new ArrayList<CoreNode>(1);
			attach.add(equipmentNode);
			attachValidatedEquipment(attach);
		}
	}

	/**
	 * Does no checks of its own, so callers must run validateAttach first. Devices in the tested
	 * category get controlling links; all others get ordinary links.
	 */
	public void attachValidatedEquipment(List equipment)
	{
        if (deviceNode.isInCategory(134221824))
			deviceNode.attachControllingEquipment(equipment);
		else
			deviceNode.attachEquipment(equipment);
	}

	/**
	 * Returns false only for a non-modeled device whose equipment is already attached to it.
	 * Phantom equipment returns true before the driver is looked up. Otherwise the driver capacity
	 * check decides, with numberToBeAttached passed through.
	 */
	public boolean validateAttach(CoreEquipmentNode equipmentNode, int numberToBeAttached) throws ProtocolException, ControlAlreadyAttachedException, DownloadAlreadyAttachedException, DriverNotFoundException, ValidationException
	{
		// A protocol mismatch is tolerated only when the device is modeled and the equipment
		// controls modeled devices.
		if (getProtocol(equipmentNode) != getProtocol(deviceNode))
			if (!(deviceNode.isModeledDevice() && equipmentNode.controlsModeledDevice()))
				throw new ProtocolException("Equipment and device are not using the same protocols");

        // For a modeled device, any existing control attachment is an error, even one to this
        // device. Non-modeled devices tolerate re-attaching to themselves.
        if (deviceNode.isModeledDevice()) {
			if (equipmentNode.isAttachedToControlDevice())
					throw new ControlAlreadyAttachedException("Equipment "+equipmentNode.getPath()+" is already attached to a device");
		} else {
			// if already attached, check if just busy clicking
			if (equipmentNode.isAttached()) {
				// but, if already attached to me, just wait
				if (isAttachedToMe(equipmentNode))
					return false;
				
				// if not attached to me, then barf
				throw new DownloadAlreadyAttachedException("Equipment "+equipmentNode.getPath()+" is already attached to a device");
			}
		}

		// If the equipment is a phantom node, then we don't need to worry
		// about if it is going to be attached or not.
		if (equipmentNode.isPhantom())
			return true;

		CoreEquipmentNode driverCoreNode = null;
		try {
			driverCoreNode = (CoreEquipmentNode)deviceNode.getChild("driver");
		} catch (CoreNotFoundException e) {
			// The error is traced only when general tracing is on, and the cause is not passed to
			// the new exception.
			if (trace.general) trace.error("Exception during equipment attach. ", e);
			throw new DriverNotFoundException("The driver could not be found");
		}

		try {
			if (deviceNode.isModeledDevice())
				equipmentNode.canAttachToControlDriver(driverCoreNode, numberToBeAttached);
			else
				equipmentNode.canAttachToDriver(driverCoreNode, numberToBeAttached);
	     } catch (CJException e) {
			// Only the message of the CJException survives; its cause and stack are dropped.
			throw new ValidationException(e.getMessage());
		 }
		return true;
	}

	/**
	 * Compares dbids. A null result or CoreNotFoundException from findMyDevice both count as not
	 * attached.
	 */
	private boolean isAttachedToMe(CoreEquipmentNode equipment)
	{
		try {
			CoreNode equipmentDevice = equipment.findMyDevice();
			if (equipmentDevice == null)
				return false;
			else
				return deviceNode.getDbid()==equipmentDevice.getDbid();
		} catch (CoreNotFoundException exception) {
			// if we can't find the device it's for sure not attached to me.
			return false;
		}
	}

	private int getProtocol(CoreNode node)
	{
		return NodeType.getProtocol(node.getNodeType());
	}

	private void markForDownload()
	{
		deviceNode.markForMemoryDownload();
	}
	
	public static class DeviceException extends CJException
	{
		public DeviceException(String message) { super(message); }
        public DeviceException(String message, Throwable t) {super(message,t);}
    }

	public static class DriverNotFoundException extends DeviceException {
		public DriverNotFoundException(String message) { super(message); }
        public DriverNotFoundException(String message, Throwable t) {super(message,t);}
    }

	public static class DriverUndeterminedException extends DeviceException {
		public DriverUndeterminedException(String message) { super(message); }
        public DriverUndeterminedException(String message, Throwable t) {super(message,t);}
    }

	public static class DriverDefinitionException extends DeviceException {
        public DriverDefinitionException(String message) { super(message); }
        public DriverDefinitionException(String message, Throwable t) {super(message,t);}
    }

	public static class ProtocolException extends DeviceException {
       public ProtocolException(String message) { super(message); }
    }

	public static class DownloadAlreadyAttachedException extends DeviceException {
       public DownloadAlreadyAttachedException(String message) { super(message); }
    }

	public static class ControlAlreadyAttachedException extends DeviceException {
       public ControlAlreadyAttachedException(String message) { super(message); }
    }

	public static class ValidationException extends DeviceException {
       public ValidationException(String message) { super(message); }
    }

}
