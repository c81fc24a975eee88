package com.callazo.green.toolscommon.properties.foundation.fields.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntegerEditorFieldRulesTest {
    /**
     * Accepts 1 to 10.
     */
    private final IntegerEditorField field = new IntegerEditorField(true, "Port", 1, 10);

    @Test
    public void boundsAreInclusive() {
        assertNull(field.validate("1"));
        assertNull(field.validate("10"));
        assertEquals(IntegerEditorField.IntegerErrorCode.OutOfRangeTooLow, field.validate("0").getErrorCode());
        assertEquals(IntegerEditorField.IntegerErrorCode.OutOfRangeTooHigh, field.validate("11").getErrorCode());
    }

    @Test
    public void blankAndNonNumbersAreRefused() {
        assertEquals(IntegerEditorField.IntegerErrorCode.Blank, field.validate("  ").getErrorCode());
        assertEquals(IntegerEditorField.IntegerErrorCode.Blank, field.validate(null).getErrorCode());
        // Surrounding space is not trimmed: " 5" is not a number, while all-blank input counts as
        // Blank.
        assertEquals(IntegerEditorField.IntegerErrorCode.NotANumber, field.validate(" 5").getErrorCode());
        // A value past int range counts as not a number, not as too high.
        assertEquals(IntegerEditorField.IntegerErrorCode.NotANumber, field.validate("99999999999").getErrorCode());
    }
}
