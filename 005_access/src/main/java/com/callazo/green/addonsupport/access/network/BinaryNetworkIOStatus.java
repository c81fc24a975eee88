package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.BoolValue;

import org.jetbrains.annotations.NotNull;

/**
 * An items that represents a {@link NetworkIOStatus} that has a {@link BoolValue} for the value.
 *
 */
public interface BinaryNetworkIOStatus extends NetworkIOStatus
{
    /**
     * Gets the {@link BoolValue} for the input end of the input/output status.
     * @return The {@link BoolValue} for the input/output.
     * @throws NetworkIOStatusException if the value can not be obtained.
     */
    @NotNull
    @Override
    BoolValue getValue() throws NetworkIOStatusException;
}
