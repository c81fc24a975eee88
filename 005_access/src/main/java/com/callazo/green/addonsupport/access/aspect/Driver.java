package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

import org.jetbrains.annotations.NotNull;

/**
 * <p>A Driver aspect represents hardware or software that manages communication with a device.
 */
public interface Driver extends Aspect
{
    /**
     * Gets the reported name of the driver.
     * @return driver name
     */
    @NotNull
    public String getName();

    /**
     * Gets version information for the driver.
     * @return driver version
     */
    @NotNull
    public String getVersion();

}
