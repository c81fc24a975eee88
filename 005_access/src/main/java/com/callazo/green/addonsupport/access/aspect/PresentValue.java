package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.Value;

import org.jetbrains.annotations.Nullable;

/**
 * <p>This aspect provides access to the present value and its formatted equivalent.
 */
public interface PresentValue extends Aspect
{
    /**
     * Gets the formatted value of the microblock.
     * @return formatted value
     */ 
    @Nullable
    public String getDisplayValue();
    
    /**
     * Gets the micro blocks present value.
     * @return value
     */
    @Nullable
    public Value getValue();
}
