package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect indicates that the microblock uses BACnet for communications and
 * gives access to its associated BACnet objects.
 */
public interface BACnetObjectSource extends Aspect 
{
    /**
     * Get the list of BACnet objects
     * @return list of BACnet objects
     */
    @NotNull
    List<BACnetObject> getObjects();
}
