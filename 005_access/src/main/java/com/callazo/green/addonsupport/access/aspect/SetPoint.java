package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.ComponentValidator;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.StaleValueException;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The SetPoint aspect describes a micro block that has setpoint function.
 *
 * <p>Note that one can test component values for freshness using the Value object obtained
 * from various methods in this aspect.
 *
 *
 */
public interface SetPoint extends Aspect, ComponentValidator
{
    /**
     * Get the occupied cooling setpoint represented internally by this micro block sans adjust and override
     *
     * @return the occupied cooling setpoint
     */
    @NotNull
    FloatValue getOccupiedCooling();

    /**
     * Get the unoccupied cooling setpoint represented internally by this micro block sans adjust and override
     *
     * @return the unoccupied cooling setpoint
     */
    @NotNull
    FloatValue getUnoccupiedCooling();

    /**
     * Get the occupied heating setpoint represented internally by this micro block sans adjust and override
     *
     * @return the occupied heating setpoint
     */
    @NotNull
    FloatValue getOccupiedHeating();

    /**
     * Get the unoccupied heating setpoint represented internally by this micro block sans adjust and override
     *
     * @return the unoccupied heating setpoint
     */
    @NotNull
    FloatValue getUnoccupiedHeating();

    /**
     * Get the effective heating setpoint.
     *
     * @return the effective heating setpoint
     * @throws StaleValueException if this microblock cannot get a trusted value.
     */
    float getEffectiveHeating() throws StaleValueException;

    /**
     * Get the effective cooling setpoint.
     *
     * @return the effective cooling setpoint
     * @throws StaleValueException if this microblock cannot get a trusted value.
     */
    float getEffectiveCooling() throws StaleValueException;

    /**
     * Get the zone temperature.
     *
     * @return the temperature of the zone
     * @throws StaleValueException if this microblock cannot get a trusted value.
     */
    float getZoneTemp() throws StaleValueException;
}
