/*
 * Declares a single check for whether a permissions type is allowed for a marker, given a list of
 * keys, answered as a PermissionResponse.
 */
package com.callazo.green.common.foundation.permissions;

import java.util.List;

interface Authority
{
    PermissionResponse isPermitted(PermissionsType permissionsType, Marker marker, List<Key> keys);
}
