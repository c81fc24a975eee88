package com.callazo.green.common.foundation.permissions;

/**
 * The standard permissions editor. Its template marker supplies both the vendor id
 * and the permissions it is initialized with.
 */
public class DefaultPermissionsEditor extends FilePermissionsEditor
{
    /**
     * This creates a DefaultPermissionsEditor with an explicitly specified 
     * LicensingConfiguration.
     */
    public DefaultPermissionsEditor(ManagerInstance manager,
                                    TemplateMarker templateMarker,
                                    ProcessIdentity processIdentity,
                                    LicensingConfiguration licensingConfiguration)
    {
        super(manager, templateMarker, processIdentity, licensingConfiguration);
    }

    /**
     * Uses the template marker for both the vendor id and the initial permissions, so both always
     * come from the same marker.
     */
    public void initialize(boolean permissionsCurrentlyEnabled)
    {
        super.initialize(getTemplateMarker().getVendorId(), getTemplateMarker(), permissionsCurrentlyEnabled);
    }
}
