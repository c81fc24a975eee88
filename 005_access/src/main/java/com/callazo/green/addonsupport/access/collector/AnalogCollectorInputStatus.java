package com.callazo.green.addonsupport.access.collector;

import org.jetbrains.annotations.NotNull;

/**
 * The status for an input to an <code>AnalogCollector</code>. It contains the value of the
 * input and information about its refresh and COV subscription.
 * @see com.callazo.green.addonsupport.access.aspect.AnalogCollector#getInputStatus()
 */
public interface AnalogCollectorInputStatus {
    /**
     *
     * @return the delay in seconds before the next refresh
     */
    int getSecondsToNextRefresh();

    /**
     *
     * @return true if this input is subscribed for COV, or false otherwise
     */
    boolean isSubscribedCOV();

    /**
     *
     * @return the delay in seconds before this value will be re-subscribed
     */
    int getSecondsToNextSubscription();


    /**
     * Gets the input status (value) for this <code>InputLocation</code> object.
     *
     * @return the value of this input location
     * @throws InputStatusException if the value could not be read
     */
    float getValue() throws InputStatusException;

    /**
     * Gets the <code>InputLocation</code> for this input.
     *
     * @return the <code>InputLocation</code> associated with this input status object
     */
    @NotNull InputLocation getInputLocation();

}
