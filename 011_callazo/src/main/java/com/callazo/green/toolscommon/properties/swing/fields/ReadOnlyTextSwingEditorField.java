/*
 * Shows a text value without allowing edits: the field is created non-editable and stays so,
 * whatever enabled state the model reports.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import javax.swing.JTextField;

public class ReadOnlyTextSwingEditorField extends TextSwingEditorField
{

	public ReadOnlyTextSwingEditorField(String fieldName)
	{
		super(fieldName);
	}

	protected JTextField createTextField()
	{
		JTextField textField = super.createTextField();
		textField.setEditable(false);
		
		return textField;
	}
	
	/**
	 * Ignores the argument, so a model that is enabled still cannot make this field editable.
	 */
	protected void enableTextField(boolean enabled)
	{
		super.enableTextField(false);
	}
}
