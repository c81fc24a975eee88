package com.callazo.green.common.foundation.pmt.snvt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SnvtTypeLookupTest {
    @Test
    public void looksTypesUpByNumberTextAndFallsBackToSelect() {
        // Lookup goes by the number as text; a name such as "temp", or null, gives Select rather
        // than throwing.
        assertEquals(SnvtType.SNVT_temp, SnvtType.getSnvtType("39"));
        assertEquals("SNVT_temp(39)", SnvtType.SNVT_temp.toString());
        assertEquals(SnvtType.Select, SnvtType.getSnvtType("temp"));
        assertEquals(SnvtType.Select, SnvtType.getSnvtType((String) null));
        assertEquals("Select", SnvtType.Select.toString());
    }
}
