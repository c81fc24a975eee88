package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * DecimalValidator implements a validation class for decimal type data.<br>
 * This class accepts any decimal value that is parseable in the Java argument<br>
 * i.e. ( -4, 3.0292, .567, 637.0 ) will all pass.
 */
public class DecimalValidator extends BaseValidator {

	/**
	 * Constructor for DecimalValidator.
	 * @param component - the component which is using this validator
	 * @param	characterSet - a string which contains the set of characters used in allowing(true) or disallowing(false) characters.
	 * @param allowCharacters - a boolean indicating whether or not all characters in the characterSet will be allowed or none.
	 */
	public DecimalValidator(JComponent component, String characterSet, boolean allowCharacters){
		super(component, characterSet, allowCharacters);
	}

	/* (non-Javadoc)
	 * @see Validate#isValid(String)
	 */
	public boolean isValid(String input){
		boolean inputIsValid = false;

		// Float parsing also accepts forms like "1e5", "NaN" or a trailing "f", and a null input
		// throws a NullPointerException that is not caught.
		try {
			Float tempNum = new Float(input);
			String strValue = String.valueOf(tempNum);
			inputIsValid = true;
		} catch(NumberFormatException nfe) { }

		// Retrying with a trailing zero lets partial entries such as "1." or "-." style prefixes
		// pass; "-" alone becomes "-0" and passes.
		if(inputIsValid == false){	// try adding a zero place
			try {
				Float tempNum = new Float(input+"0");
				String strValue = String.valueOf(tempNum);
				inputIsValid = true;
			} catch(NumberFormatException nfe) { }
		}

		if(inputIsValid == true){
			hideValidationTip();
		} else {
			popupValidationTip("decimal only");
		}
		return inputIsValid;
	}

}
