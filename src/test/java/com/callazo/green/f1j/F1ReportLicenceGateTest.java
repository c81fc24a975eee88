package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.main.LicenseException;

import org.junit.Test;

/**
 * The savereport command's Formula One report stays behind the advanced-reporting licence feature:
 * a product without it is refused before any report is read.
 */
public class F1ReportLicenceGateTest
{
    @Test
    public void reportRefusedWithoutTheAdvancedReportingFeature() throws Exception
    {
        CoreTestInstalls.get();
        try
        {
            // Null arguments are enough here, because the licence is checked before any report is
            // read.
            new F1Report(null, null);
            fail("a Formula One report was made without the licence feature");
        }
        catch (LicenseException e)
        {
            assertEquals("Formula One Reports feature is not enabled.", e.getMessage());
        }
    }
}
