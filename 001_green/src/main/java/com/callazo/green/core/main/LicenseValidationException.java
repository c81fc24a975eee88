/*
 * Carries a license validation error message through the CJRuntimeException base.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJRuntimeException;

public class LicenseValidationException extends CJRuntimeException
{
    public LicenseValidationException(String msg)
    {
        super(msg);
    }
}
