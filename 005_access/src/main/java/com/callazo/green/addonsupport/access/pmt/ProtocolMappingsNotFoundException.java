package com.callazo.green.addonsupport.access.pmt;

/**
 * Exception raised if no point mappings could be discovered
 * for a given protocol type.  Raised when AttachedEquipment
 * does not have a {@link Protocol} preference defined, or
 * when the Protocol preference has been set, but the setting
 * was not understood.
 *
 */
public class ProtocolMappingsNotFoundException extends Exception
{
    /**
     * Checked exception, so callers must handle a protocol with no usable mappings.
     */
    public ProtocolMappingsNotFoundException(String message)
    {
        super(message);
    }

    public ProtocolMappingsNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
