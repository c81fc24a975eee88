package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * AlphabeticValidator implements a validation class for alphabetic data.<br>
 * Valid input is all letters.<br>
 * i.e. abcdefghijklmnopqrstuvwxyz<br>
 * NOTE: it does not allow spaces or punctuation
 * <br><br>
 * @see         Validate
 */
public class AlphabeticValidator extends BaseValidator {

	/**
	 * Constructor for AlphabeticValidator allows an optional field to state which characters
	 * are allowed to be entered into a field.  In addition to the rules for alphabetic<br>
	 * characters, each character entered into a field will be either allowed (allowCharacters = true)<br>
	 * or no characters will be allowed (allowCharacters = false)
	 * @param component - the component which is using this validator
	 * @param	characterSet - a string which contains the set of characters used in allowing(true) or disallowing(false) characters.
	 * @param allowCharacters - a boolean indicating whether or not all characters in the characterSet will be allowed or none.
	 * 													If true, only the characters in the set will be allowed, all others will be excluded.
	 * 													If false, the characters in the set will be excluded and no characters will be allowed.
	 */
	public AlphabeticValidator(JComponent component, String characterSet, boolean allowCharacters){
		super(component, characterSet, allowCharacters);
	}

	/**
	 * isValid validates input String based on the following:
	 * 		Alphabetic characters only.
	 * 		Also, an optional character set check is made if available.
	 * @param	input - String to be validated
	 * @return	boolean - the status of the validation result<br>
	 * 										true = ok<br>
	 * 										false = bad data
	 */
	public boolean isValid(String input){
		boolean inputIsValid = false;

		// An empty string passes this loop, so empty input starts out valid.
		if(isAlphabetic(input) == true){
			inputIsValid = true;
		}
 		// The set check can only add validity when allowCharacters is true, so a string fully in
 		// the set passes even if it has non-letters; when false it can only take validity away.
 		if(isSetCheckNeeded() == true){
				if(allowCharacters == true){
					if(allCharsInTheSet(input) == true){
						inputIsValid = true;
					}
				} else {	// characters are not allowed
					if(anyCharsInTheSet(input) == true){
						inputIsValid=false;
					}
				}
		}
		// The tip is hidden on every valid keystroke so a stale message does not linger after the
		// text is corrected.
		if(inputIsValid == true){
			hideValidationTip();
		} else {
			popupValidationTip("alphabetic only");
		}
		return inputIsValid;
	}

	/**
	 * isAlphabetic determines if the input is alphabetic
	 * @param input - String to be validated
	 * @return boolean if input is alphabetic (returns false if a non-alphabetic character is found)
	 */
	public boolean isAlphabetic(String input){
		// Character.isLetter accepts letters from any script, not only a to z; a null input throws
		// here.
		for(int pos=0; pos<input.length(); pos++){
			if(Character.isLetter(input.charAt(pos)) == false){
				return false;
			}
		}
		return true;
	}
}
