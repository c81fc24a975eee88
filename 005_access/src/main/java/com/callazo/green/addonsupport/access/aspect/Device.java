package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * This aspect provides access to a device's service state, model name and MAC address.
 */
public interface Device extends Aspect
{
    /**
     * Determine whether this device is out of service
     *
     * @return true if the device is out of service
     */
    boolean isOutOfService();

    /**
     * Get the device model name in the current locale
     * @return the device model name
     */
    @NotNull
    String getModelName();

    /**
     * Get the device model name in the specified locale
     * @param locale the desired locale
     * @return the device model name
     */
    @NotNull
    String getModelName(@NotNull Locale locale);

    /**
     * Gets the MAC address as string.
     *
     * @return MAC address as a string
     */
    @NotNull
    String getMacAddressString();
}
