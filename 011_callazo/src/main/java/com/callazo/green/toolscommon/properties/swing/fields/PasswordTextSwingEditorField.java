/*
 * Uses a JPasswordField in place of the plain text field, through the createTextField hook it
 * overrides.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Replaces characters with asteriks
 */
public class PasswordTextSwingEditorField extends TextSwingEditorField
{

	public PasswordTextSwingEditorField(String name)
	{
		super(name);
	}
	
	@Override
	protected JTextField createTextField()
	{
		return new JPasswordField();
	}

}
