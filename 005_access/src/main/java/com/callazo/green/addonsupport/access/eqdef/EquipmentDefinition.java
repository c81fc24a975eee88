package com.callazo.green.addonsupport.access.eqdef;

import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An EquipmentDefinition is a separate entity found at one of the global levels of the Tree. It
 * provides a parameterized set of data, and is used to describe and equipment entity including
 * AttachedEquipment, physical equipment, and virtual points.
 *
 */
public interface EquipmentDefinition
{
    /**
     * Returns the name of this equipment definition
     * @return A valid name of this equipment definition (never null)
     */
    @NotNull
    String getName();

    /**
     * Returns the system's underlying file for this equipment definition
     * @return The file for this equipment definition. This file can be parsed for its details
     */
    @NotNull
    File getFile();

    /**
     * Returns the set of all AttachedEquipment instances using this equipment definition
     * @return The list of AttachedEquipment instances using this equipment definition
     */
    @NotNull
    List<AttachedEquipment> getAttachedInstances();
}
