package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

public class LengthValidator extends BaseValidator implements Validate {

	/**
	 * the maximum length to be retained in the computable object.  If a String value is greater than this length, then this is considered invalid.
	 */
	private int length = Integer.MAX_VALUE;

  public LengthValidator(JComponent component, int length){
    // No character set is passed, so only the length rule applies.
    super(component, null, false);
    this.length = length;
  }

	/**
	 * isValid validates input String based on a valid maximum length
	 * @param	inputString - String to be validated
	 * @return	boolean - the status of the validation result<br>
	 * 										true = ok<br>
	 * 										false = bad data
	 */
  public boolean isValid(String inputString){
		boolean inputIsValid = false;

		// A length equal to the limit is accepted; with a limit of 5, "abcde" passes and "abcdef"
		// fails.
		if(inputString.length() <= length){
			inputIsValid = true;
		}
		if(inputIsValid == true){
			hideValidationTip();
		} else {
			popupValidationTip("cannot exceed "+length+" characters");
		}
		return inputIsValid;
  }

	public String getErrorMessage() {
	    return "";
	}
}
