package com.callazo.green.addonsupport.access.eqdef;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The interface to the global level Equipment Definitions.
 *
 */
public interface EquipmentDefinitionManager
{
    /**
     * Returns the specified equipment definition if it exists in the system.
     * @param name The name of the requested equipment definition
     * @return The specified equipment definition, never null
     * @throws NoSuchEquipmentDefinitionException if the specified equipment definition could not be found
     */
    @NotNull
    EquipmentDefinition getByName(@NotNull String name) throws NoSuchEquipmentDefinitionException;

    /**
     * Returns a list of all equipment definitions in the system.
     * @return The list of all equipment definitions in the system
     */
    @NotNull
    List<EquipmentDefinition> getAll();
}
