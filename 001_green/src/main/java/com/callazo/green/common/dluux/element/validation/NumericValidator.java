package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * NumericValidator implements a validation class for numeric data.<br>
 * Valid input is all numeric (0-9).<br>
 * i.e. ( 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 )
 * <br><br>
 */
public class NumericValidator extends BaseValidator {

	/**
	 * Constructor for NumericValidator allows an optional field to state which characters
	 * are allowed to be entered into a field.  In addition to the rules for numeric characters, <br>
	 * each character entered into a field will be either allowed (allowCharacters = true)<br>
	 * or no characters will be allowed (allowCharacters = false)
	 * @param component - the component which is using this validator
	 * @param	characterSet - a string which contains the set of characters used in allowing(true) or disallowing(false) characters.
	 * @param allowCharacters - a boolean indicating whether or not all characters in the characterSet will be allowed or none.
	 * 													If true, only the characters in the set will be allowed, all others will be excluded.<br>
	 * 													If false, the characters in the set will be excluded and no characters will be allowed.<br>
	 */
	public NumericValidator(JComponent component, String characterSet, boolean allowCharacters){
		super(component, characterSet, allowCharacters);
	}

	/**
	 * isValid validates input String based on numeric data
	 * @param	input - String to be validated
	 * @return	boolean - the status of the validation result<br>
	 * 										true = ok<br>
	 * 										false = bad data
	 */
	public boolean isValid(String input){
		boolean inputIsValid = false;

		if(isNumeric(input) == true){
			inputIsValid = true;
		}
		// As with the alphabetic check, an allowed set can make non-digit input valid, while a
		// disallowed set can only reject.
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
		// The tip is hidden on valid input so a previous "numeric only" message clears.
		if(inputIsValid == true){
			hideValidationTip();
		} else {
			popupValidationTip("numeric only");
		}

		return inputIsValid;
	}

	/**
	 * isNumeric determines if the input is numeric
	 * @param input - String to be validated
	 * @return boolean if input is numeric (returns false if a non-numeric character is found)
	 */
	public boolean isNumeric(String input){
		// Character.isDigit accepts digits from any script, not only 0 to 9; empty input passes.
		for(int pos=0; pos<input.length(); pos++){
			if(Character.isDigit(input.charAt(pos)) == false){
				return false;
			}
		}
		return true;
	}

	public String getErrorMessage() {
	    return "";
	}

}
