package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * ValidateGreaterThanBoundsNumeric implementation for the Validate interface checks to be sure that a supplied value is greater than the
 * boundary value originally passed into the constructor.
 * @see Validate
 *
 */
public class ValidateGreaterThanBoundsNumeric implements Validate {
	private double boundaryValue;

	private static final String INVALID_MESSAGE = "The value entered must be greater than {0}.";

	/**
	 * Numeric version of getErrorMessage
	 */
	public String getErrorMessage(){
		String message = MessageFormat.format(INVALID_MESSAGE, new String[] { boundaryValue == (long) boundaryValue ? String.valueOf((long) boundaryValue) : String.valueOf(boundaryValue) });
		return message;
	}

	public ValidateGreaterThanBoundsNumeric(String boundaryValue){
		// The boundary keeps its decimal part, so "5.9" stays 5.9; an unparseable string throws
		// from the constructor.
		this.boundaryValue = new Double(boundaryValue).doubleValue();
	}
	public ValidateGreaterThanBoundsNumeric(double boundaryValue){
		this.boundaryValue = new Double(boundaryValue).doubleValue();
	}
/**
 * isValid compares 2 numeric values to determine whether the input value is greater than the boundary value.
 * @see Validate
 */
	public boolean isValid(String valueToTest){
		try {
			// The input keeps its decimal part, so with boundary 5 the value 5.7 passes.
			double doubleValueToTest = new Double(valueToTest).doubleValue();
			return doubleValueToTest > boundaryValue;
		} catch (Exception exc){
			return false;
		}
	}
}
