package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * ValidateGreaterThanBoundsAlphanumeric implementation for the Validate interface checks to be sure that a supplied value is greater than the
 * boundary value originally passed into the constructor.
 * @see Validate
 *
 */
public class ValidateGreaterThanBoundsAlphanumeric implements Validate {
	private String boundaryValue;

	private static final String INVALID_MESSAGE = "The value entered must be greater than ''{0}''.";

	/**
	 * Alphanumeric version of getErrorMessage
	 */
	public String getErrorMessage(){
		// The doubled quotes in the pattern print literal single quotes around the boundary, for
		// example 'm'.
		String message = MessageFormat.format(INVALID_MESSAGE, new String[] {boundaryValue});
		return message;
	}

	public ValidateGreaterThanBoundsAlphanumeric(String boundaryValue){
		this.boundaryValue = boundaryValue;
	}
/**
 * isValid compares 2 values to determine whether the input value is greater than the boundary value.
 * @see Validate
 */
	public boolean isValid(String valueToTest){

		// String.compareTo is lexicographic by character code, so "10" is less than "9" and
		// uppercase sorts before lowercase.
		if(valueToTest.compareTo(boundaryValue) > 0){
			return true;
		} else return false;
	}

}
