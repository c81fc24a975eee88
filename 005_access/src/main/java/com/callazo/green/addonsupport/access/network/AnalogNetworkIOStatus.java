package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.FloatValue;

import org.jetbrains.annotations.NotNull;

/**
 * An items that represents a {@link NetworkIOStatus} that has a {@link FloatValue} for the value.
 *
 */
public interface AnalogNetworkIOStatus extends NetworkIOStatus
{
    /**
     * Gets the {@link FloatValue} for the input end of the input/output status.
     * @return The {@link FloatValue} for the input/output.
     * @throws NetworkIOStatusException if the value can not be obtained.
     */
    @NotNull
    @Override
    FloatValue getValue() throws NetworkIOStatusException;
}
