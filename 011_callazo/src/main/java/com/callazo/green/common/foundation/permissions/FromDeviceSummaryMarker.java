/*
 * A summary marker built from device markers and a target vendor; the second constructor then sets
 * the given format version.
 */
package com.callazo.green.common.foundation.permissions;

public class FromDeviceSummaryMarker extends SummaryMarker
{
    public FromDeviceSummaryMarker(Marker[] markers, VendorId targetVendorId)
    {
        super(markers, targetVendorId);
    }

    public FromDeviceSummaryMarker(Marker[] markers, VendorId targetVendorId, Version formatVersion)
    {
        super(markers, targetVendorId);
        setVersion(formatVersion);
    }
}
