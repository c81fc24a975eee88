/*
 * Carries a license error message through the CJException base.
 */
package com.callazo.green.core.main;

import com.callazo.green.common.CJException;

public class LicenseException extends CJException
{
    public LicenseException(String msg)
    {
        super(msg);
    }
}
