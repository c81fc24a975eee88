package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The BACnet side of a protocol mapping: which object and property a mapped value comes from.
 */
public interface BACnetProperty
{
    /**
     * Units
     * Relevant Elements: Input_Analog, Input_Accumulator, Input_Pulse, Output_Analog, Variable_Analog
     */
    @Nullable
    String getUnits();

    /**
     * An optional BACnet program may reset points to this value after a restart.
     */
    @Nullable
    String getDefaultValue();

    /**
     * Location in the tree of the object returned by getObject.
     */
    @NotNull
    Location getObjectLocation();
    
    @NotNull
    BACnetObject getObject();

    /**
     * BACnet relative location and property type identifier.
     */
    @NotNull
    PropertyIdentifier getProperty();
}
