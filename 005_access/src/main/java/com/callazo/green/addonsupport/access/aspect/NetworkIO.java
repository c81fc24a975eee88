package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.network.NetworkIOAddress;
import com.callazo.green.addonsupport.access.network.NetworkIOStatus;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Value;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>The generic interface to micro blocks operating as network inputs or outputs.
 *
 * <p>The network IO function and corresponding NetworkIO aspect is for use by
 * microblocks that act as gateways to input data from the network and/or
 * output data to the network.
 *
 * <p>The access to a particular type of data is available through descendants of this
 * class.
 */
public interface NetworkIO extends Aspect
{
    /**
     * Tests if the microblock is an input device.
     *
     * @return true if input
     */
    public boolean isInput();


    /**
     * Return the value in effect when communications fail.
     *
     * @return the default input value
     * @throws IllegalStateException if this method is called on an output device.
     */
    @NotNull
    public Value getInputDefaultValue() throws IllegalStateException;

    /**
     * Return the present value of the micro block.
     *
     * @return the value.
     */
    @NotNull
    public Value getPresentValue();

    /**
     * Provides direct access to the "Communications Enabled" property.
     *
     * @return the communications enabled property
     * @see #getInputValid()
     * @see #getOutputEnabled()
     */
    @NotNull
    public BoolValue getCommEnabled();

    /**
     * Gets the "Send to Network" property.
     * This is only available for network outputs.
     * 
     * @return whether upload to the network is enabled
     * @throws IllegalStateException if this method is called on an input device.
     * @see #getCommEnabled()
     */
    @NotNull
    public BoolValue getOutputCOVEnabled() throws IllegalStateException ;

    /**
     * Gets the upload refresh time (in 0.1 second units).
     * 
     * @return the upload refresh time (in 0.1 second units)
     * @throws IllegalStateException if this method is called on an input device.
     */
    @NotNull
    public IntValue getRefreshTime() throws IllegalStateException ;

    /**
     * This is the method to use when checking if an output is enabled.
     * 
     * @return whether the output is really in force
     * @throws IllegalStateException if this method is called on an input device.
     * @throws InvalidValueException if the output enabled status is not valid.
     * @see #getCommEnabled()
     */
    public boolean getOutputEnabled() throws IllegalStateException,InvalidValueException;


    /**
     * This is the method to use when checking if an input is valid.
     *
     * @return whether the input is valid
     * @throws IllegalStateException if this method is called on an output device.
     * @throws InvalidValueException if the input valid status is not valid.
     * @see #getInputDefaultValue()
     */
    public boolean getInputValid() throws IllegalStateException,InvalidValueException;

    /**
     * This method schedules the microblock to immediately perform error detection testing.
     *
     * @throws IllegalStateException if called on an output device
     */
    public void testCommunications() throws IllegalStateException;

    /**
     * Obtains a list of the addresses. The first is the primary address.
     * The second, if present is the secondary address.
     *
     * @return list of all addresses
     */
    @NotNull
    public List<NetworkIOAddress> getAllAddresses();

    /**
     * Obtains a list of the statuses. The first is primary status.
     * The second, if present is the secondary status.
     *
     * @return list of all statuses
     * @throws InvalidValueException if one of the status values is invalid
     */
    @NotNull
    public List<? extends NetworkIOStatus> getAllStatuses() throws InvalidValueException;
}
