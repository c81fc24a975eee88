package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * ValidateLessThanBoundsAlphanumeric implementation for the Validate interface checks to be sure that a supplied value is less than the
 * boundary value originally passed into the constructor.
 * @see Validate
 *
 */
public class ValidateLessThanBoundsAlphanumeric implements Validate {
	private String boundaryValue;

	private static final String INVALID_MESSAGE = "The value entered must be less than ''{0}''.";

	/**
	 * Alphanumeric version of getErrorMessage
	 */
	public String getErrorMessage(){
		// The doubled quotes in the pattern print literal single quotes around the boundary.
		String message = MessageFormat.format(INVALID_MESSAGE, new String[] {boundaryValue});
		return message;
	}

	public ValidateLessThanBoundsAlphanumeric(String boundaryValue){
		this.boundaryValue = boundaryValue;
	}
/**
 * isValid compares 2 values to determine whether the input value is less than the boundary value.
 * @see Validate
 */
	public boolean isValid(String valueToTest){

		// The comparison is lexicographic, so with boundary "9" the value "10" passes as less.
		if(valueToTest.compareTo(boundaryValue) < 0){
			return true;
		} else return false;
	}

}
