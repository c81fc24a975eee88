package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * Contract for a Swing view bound to an EditorField; cleanup should detach the view from its
 * model.
 */
public interface SwingEditorField extends EditorField.EditorFieldUI
{
	JComponent getComponent();
	void cleanup();	
	EditorField getEditorField();
	void requestFocus();
	
	/**
	 * Sets the font for the display field in this EditorField
	 * 
	 * @param font
	 */
	void setFont(Font font);
}
