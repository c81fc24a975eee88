package com.callazo.green.common.foundation.permissions;

import java.util.List;

/**
 * Class that delegates the work to DefaultAuthority or another class
 * depending on the Marker.
 */
class DelegatingAuthority implements Authority
{
    private DefaultAuthority defaultAuthority = new DefaultAuthority();

    private static final VendorId carrier = new VendorId("carrier");

    /**
     * Checks that the current (running) installation is permitted to perform 
     * the specified operation on the resource described by the marker.
     *
     * @param permissionsType the operation to be performed
     * @param marker the marker that contains the permissions for the
     *                       intended operation.
     * @param keys the keys that may grant the permission.
     * @return the response telling whether the operation is allowed.
     */
    public PermissionResponse isPermitted(PermissionsType permissionsType,
                                          Marker marker,
                                          List<Key> keys)
    {
        // Carrier-active markers older than version two zero never permit seeing logic, regardless
        // of keys or authorship.
        if (marker.getSupportedVendors().isActiveVendor(carrier.toString()) &&
                marker.getVersion().isEarlierVersion(Version.TWO_ZERO) &&
                permissionsType == PermissionsType.PermitSeeLogic)
        {
            return new PermissionResponse(false);
        }
        else
        {
            // Every other request, including other permission types on those old markers, follows
            // the default rules.
            return defaultAuthority.isPermitted(permissionsType, marker, keys);
        }
    }
}
