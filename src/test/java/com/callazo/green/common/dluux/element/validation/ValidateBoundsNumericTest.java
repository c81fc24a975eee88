package com.callazo.green.common.dluux.element.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateBoundsNumericTest {
    @Test
    public void lessThanKeepsADecimalBound() {
        ValidateLessThanBoundsNumeric validate = new ValidateLessThanBoundsNumeric("5.9");
        assertTrue(validate.isValid("5.5"));
        assertFalse(validate.isValid("5.9"));
        assertEquals("The value entered must be less than 5.9.", validate.getErrorMessage());
        assertEquals("The value entered must be less than 5.", new ValidateLessThanBoundsNumeric("5").getErrorMessage());
    }

    @Test
    public void greaterThanKeepsADecimalBound() {
        ValidateGreaterThanBoundsNumeric validate = new ValidateGreaterThanBoundsNumeric("5.5");
        assertTrue(validate.isValid("5.7"));
        assertFalse(validate.isValid("5.2"));
        assertEquals("The value entered must be greater than 5.5.", validate.getErrorMessage());
        assertEquals("The value entered must be greater than 5.", new ValidateGreaterThanBoundsNumeric("5").getErrorMessage());
    }
}
