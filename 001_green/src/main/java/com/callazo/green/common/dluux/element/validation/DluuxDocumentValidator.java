package com.callazo.green.common.dluux.element.validation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * DluuxDocumentValidator provides the ability to validate data based on a set of rules.
 * This document validator is designed to be applied to a javax.swing.JTextField to
 * measure whether the data in the text field will pass or fail the given rules.
 */
public class DluuxDocumentValidator extends PlainDocument {
	/**
	 * This flag is static, so turning validation off affects every document of this class at once.
	 */
	private	static	boolean VALIDATION_STATUS = true;

	private	Validate[] validators = null;

	/**
	 * Constructor for DluuxDocumentValidator
	 *	@param	validators	an array of Validate objects which will be used to rule on the validity of the data
	 */
	public DluuxDocumentValidator(Validate[] validators){
		this.validators = validators;
	}

	/**
	 * Override the insertString method of a PlainDocument to introduce addition functionality.
	 * @param	offset          - an int equal to the position where the text will be inserted
	 * @param	str							- a String which is to be inserted into the document.
	 * @param	attributes	    - an AttributeSet representing the inserted String
	 */
	public void insertString(int offset, String str, AttributeSet attributes){
		// While validation is off, text is inserted without being checked.
		if(isValidationOn() == true){
			try {
				// The validators see the whole text as it would be after the insert, not just the
				// inserted piece.
				StringBuffer testBuffer = new StringBuffer(getText(0, getLength()));
				testBuffer.insert(offset, str);
				String testString = testBuffer.toString();
				boolean isValid = true;
				// Validators run in array order and stop at the first failure, so later validators
				// do not show their tips.
				for(int valiCount=0; valiCount<validators.length && isValid == true; valiCount++){
					isValid = validators[valiCount].isValid(testString);
				}
				// A rejected insert is dropped silently; the document keeps its previous text.
				if(isValid == true){
					super.insertString(offset, str, attributes);
				}
			} catch(BadLocationException ble){}
		} else {
			try {
				super.insertString(offset, str, attributes);
			} catch(BadLocationException ble){}
		}
	}

	public	static	boolean	isValidationOn()	{	return	VALIDATION_STATUS;	}
	public	static	void	turnValidationOn()	{	VALIDATION_STATUS = true;	}
	public	static	void	turnValidationOff()	{	VALIDATION_STATUS = false;	}
}
