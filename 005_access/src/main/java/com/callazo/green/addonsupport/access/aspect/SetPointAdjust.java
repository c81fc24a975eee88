package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.FloatValue;

/**
 * Provides access to the heating and cooling setpoint adjust values.
 */
public interface SetPointAdjust extends Aspect
{
    /**
     * @return the heating setpoint adjust value
     */
    FloatValue getHeatingSetpointAdjust();

    /**
     * @return the cooling setpoint adjust value
     */
    FloatValue getCoolingSetpointAdjust();

    /**
     * @return boolean as to whether the cooling and heating setpoint are linked for local adjustments
     */
    boolean isHeatingAndCoolingLinked();
    
}
