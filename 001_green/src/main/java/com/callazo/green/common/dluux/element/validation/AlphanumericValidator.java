package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * AlphanumericValidator implements a validation class which checks the input<br>
 * only against the optional character set.
 * <br><br>
 * @see         Validate
 */
public class AlphanumericValidator extends BaseValidator {

	/**
	 * Constructor for AlphanumericValidator allows an optional field to state which characters
	 * are allowed to be entered into a field.  Each character entered into a field will be<br>
	 * either allowed (allowCharacters = true)<br>
	 * or no characters will be allowed (allowCharacters = false)
	 * @param component - the component which is using this validator
	 * @param	characterSet - a string which contains the set of characters used in allowing(true) or disallowing(false) characters.
	 * @param allowCharacters - a boolean indicating whether or not all characters in the characterSet will be allowed or none.
	 * 													If true, only the characters in the set will be allowed, all others will be excluded.<br>
	 * 													If false, the characters in the set will be excluded and no characters will be allowed.<br>
	 */
	public AlphanumericValidator(JComponent component, String characterSet, boolean allowCharacters){
		super(component, characterSet, allowCharacters);
	}

	/**
	 * isValid validates input String based on the optional character set check, if available.
	 * No validation tip is shown.
	 * @param	input - String to be validated
	 * @return	boolean - the status of the validation result<br>
	 * 										true = ok<br>
	 * 										false = bad data
	 */
	public boolean isValid(String input){
		// With no character set every input passes, and this class never shows or hides a
		// validation tip.
		boolean inputIsValid = true;

 		if(isSetCheckNeeded() == true){
				if(allowCharacters == true){
					if(allCharsInTheSet(input) == false){
						inputIsValid = false;
					}
				} else {	// characters are not allowed
					// When allowCharacters is false, any single character from the set rejects the
					// whole string; empty input always passes.
					if(anyCharsInTheSet(input) == false){
						inputIsValid = true;
					} else {
						inputIsValid=false;
					}
				}
		}
		return inputIsValid;
	}

}
