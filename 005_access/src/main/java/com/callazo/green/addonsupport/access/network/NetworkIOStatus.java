package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.Value;

import org.jetbrains.annotations.NotNull;

/**
 * An item that represents the input/output status.  Used for inputs and outputs that have
 * associated stauses.
 *
 */
public interface NetworkIOStatus
{
    /**
     * Gets the {@link Value} for the input end of the input/output status.  This input may
     * either be an analog or binary value.
     * @return The {@link Value} for the input/output.
     * @throws com.callazo.green.addonsupport.access.network.NetworkIOStatusException if the value can not be obtained.
     */
    @NotNull
    Value getValue() throws NetworkIOStatusException;

    /**
     * Gets the number of seconds remaining until the next refresh.
     * @return The number of seconds remaining before the next refresh.
     */
    int getSecondsToNextRefresh();

    /**
     * True if this object is unsolicited.
     * @return true if this object is unsolicited.
     */
    boolean isSubscribedCOV();

    /**
     * Gets the number of seconds remaining until this object is subscribed.  Note that if
     * this object is not subscribed, this may return -1.  If this object is already subscribed,
     * this might return 0.
     * @return The number of seconds remaining until this object is subscribed.
     */
    int getSecondsToNextSubscription( );

    /**
     * Gets the {@link NetworkIOAddress} that represents the address of this input/output
     * @return The {@link NetworkIOAddress} that represents the address of this input/output
     */
    @NotNull
    NetworkIOAddress getAddress();


}
