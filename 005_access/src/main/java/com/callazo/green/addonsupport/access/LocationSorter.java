package com.callazo.green.addonsupport.access;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface LocationSorter {
    /**
     * Returns the given locations in the order the implementation decides.
     */
    @NotNull
    Collection<Location> sort(@NotNull Collection<Location> locations);
}
