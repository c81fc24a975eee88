package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.network.AnalogNetworkIOStatus;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to an analog network IO collector's values and settings.
 */
public interface AnalogNetworkIOCollector extends NetworkIO
{
    /**
     * The values getOperation() can return.
     */
    public enum Operation {total, average, min, max}

    /**
     * Get the operation used by this collector.
     * @return operation
     */
    @NotNull
    public Operation getOperation();

    /**
     * Unlike AnalogNetworkIO, this declares no IllegalStateException.
     */
    @Override
    @NotNull
    public FloatValue getInputDefaultValue();
    
    /**
     * Narrows NetworkIO's Value to FloatValue.
     */
    @Override
    @NotNull
    public FloatValue getPresentValue();

    /**
     * Obtains a list of the statuses. There may be a primary status
     * and one or more secondary statuses.
     *
     * @return list of all statuses
     * @throws InvalidValueException if one of the status values is invalid
     */
    @Override
    @NotNull
    public List<AnalogNetworkIOStatus> getAllStatuses() throws InvalidValueException;
}
