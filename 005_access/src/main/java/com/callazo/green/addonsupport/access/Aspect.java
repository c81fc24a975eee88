package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

/**
 * One facet of what a location is (a present value, a trend source, an alarm source...).
 */
public interface Aspect {
    /**
     * The location this aspect belongs to.
     */
    @NotNull
    Location getLocation();
}
