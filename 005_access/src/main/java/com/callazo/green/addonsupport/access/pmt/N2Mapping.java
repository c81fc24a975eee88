package com.callazo.green.addonsupport.access.pmt;

import org.jetbrains.annotations.NotNull;

/**
 * An N2 point mapping for one BACnet property; setters return this mapping so calls can be
 * chained.
 */
public interface N2Mapping
{
    // Get methods

    @NotNull
    BACnetProperty getBACnetProperty();

    boolean isEnabled();

    @NotNull
    N2PointTypeField getPointType();

    /**
     * Address of the point within its point type; no range is checked by this interface.
     */
    int getPointAddress();

    // Set methods

    /**
     * Sets the enabled status for the N2Mapping.
     *
     * @param enabled The new enabled status
     * @return This N2Mapping
     */
    @NotNull
    N2Mapping setEnabled(boolean enabled);

    /**
     * Sets this N2Mappings point type.
     *
     * @param n2PointType The new point type
     * @return This N2Mapping
     */
    @NotNull
    N2Mapping setN2PointType(@NotNull N2PointTypeField n2PointType);

    /**
     * Sets this N2Mappings point address.
     *
     * @param pointAddress The new point address
     * @return This N2Mapping
     */
    @NotNull
    N2Mapping setPointAddress(int pointAddress);
}
