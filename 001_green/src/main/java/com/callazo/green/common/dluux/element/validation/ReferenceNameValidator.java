package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * ReferenceNameValidator implements a validation class for DLUUX Reference Names.
 * Valid input is letters and digits<br>
 * and the following characters<br>	_-#<br><br>
 * A reference name may not start with a digit, and '#' may only appear as the first character.<br>
 * NOTE: it does not allow spaces or any other other punctuation
 * <br><br>
 * @see         Validate
 */
public class ReferenceNameValidator extends BaseValidator {

	/**
	 * Constructor for ReferenceNameValidator allows an optional field to state which characters
	 * are allowed to be entered into a field.  In addition to the rules for reference names, <br>
	 * each character entered into a field will be either allowed (allowCharacters = true)<br>
	 * or no characters will be allowed (allowCharacters = false)
	 * @param component - the component which is using this validator
	 * @param	characterSet - a string which contains the set of characters used in allowing(true) or disallowing(false) characters.
	 * @param allowCharacters - a boolean indicating whether or not all characters in the characterSet will be allowed or none.
	 * 													If true, only the characters in the set will be allowed, all others will be excluded.<br>
	 * 													If false, the characters in the set will be excluded and no characters will be allowed.<br>
	 */
	public ReferenceNameValidator(JComponent component, String characterSet, boolean allowCharacters){
		super(component, characterSet, allowCharacters);

	}

	/**
	 * isValid validates input String based on the reference name rules
	 * @param	input - String to be validated
	 * @return	boolean - the status of the validation result<br>
	 * 										true = ok<br>
	 * 										false = bad data
	 */
	public boolean isValid(String input){
		boolean inputIsValid = false;

		// Character rules and the set check are combined first; the reference name rules below can
		// still reject the result.
		if(isValidCharacter(input) == true){
			inputIsValid = true;
		}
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

		// This runs last so a string allowed by the character set can still be rejected for its
		// position rules.
		if(failedReferenceNameRules(input) == true){
			inputIsValid=false;
		}

		if(inputIsValid == true){
			hideValidationTip();
		} else {
			popupValidationTip("Must conform to rules for reference names");
		}

		return inputIsValid;
	}

	/**
	 * isValidCharacter determines if the input consists only of letters, digits, '_', '-' and '#'
	 * @param input - String to be validated
	 * @return boolean if all characters are valid (returns false if any other character is found)
	 */
	public boolean isValidCharacter(String input){
		for(int pos=0; pos<input.length(); pos++){
			// Letters and digits from any script pass, along with underscore, hyphen and hash.
			if(Character.isLetter(input.charAt(pos))
				|| Character.isDigit(input.charAt(pos))
				|| input.charAt(pos)=='_'
				|| input.charAt(pos)=='-'
				|| input.charAt(pos)=='#' ){
				// ok
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * failedReferenceNameRules determines if the input breaks the reference name rules
	 * @param input - String to be validated
	 * @return boolean true if input starts with a digit or has '#' after the first character
	 */
	public boolean failedReferenceNameRules(String input){

		// Empty input does not fail here, so an empty field is accepted.
		if(input.length() >0 && Character.isDigit(input.charAt(0))){
			return true;
		} else if(input.lastIndexOf('#') > 0){
			return true;
		} else return false;
	}

}
