/*
 * Discovery exception for NO_COMM devices, carrying a message and details.
 */
package com.callazo.green.core.ccn;

public class NoCommDeviceStateException extends CcnDiscoveryException
{
    public NoCommDeviceStateException(MSG msg, String details){
        super(msg, details);
    }
}
