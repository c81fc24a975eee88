package com.callazo.green.comm;

import com.callazo.green.common.CJException;

/**
 * This exception is thrown when an Address is specified for a channel when it is not unique.  Thus it cannot be used to
 * discover the BACnet device that is associated with this address.
 *
 */
public class AddressNotUniqueException extends CJException
{
    /**
     * The AddressNotUniqueException provides information about attempts to use an address for recovery of a device ID when the address is not unique.
	 * @param msg The message to display.
     */
    public AddressNotUniqueException(String msg)
    {
        // The message is passed through unchanged to CJException.
        super(msg);
    }
}
