package com.callazo.green.addonsupport.access.bacnet;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.bacnet.BACnetConnection;
import com.callazo.green.addonsupport.bacnet.BACnetDevice;

import org.jetbrains.annotations.NotNull;

/**
 * The BACnetTranslator provides a bridge between a system
 * {@link com.callazo.green.addonsupport.access.aspect.Device Device} and a
 * {@link com.callazo.green.addonsupport.bacnet.BACnetDevice BACnetDevice}.
 *
 */
public interface BACnetTranslator
{
    /**
     * Gets the BACnetConnection associated with the specified location.
     * @param location The location used to obtain the BACnetConnection.
     * @return The BACnetConnection for the specified location.
     * @throws UnresolvableException if there is an object in the locations ancestry that does not have an associated BACnetDevice
     */
    @NotNull
    BACnetConnection getBACnetConnection(Location location) throws UnresolvableException;
    /**
     * Converts a system Device into a BACnetDevice.
     * @param device The device to be translated.
     * @return The BACnetDevice equivalent of the system device provided.
     * @throws com.callazo.green.addonsupport.access.UnresolvableException if the provided Device does not have an associated BACnetDevice
     */
    @NotNull
    BACnetDevice toBACnetDevice(Device device) throws UnresolvableException;

    /**
     * Converts a BACnetDevice into a system Device.
     * @param bacnetDevice The BACnetDevice to be translated.
     * @return The system Device equivalent of the BACnetDevice provided.
     * @throws com.callazo.green.addonsupport.access.UnresolvableException if the provided BACnetDevice does not have an associated Device
     */
    @NotNull
    Device toSystemDevice(BACnetDevice bacnetDevice) throws UnresolvableException;
}
