/*
 * Edits permissions whose available types always come from the template marker held since
 * construction. The two initialize overloads pass a vendor id and permissions, taken from either a
 * VendorPermissions or a Marker, to the base initialize. getSettingsForSave combines the edited
 * permissions with a vendor id chosen by buildCurrentVendorId. It wraps them, with the enabled
 * flag, in a PermissionsInfo whose format version follows that flag.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.FormatVersion;

/**
 * A PermissionsEditor whose permission types come from a template marker.
 */
public class FilePermissionsEditor extends PermissionsEditor
{
    private TemplateMarker templateMarker;

    public FilePermissionsEditor(ManagerInstance manager,
                                 TemplateMarker templateMarker,
                                 ProcessIdentity processIdentity,
                                 LicensingConfiguration licensingConfiguration)
    {
        super(manager, processIdentity, licensingConfiguration);
        this.templateMarker = templateMarker;
    }

    public void initialize(VendorPermissions permissionsToEdit, boolean permissionsCurrentlyEnabled)
    {
        super.initialize(permissionsToEdit.getVendorId(), permissionsToEdit.getPermissions(),
                                                permissionsCurrentlyEnabled);
    }

    public void initialize(Marker marker, boolean arePermissionsEnabled)
    {
        super.initialize(marker.getVendorId(), marker, arePermissionsEnabled);
    }
    
    @Override
    protected PermissionsType[] getPermissionTypes(Permissions initialPermissions)
    {
        // The initialPermissions argument is ignored, so the offered types never depend on what
        // was passed to initialize.
        return templateMarker.getPermissionsTypes();
    }

    protected TemplateMarker getTemplateMarker()
    {
        return templateMarker;
    }
    
    /**
     * Chooses the vendor id in three steps: the template marker's vendor when the licensing
     * configuration requires permissions; otherwise the current vendor if vendors are supported
     * and one is set; failing both, the vendor of a newly created General marker.
     */
    private VendorId buildCurrentVendorId()
    {
        if (getLicensingConfiguration().arePermissionsRequired())
            return templateMarker.getVendorId();
        else
        {
            VendorId currentVendor = getCurrentVendor();
            if (supportsVendors() && currentVendor != null)
                return currentVendor;
            else
                return getManager().createMarker(ProcessIdentity.General).getVendorId();
        }               
    }
    
    @Override
    public boolean supportsVendors()
    {
        return License.supportsTargetVendors();
    }

    public PermissionsInfo getSettingsForSave()
    {
        // Returns null when editing is not allowed, so callers must check for null before saving.
        if (!canEdit())
            return null;

        Permissions permissions = buildCurrentPermissions();
        VendorId vendorId = buildCurrentVendorId();
        VendorPermissions vendorPermissions = new VendorPermissions(permissions, vendorId);
        
        return new PermissionsInfo(vendorPermissions, arePermissionsEnabled());
    }

    public class PermissionsInfo
    {
        public VendorPermissions vendorPermissions;
        public boolean arePermissionsEnabled;
        
        public PermissionsInfo(VendorPermissions vendorPermissions, boolean arePermissionsEnabled)
        {
            this.vendorPermissions = vendorPermissions;
            this.arePermissionsEnabled = arePermissionsEnabled;
        }
        
        public FormatVersion getFormatVersion()
        {
            // For example, an enabled flag of true yields WithPermissions and false yields
            // WithoutPermissions.
            if (arePermissionsEnabled)
                return FormatVersion.WithPermissions;
            else
                return FormatVersion.WithoutPermissions;
        
        }
    }
    
    
}
