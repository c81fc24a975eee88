package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

import java.util.List;

class DefaultAuthority implements Authority
{
    public PermissionResponse isPermitted(PermissionsType permissionsType, Marker marker, List<Key> keys)
    {
        // All three license checks must pass before the author, marker or keys are consulted;
        // otherwise permission is always denied.
        if (License.isPermitted(permissionsType) && License.getPermissionsId()!=null && License.supportsChannels())
        {
            // The author match comes first, so the author is permitted even when the marker's
            // value is false.
            if (License.getPermissionsId().equals(marker.getAuthorId()))
                return new PermissionResponse((true)); // Original author of server data always
                                                       // has permissions.
            else if (marker.getPermissionsValue(permissionsType) && License.channelIsSupported(marker.getSupportedVendors()))
                return new PermissionResponse((true)); // If value is true and this channel is supported
                                                       // then permit.

            return checkKeysForPermission(permissionsType, marker, keys);
        }
        return new PermissionResponse(false);
    }

    /**
     * Keys are tried in list order and the first granting key is returned with the response; an
     * empty list denies.
     */
    private PermissionResponse checkKeysForPermission(PermissionsType permissionsType, Marker marker, List<Key> keys)
    {
        for (Key key : keys)
        {
            List<Id> ownerIds= key.getOwnerIds();
            SupportedVendors markerVendors = marker.getSupportedVendors();
            if(keyAndMarkerHaveSameOwner(marker, ownerIds, markerVendors))
            {
                if (key.getPermissionsValue(permissionsType)&&   // Permit if the value is true
                                keyAllowIdMatchesOurId(marker, key))// and if this channel is specified
                                                                    //in the allow Id.
                    return new PermissionResponse(true, key);
            }
        }
        return new PermissionResponse(false);
    }

    private boolean keyAndMarkerHaveSameOwner(Marker marker, List<Id> ownerIds, SupportedVendors markerVendors)
    {
        // Any one of the three owner tests is enough, so a marker from the trusted id matches
        // every key's owners.
        return (ownerIds.contains(marker.getAuthorId()) // Author id in Key is in Marker Id list
            || markerVendors.atLeastOneIdInList(ownerIds)  // Marker has a vendor id in Key's owner ids
            || PermissionsType.trustedPermissionsId.equals(marker.getAuthorId())); // Marker is from Trusted
    }

    private boolean keyAllowIdMatchesOurId(Marker marker, Key key)
    {
        boolean isPermittedId = false;
        List<Id> allowIds = key.getAllowIds();
        // The loop does not stop at the first match; the outcome is the same, only the work
        // differs.
        for (Id allowId : allowIds)
        {
            if (License.getPermissionsId().equals(allowId)) // Allow Id is user's permission id.
                isPermittedId = true;
            else if (allowId instanceof VendorId && License.channelIsSupported((VendorId)allowId)) // Allow id is vendor id.
                    isPermittedId = true;
        }
        // A matching allow id alone is not enough; the key must also cover this marker's source
        // type or file.
        return (isPermittedId && keyAppliesToMarker(marker, key));
    }

    private boolean keyAppliesToMarker(Marker marker, Key key)
    {
        Key.KeyFile[] keyFiles = key.getKeyFiles();
        boolean hasKeyFiles = keyFiles.length>0;

        SourceType[] sourceTypes = key.getSourceTypes();
        boolean hasSourceTypes = sourceTypes.length>0;

        boolean doesKeyApply = false;
        // Source types take precedence: when a key has any, its key files are ignored.
        if(hasSourceTypes)
        {
            if (SourceType.containsSourceType(sourceTypes, marker.getSourceType()))
                doesKeyApply = true;
        }
        else if (hasKeyFiles)
        {
            if (Key.KeyFile.containsUUID(keyFiles, marker.getUUID()))
            {
                doesKeyApply = true;
            }
        }
        else
        {
            // A key with neither source types nor key files applies to every marker.
            doesKeyApply=true;
        }

        return doesKeyApply;
    }

}
