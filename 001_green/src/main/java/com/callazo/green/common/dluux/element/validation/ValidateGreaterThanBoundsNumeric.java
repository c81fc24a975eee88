package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * ValidateGreaterThanBoundsNumeric implementation for the Validate interface checks to be sure that a supplied value is greater than the
 * boundary value originally passed into the constructor.
 * @see Validate
 *
 */
public class ValidateGreaterThanBoundsNumeric implements Validate {
	private int boundaryValue;

	private static final String INVALID_MESSAGE = "The value entered must be greater than {0}.";

	/**
	 * Numeric version of getErrorMessage
	 */
	public String getErrorMessage(){
		String message = MessageFormat.format(INVALID_MESSAGE, new String[] { String.valueOf(boundaryValue) });
		return message;
	}

	public ValidateGreaterThanBoundsNumeric(String boundaryValue){
		// The boundary is truncated to an int, so "5.9" becomes 5; an unparseable string throws
		// from the constructor.
		this.boundaryValue = new Double(boundaryValue).intValue();
	}
	public ValidateGreaterThanBoundsNumeric(double boundaryValue){
		this.boundaryValue = new Double(boundaryValue).intValue();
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
