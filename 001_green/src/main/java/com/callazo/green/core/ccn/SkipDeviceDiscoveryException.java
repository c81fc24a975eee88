package com.callazo.green.core.ccn;

/**This exception is used when needing to skip the discovery for a device
 */
public class SkipDeviceDiscoveryException extends CcnDiscoveryException
{
    /**
     * Carries ERROR_NOT_DEFINED because it marks a skip rather than a real error.
     */
    public SkipDeviceDiscoveryException(){
        super(MSG.ERROR_NOT_DEFINED);
    }
}
