package com.callazo.green.common.foundation.permissions;

public class License
{
    /**
     * The license is created when the class loads. Every static method reads the current instance,
     * so forceReload affects all later calls.
     */
    private static LicenseInstance licenseInstance = forceReload();

    public static boolean isMultiChannel()
    {
        return licenseInstance.isMultiChannel();
    }

    public static boolean isSuperSet()
    {
        return licenseInstance.isSuperSet();
    }

    public static PermissionsId getPermissionsId()
    {
        return licenseInstance.getPermissionsId();
    }

    public static boolean channelIsSupported(Id vendorId)
    {
        return licenseInstance.channelIsSupported(vendorId);
    }

    public static boolean supportsChannels()
    {
        return licenseInstance.supportsChannels();
    }

    /**
     * This gets the super set of all of the permissions allowed by the
     * license.
     *
     * @return the super set permissions types allowed by this product
     */
    public static Permissions getPermissions()
    {
        return licenseInstance.getPermissions();
    }

    /**
     * This method will perform a look up if the specified permission is allowed by this
     * product.
     *
     * @param key the permission key to look for.
     * @return returns true if the permission is allowed and false otherwise
     */
    public static boolean isPermitted(PermissionsType key)
    {
        return licenseInstance.isPermitted(key);
    }

    /**
     * This gets ALL of the permissions types supported by this product.
     *
     * @return PermissionsTypes[] list of the permissions types supported.
     */
    public static PermissionsType[] getPermissionsTypes()
    {
        return licenseInstance.getPermissionsTypes();
    }

    /**
     * This method returns true if the license deems permissions as required.
     *
     * @return true if the license states permissions are used
     */
    public static boolean hasLicensePermissions()
    {
        return licenseInstance.hasLicensePermissions();
    }

    /**
     * Checks if it is ok for the user to edit target vendor ids.
     *
     * @return true if the user may edit target vendor ids
     */
    public static boolean supportsTargetVendors()
    {
        return licenseInstance.supportsTargetVendors();
    }

    /**
     * Replaces the license instance with a newly created one.
     *
     * @return the new instance of the license
     */
    public static LicenseInstance forceReload()
    {
        // There is no synchronization, so other threads may briefly still see the old instance.
        licenseInstance = new LicenseInstance();
        return licenseInstance;
    }

    /**
     * The license instance that represents the current State of the license
     * object.
     *
     * @return current version of the license instance
     */
    public static LicenseInstance getLicenseInstance()
    {
        return licenseInstance;
    }
}
