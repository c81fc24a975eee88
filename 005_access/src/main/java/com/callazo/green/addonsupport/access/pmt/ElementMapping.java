/*
 * Pairs a named mapping element with a BACnet property, which may be null.
 */
package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ElementMapping
{
    @NotNull
    String getName();

    @Nullable
    BACnetProperty getBACnetProperty();
}
