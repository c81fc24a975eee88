package com.callazo.green.addonsupport.xdatabase;

import org.junit.Test;

/**
 * Without a SOAP licence or a developer product the add-on database API is refused.
 */
public class XDatabaseLicenceGateTest {
    @Test(expected = UnsupportedOperationException.class)
    public void withoutALicenceTheApiIsRefused() {
        // This environment has no licence, so getXDatabase must refuse.
        XDatabase.getXDatabase();
    }
}
