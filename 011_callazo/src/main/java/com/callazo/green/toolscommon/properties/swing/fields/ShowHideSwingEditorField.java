/*
 * Wraps another SwingEditorField and passes each call straight through to it, adding only a way to
 * show or hide its component. The wrapped field keeps its own registration with the model, so
 * updates still reach it directly.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ShowHideSwingEditorField implements SwingEditorField
{
	private SwingEditorField realEditorField;

	public ShowHideSwingEditorField(SwingEditorField realEditorField)
	{
		this.realEditorField = realEditorField;
	}
	
	public JComponent getComponent()
	{
		return realEditorField.getComponent();
	}

	public void cleanup()
	{
		realEditorField.cleanup();
	}

	public EditorField getEditorField()
	{
		return realEditorField.getEditorField();
	}

	public void requestFocus()
	{
		realEditorField.requestFocus();
	}

	public void updateState()
	{
		realEditorField.updateState();
	}

	/**
	 * Hides the component and, when it is a JPanel, each of its direct children. Children nested
	 * more deeply keep their own visibility.
	 */
	public void setVisible(boolean visible)
	{
		JComponent jcomponent = realEditorField.getComponent(); 
		jcomponent.setVisible(visible);
		
		if (jcomponent instanceof JPanel)
		{
			Component[] components = jcomponent.getComponents();
			
			for (Component component : components)
			{
				component.setVisible(visible);
			}
		}		
	}
	
	public SwingEditorField getSwingEditorField()
	{
		return realEditorField;
	}

	public void setFont(Font font)
	{
		realEditorField.setFont(font);		
	}

}
