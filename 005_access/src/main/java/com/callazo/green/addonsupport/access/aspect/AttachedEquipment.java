package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.EquipmentColor;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinition;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import org.jetbrains.annotations.NotNull;

/**
 * <p>An attached equipment represents a micro block that has an attached piece of equipment.
 *
 * <p>A micro block with an attached equipment encapsulates an equipment definition and equipment color.
 *
 * <p>Note: when color is not available, an InvalidValueException will be thrown.
 */
public interface AttachedEquipment extends Aspect
{
    /**
     * Get the device this micro block is a member of.
     *
     * @return the parent device
     */
    @NotNull
    Device getDevice();

    /**
     * Get the definition associated with this attached equipment micro block.
     *
     * @return the equipment definition.
     */
    @NotNull
    public EquipmentDefinition getDefinition();

    /**
     * Get the equipment color associated with this micro block
     *
     * @return the equipment color.
     * @throws InvalidValueException when color not available.
     */
    @NotNull
    public EquipmentColor getColor() throws InvalidValueException;

    /**
     * Get the prime value associated with this micro block
     *
     * @return the prime value.
     * @throws InvalidValueException when prime value not available.
     */
    public float getPrime() throws InvalidValueException;
}
