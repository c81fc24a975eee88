package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.network.BinaryNetworkIOStatus;
import com.callazo.green.addonsupport.access.network.NetworkIOAddress;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to a binary network IO's values and settings.
 */
public interface BinaryNetworkIO extends NetworkIO
{
    /**
     * Narrows NetworkIO's Value to BoolValue; as in NetworkIO, throws IllegalStateException on an
     * output device.
     */
    @Override
    @NotNull
    public BoolValue getInputDefaultValue() throws IllegalStateException;

    /**
     * Narrows NetworkIO's Value to BoolValue.
     */
    @Override
    @NotNull
    public BoolValue getPresentValue();

    /**
     * Indicates whether or not this microblock has a secondary input
     * @return true if has a secondary input; false otherwise
     */
    public boolean hasSecondaryInput();

    /**
     * Declares no IllegalStateException, unlike getSecondaryAddress().
     */
    @NotNull
    public NetworkIOAddress getPrimaryAddress();

    /**
     * Check hasSecondaryInput() first; this may throw IllegalStateException when there is no
     * secondary input.
     */
    @NotNull
    public NetworkIOAddress getSecondaryAddress() throws IllegalStateException;

    /**
     * Declares no IllegalStateException, unlike getSecondaryStatus(), but throws
     * InvalidValueException when the status value is invalid.
     */
    @NotNull
    public BinaryNetworkIOStatus getPrimaryStatus() throws InvalidValueException;

    /**
     * Obtains the secondary status if there is one. If there is not a secondary input,
     * this will throw an IllegalStateException.
     * @return secondary status
     * @throws IllegalStateException if there is no secondary input
     * @throws InvalidValueException if the status value is invalid
     * @see #hasSecondaryInput()
     */
    @NotNull
    public BinaryNetworkIOStatus getSecondaryStatus() throws IllegalStateException, InvalidValueException;

    /**
     * Obtains a list of the statuses. The first is primary status.
     * The second, if present is the secondary status.
     *
     * @return list of all statuses
     * @throws InvalidValueException if one of the status values is invalid
     */
    @Override
    @NotNull
    public List<BinaryNetworkIOStatus> getAllStatuses() throws InvalidValueException;
}
