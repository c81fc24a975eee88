package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

import java.util.List;

public class SummaryMarkerPermissionsChecker
{
    /**
     * Returns true only when every non-null marker permits; a null marker counts as permitting,
     * but at least one must be present or a RuntimeException is thrown.
     */
    boolean isPermitted(Authority authority, FromDeviceSummaryMarker deviceSummaryMarker, ForDownloadSummaryMarker downloadSummaryMarker, PermissionsType permissionsType, List<Key> keys) 
    {
        if (deviceSummaryMarker == null && downloadSummaryMarker == null)
        {
            throw new RuntimeException("Both summary markers can not be null!");
        }

        // If one of the summary markers is null, assume it's permitted.
        boolean doesDeviceSummaryMarkerPermit = deviceSummaryMarker == null ||
            doesSummaryMarkerPermit(authority, deviceSummaryMarker, permissionsType, keys);
        boolean doesDownloadSummaryMarkerPermit = downloadSummaryMarker == null ||
            doesSummaryMarkerPermit(authority, downloadSummaryMarker, permissionsType, keys);

        if (doesDeviceSummaryMarkerPermit && doesDownloadSummaryMarkerPermit)
        {
            return true;
        }

        // If the download permits, the device marker has no source markers whose vendors could be
        // validated, and the driver and source are from the same vendor family, then grant permission.
        if (doesDownloadSummaryMarkerPermit && downloadSummaryMarker != null &&
            !deviceSummaryMarker.isDerivedFromSourceMarkers() && deviceSummaryMarker.areSourceAndDriverForSameVendorFamily())
        {
            return true;
        }
        return false;
    }
    /**
     * Source permission starts from the driver result (or from being derived from source markers)
     * and is then ANDed with every marker, so one refusing marker refuses the source.
     */
    private boolean doesSummaryMarkerPermit(Authority authority, SummaryMarker summaryMarker, PermissionsType permissionsType, List<Key> keys)
    {
        Marker[] markers = summaryMarker.getMarkers();
        PermissionResponse driverPermissionResponse = isDriversVendorIdPermitted(authority, permissionsType, summaryMarker, keys);
        boolean isDriverPermitted = driverPermissionResponse.isPermitted();
        boolean isSuperKeyUsed = driverPermissionResponse.isSuperKey();
        boolean isSourcePermitted = isDriverPermitted || summaryMarker.isDerivedFromSourceMarkers();

        for (Marker marker : markers)
        {
            // track if all markers permit an action as well as if super keys are used
            PermissionResponse permissionResponse = authority.isPermitted(permissionsType, marker, keys);
            // Super key use is ORed across the driver check and all markers, so one super key
            // anywhere is enough for the final vendor-list waiver.
            isSuperKeyUsed |= permissionResponse.isSuperKey();
            isSourcePermitted &= permissionResponse.isPermitted();
        }

        /*
          isPermittedToDriver = driverPermissions.isPermitted() ||
              (isPermittedToSource && summaryMarker.areSourceAndDriverForSameVendorFamily())

          isPermitted = isPermittedToSource && isPermittedToDriver &&
              (sourceAndDriverSupportSameVendorList || isSuperKeyUsed)
         */
        boolean areSourceAndDriverForSameVendorFamily = summaryMarker.areSourceAndDriverForSameVendorFamily();

        if (!isDriverPermitted)
        {
            // A driver refused by vendor can still pass when the source is permitted and source
            // and driver share a vendor family.
            isDriverPermitted = isSourcePermitted && areSourceAndDriverForSameVendorFamily;
        }

        // With differing vendor families, permission requires a super key even when both source
        // and driver pass.
        boolean isPermitted = isSourcePermitted && isDriverPermitted && (areSourceAndDriverForSameVendorFamily || isSuperKeyUsed);

        return isPermitted;
    }

    private PermissionResponse isDriversVendorIdPermitted(Authority authority, PermissionsType permissionsType, SummaryMarker summaryMarker, List<Key> keys)
    {
        // Create a general marker carrying the driver's supported vendors to test against
        // the authority.
        TemplateMarker driverStubMarker = Manager.createMarker(ProcessIdentity.General);
        // The author id is the driver vendors' CSV string, so the stub marker is identified by its
        // vendor list.
        driverStubMarker.setAuthorId(new PermissionsId(summaryMarker.getSupportedDriverVendors().toString()));
        driverStubMarker.setSupportedVendors(summaryMarker.getSupportedDriverVendors());
        return authority.isPermitted(permissionsType, driverStubMarker.getMarkerInstance(SourceType.Unknown), keys);
    }
}
