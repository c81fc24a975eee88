package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.value.IntValue;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The PhysicalPoint aspect describes this micro block as being a physical I/O point.
 */
public interface PhysicalPoint extends Microblock
{
    /**
     * @return true if this I/O point is an input point, false if it's an output point
     */
    public boolean isInput();

    /**
     * @return true if this physical input or output point is enabled.
     */
    public boolean isEnabled();

    /**
     * @return the I/O input or output number.
     */
    @NotNull
    public IntValue getIONumber();

    /**
     * @return the IO Expander number associated with this point.
     */
    @NotNull
    public IntValue getExpander();

}
