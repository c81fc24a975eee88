/*
 * A text field that only takes digits, through a validation document, and reads and writes its
 * content as an int.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class NumberTextField extends JTextField
{
	public NumberTextField()
	{
		super();
		initialize();
	}

	private NumberTextField(String text)
	{
	}

	private NumberTextField(int columns)
	{
	}

	public NumberTextField(String text, int columns)
	{
	}

	public NumberTextField(Document doc, String text, int columns)
	{
	}

	private void initialize()
	{
		// Only the no-argument constructor reaches this, so only it installs the digit filter.
		setDocument(new NumbersOnlyValidationDocument());
	}

	private class NumbersOnlyValidationDocument extends AbstractValidationDocument
	{

		@Override
		public boolean isValid(char c)
		{
			// Character.isDigit is true for decimal digits of any script, not just 0 to 9.
			return Character.isDigit(c);
		}
	}

	public int getValue()
	{
		String s = getText();
		// Empty text, or digits beyond int range such as "3000000000", make parseInt throw
		// NumberFormatException.
		int i = Integer.parseInt(s);
		return i;
	}

	public void setValue(int value)
	{
		setText(Integer.toString(value));
	}

}
