/*
 * Defines the fixed set of permission kinds and decides whether the current licence may use a
 * resource under each kind. A single-marker check goes from isPermitted to the constant's
 * Authority, by default a DelegatingAuthority that vetoes one vendor case and otherwise asks
 * DefaultAuthority. DefaultAuthority consults License first, then the marker's author and its own
 * flags, then the supplied keys. Summary checks run that chain once for a stub built from the
 * driver vendor and once per contained marker, then combine the answers with vendor rules. A
 * trusted id, set once in the static block, is masked by the display helpers, and a marker it
 * authored passes the key ownership test.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.serialize.SourceType;
import com.callazo.green.encryptpermissions.CipherUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link PermissionsType} is not an open enum.
 * There is a fixed number of types of permissions.
 *
 * Each {@link PermissionsType} instance holds a {@link PermissionsType#permissionsName} variable which
 * can be used to look up the permission type of an instance by name.
 *
 * Each {@link PermissionsType} instance holds a {@link PermissionsType#displayName} variable which
 * can be used to identify the permission type of an instance in
 * human applications.
 */
public enum PermissionsType
{
    /**
     * The list after the resource keys names the processes in which a permission applies; see
     * isApplicable.
     */
    PermitUpload( "permit_upload", "Permit Upload", new ResourceKey("permission.permit-upload.title"), new ResourceKey("permissions.permission-denied.upload.message"), Arrays.asList(ProcessIdentity.UploadDownload, ProcessIdentity.Equipment, ProcessIdentity.Views) ),
    PermitDownload( "permit_download", "Permit Download", new ResourceKey("permission.permit-download.title"), new ResourceKey("permissions.permission-denied.download.message"), Arrays.asList(ProcessIdentity.UploadDownload, ProcessIdentity.Equipment, ProcessIdentity.Views) ),
    /**
     * Only one process is given here, so the single-identity constructor wraps it in a list.
     */
    PermitSeeLogic( "permit_view_logic", "Permit View Logic", new ResourceKey("permission.permit-view-logic.title"), new ResourceKey("permissions.permission-denied.viewlogic.message"), ProcessIdentity.Equipment ),
    PermitEdit( "permit_edit", "Permit Edit", new ResourceKey("permission.permit-edit.title"), new ResourceKey("permissions.permission-denied.edit.message"), Arrays.asList(ProcessIdentity.Equipment, ProcessIdentity.Views) );

    /**
     * Matched exactly by getPermissionsType, so it must stay unique across constants.
     */
    private String permissionsName;

    String getName()
    {
        return permissionsName;
    }

    /**
     * Shown in place of the trusted id or its author name wherever an id is displayed.
     */
    private static final String PROTECTED = "*protected*";

    private String displayName;

    String getDisplay()
    {
        return displayName;
    }

    private ResourceKey titleResourceKey;

    public ResourceKey getTitleResourceKey()
    {
        return titleResourceKey;
    }

    private ResourceKey deniedMessageResourceKey;

    ResourceKey getDeniedMessageResourceKey()
    {
        return deniedMessageResourceKey;
    }

    /**
     * The constructor always overwrites this initial empty list with the list passed to it.
     */
    private List<ProcessIdentity> processIdentities = new ArrayList<>();

    private Authority authority;

    /**
     * Ciphered text, turned into trustedPermissionsId by the static block.
     */
    private static final String idSeed = "83A105A322DFFA24BFFDE3AE1ECE3ACDD428B1BA57D7DE02";

    private static PermissionsId trustedPermissionsId;

    /**
     * If getClearText throws, the trace is printed and trustedPermissionsId stays null for the
     * life of the class.
     */
    static
    {
        try
        {
            trustedPermissionsId = new PermissionsId( CipherUtility.getClearText( idSeed, "CIPHER_KEY_PLACEHOLDER" ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns a masked PermissionsId when given the trusted id, and otherwise the id unchanged.
     */
    static Id getDisplayableId( Id id )
    {
        if ( id.equals( trustedPermissionsId ) )
            return new PermissionsId( PROTECTED );
        else
            return id;
    }
    /**
     * Same masking as getDisplayableId, applied to an author name paired with the id.
     */
    static String getDisplayableName( Id id, String author )
    {
        if ( id.equals( trustedPermissionsId ) )
            return PROTECTED;
        else
            return author;
    }

    /**
     * True when the installed licence itself carries the trusted id.
     */
    static boolean isTrusted()
    {
        return License.getPermissionsId().equals( trustedPermissionsId );
    }

    public enum PermissionsFilter
    {
        All,
        ApplicationSpecific
    }

    PermissionsType( String permissionsName, String displayName, ResourceKey titleResourceKey, ResourceKey deniedMessageResourceKey, ProcessIdentity processIdentity )
    {
        // A single process identity is wrapped in a one-element list, so the constructors behave
        // alike.
        this( permissionsName, displayName, titleResourceKey, deniedMessageResourceKey, Arrays.asList(processIdentity), new DelegatingAuthority() );
    }

    PermissionsType( String permissionsName, String displayName, ResourceKey titleResourceKey, ResourceKey deniedMessageResourceKey, List<ProcessIdentity> processIdentities )
    {
        // Each constant built here gets its own DelegatingAuthority instance.
        this( permissionsName, displayName, titleResourceKey, deniedMessageResourceKey, processIdentities, new DelegatingAuthority() );
    }

    PermissionsType( String permissionsName, String displayName, ResourceKey titleResourceKey, ResourceKey deniedMessageResourceKey, List<ProcessIdentity> processIdentities, Authority permitProvider )
    {
        this.permissionsName = permissionsName;
        this.displayName = displayName;
        this.titleResourceKey = titleResourceKey;
        this.deniedMessageResourceKey = deniedMessageResourceKey;
        this.processIdentities = processIdentities;
        this.authority = permitProvider;
    }

    /**
     * Linear scan over all constants. An unknown name, including null, ends in a RuntimeException
     * rather than a null return.
     */
    public static PermissionsType getPermissionsType( String name )
    {
        PermissionsType[] permissionsTypes = values();

        for ( PermissionsType permissionsType : permissionsTypes )
            if ( permissionsType.getName().equals( name ) )
                return permissionsType;

        throw new RuntimeException( "PermissionsType.getPermissionsType( String name ): name '" + name + "' not defined!" );
    }

    PermissionResponse isPermitted( Marker marker, List<Key> keys )
    {
        return authority.isPermitted( this, marker, keys );
    }

    /**
     * At least one summary marker is required, and a null marker counts as permitting. Example:
     * the device marker is denied, but the download marker permits, the device marker is not
     * derived from source markers, and both share a driver vendor, so the answer is true. When the
     * device marker is null, reaching the else branch means the download marker was denied, so the
     * dereference there is never hit.
     */
    boolean isPermitted( FromDeviceSummaryMarker deviceSummaryMarker, ForDownloadSummaryMarker downloadSummaryMarker, List<Key> keys )
    {
        if ( deviceSummaryMarker == null && downloadSummaryMarker == null )
            throw new RuntimeException( "Both summary markers can not be null!" );

        boolean doesDeviceSummaryMarkerPermit = deviceSummaryMarker == null || doesSummaryMarkerPermit( deviceSummaryMarker, keys );
        boolean doesDownloadSummaryMarkerPermit = downloadSummaryMarker == null || doesSummaryMarkerPermit( downloadSummaryMarker, keys );

        if ( doesDeviceSummaryMarkerPermit && doesDownloadSummaryMarkerPermit )
            return true;
        else if ( doesDownloadSummaryMarkerPermit && downloadSummaryMarker != null && !deviceSummaryMarker.isDerivedFromSourceMarkers() && deviceSummaryMarker.getDriverVendorId().equals( downloadSummaryMarker.getDriverVendorId() ) )
            return true;

        return false;
    }

    /**
     * The driver check runs first because it seeds isSourcePermitted. Example: driver denied and
     * not derived gives false whatever the markers say. Driver permitted, every marker permitted,
     * source vendor differing from driver vendor and no super key gives false, while a super key
     * from any check gives true. Driver denied but derived, every marker permitted and vendors
     * equal lets the driver count as permitted, so the result is true.
     */
    private boolean doesSummaryMarkerPermit( SummaryMarker summaryMarker, List<Key> keys )
    {
        boolean isPermitted = false;
        boolean isSuperKeyUsed = false;

        Marker[] markers = summaryMarker.getMarkers();

        PermissionResponse driverVendorPermissionResponse = isDriversVendorIdPermitted( summaryMarker, keys );
        boolean isDriverPermitted = driverVendorPermissionResponse.isPermitted() ;
        isSuperKeyUsed = driverVendorPermissionResponse.isSuperKey();

        boolean isSourcePermitted = isDriverPermitted || summaryMarker.isDerivedFromSourceMarkers();

        for ( Marker marker : markers )
        {
            PermissionResponse permissionResponse = authority.isPermitted( this, marker, keys );
            isSuperKeyUsed |= permissionResponse.isSuperKey();
            // A single denied marker makes the whole source side false.
            isSourcePermitted &= permissionResponse.isPermitted();
        }

        boolean areSourceAndDriverForSameVendorFamily = summaryMarker.getDriverVendorId().equals( summaryMarker.getSourceVendorId() );
        if ( !isDriverPermitted )
            isDriverPermitted =  isSourcePermitted && areSourceAndDriverForSameVendorFamily;

        isPermitted = isSourcePermitted && isDriverPermitted && ( areSourceAndDriverForSameVendorFamily || isSuperKeyUsed );

        return isPermitted;
    }

    /**
     * Builds a stand-alone General marker whose author and vendor are the driver vendor, so the
     * authority judges the driver vendor like any other resource.
     */
    private PermissionResponse isDriversVendorIdPermitted( SummaryMarker summaryMarker, List<Key> keys )
    {
        TemplateMarker driverStubMarker = Manager.createMarker( ProcessIdentity.General );
        driverStubMarker.setAuthorId( new PermissionsId( summaryMarker.getDriverVendorId().getId() ) );
        driverStubMarker.setVendorId( summaryMarker.getDriverVendorId() );

        return authority.isPermitted( this, driverStubMarker.getMarkerInstance( SourceType.Unknown ), keys );
    }

    /**
     * A null or General identity always applies; otherwise the identity must be among the
     * constant's listed processes.
     */
    public boolean isApplicable( ProcessIdentity processIdentity )
    {
        return processIdentity == null || processIdentity == ProcessIdentity.General || processIdentities.contains( processIdentity );
    }


    /**
     * Wraps DefaultAuthority with one veto applied before any licence or key check.
     */
    private static class DelegatingAuthority implements Authority
    {
        private DefaultAuthority defaultAuthority = new DefaultAuthority();

        private static final VendorId carrier = new VendorId("carrier");

        @Override
        public PermissionResponse isPermitted( PermissionsType permissionsType, Marker marker, List<Key> keys )
        {
            // Markers from the carrier vendor older than version 2.0 are never allowed
            // PermitSeeLogic, whatever the keys say.
            if ( marker.getVendorId().equals( carrier ) && marker.getVersion().isEarlierVersion( Version.TWO_ZERO ) && permissionsType == PermitSeeLogic )
                return new PermissionResponse( false );

            return defaultAuthority.isPermitted( permissionsType, marker, keys );
        }
    }


    private static class DefaultAuthority implements Authority
    {
        @Override
        public PermissionResponse isPermitted( PermissionsType permissionsType, Marker marker, List<Key> keys )
        {
            // The licence must grant this type, carry an id and support channels; otherwise
            // nothing else is consulted.
            if ( !License.isPermitted( permissionsType ) || License.getPermissionsId() == null || !License.supportsChannels() )
                return new PermissionResponse( false );

            // The licence holder's own markers are always permitted.
            if ( License.getPermissionsId().equals( marker.getAuthorId() ) )
                return new PermissionResponse( true );

            // A marker that grants the type itself is permitted only if its vendor's channel is
            // supported by the licence.
            if ( marker.getPermissionsValue( permissionsType ) && License.channelIsSupported( marker.getVendorId() ) )
                return new PermissionResponse( true );

            return checkKeys( permissionsType, marker, keys );
        }

        /**
         * Repeats the licence gate, so it also holds when checkKeys is reached by other paths.
         * Returns the first key that matches, so key order decides which key the response carries.
         */
        private PermissionResponse checkKeys( PermissionsType permissionsType, Marker marker, List<Key> keys )
        {
            if ( !License.isPermitted( permissionsType ) || License.getPermissionsId() == null || !License.supportsChannels() )
                return new PermissionResponse( false );

            for ( Key key : keys )
            {
                List<Id> ownerIds = key.getOwnerIds();
                Key.KeyFile[] keyFiles = key.getKeyFiles();
                boolean hasKeyFiles = keyFiles.length > 0;

                SourceType[] sourceTypes = key.getSourceTypes();
                boolean hasSourceTypes = sourceTypes.length > 0;

                // A key applies if it is owned by the marker's author or vendor, or the author is
                // the trusted id, and it grants this type.
                if ( ( ownerIds.contains( marker.getAuthorId()) || ownerIds.contains( marker.getVendorId() ) ||
                        PermissionsType.trustedPermissionsId.equals( marker.getAuthorId() ) ) &&
                        key.getPermissionsValue( permissionsType ) )
                {
                    boolean hasMatchingId = false;

                    // An allow id matches when it is the licence id or a supported channel. Once
                    // one has matched, the flag stays set for the rest of the loop.
                    List<Id> allowIds = key.getAllowIds();
                    for ( Id allowId : allowIds )
                    {
                        if ( License.getPermissionsId().equals( allowId ) )
                            hasMatchingId = true;
                        else if ( License.channelIsSupported( allowId ) )
                            hasMatchingId = true;

                        if ( hasMatchingId )
                        {
                            // Source types take precedence: when a key lists them, its key files
                            // are not consulted, and a key listing neither grants outright.
                            if ( hasSourceTypes )
                            {
                                if ( SourceType.containsSourceType( sourceTypes, marker.getSourceType() ) )
                                    return new PermissionResponse( true, key );
                            }
                            else if ( hasKeyFiles )
                            {
                                if ( Key.KeyFile.containsUUID( keyFiles, marker.getUUID() ) )
                                    return new PermissionResponse( true, key );
                            }
                            else
                                return new PermissionResponse( true, key );
                        }
                    }
                }
            }
            return new PermissionResponse( false );
        }
    }

    private interface Authority
    {
        PermissionResponse isPermitted( PermissionsType permissionsType, Marker marker, List<Key> keys );
    }

}
