/*
 * A summary marker built from a list of summary entries and a target vendor, which may throw
 * PermissionsException.
 */
package com.callazo.green.common.foundation.permissions;

import java.util.List;

public class ForDownloadSummaryMarker extends SummaryMarker
{
    public ForDownloadSummaryMarker(List<SummaryMarkerEntry> summaryMarkerEntryList, VendorId targetVendorId) throws PermissionsException
    {
        super(summaryMarkerEntryList, targetVendorId);
    }

}
