/*
 * Provides the shared base for a radio button tied to an EditorField; subclasses decide what
 * choosing the button writes and when it counts as selected. The button is wrapped in a
 * left-justified component, which is what callers lay out and hide. setEditorField registers this
 * UI with the field and syncs it; updateState pushes the field's enabled and selected state to the
 * button; cleanup undoes the registration.
 */
package com.callazo.green.toolscommon.properties.swing.fields.radiobutton;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * A RadioButtonSwingEditorField is a RadioButton component that is aware of EditorFields
 *
 * <br><p>
 */
public abstract class RadioButtonSwingEditorField implements SwingEditorField
{
    private JRadioButton radioButton;
    private ActionListener actionListener;
    private EditorField field;
    private JComponent component;

    public RadioButtonSwingEditorField(String checkBoxText)
    {
        radioButton = new JRadioButton(checkBoxText);
        // The wrapper, not the bare button, is returned by getComponent and hidden when there is
        // no field.
        component = PropertiesUtility.createLeftJustifiedComponent(radioButton);

        // Not attached here; updateState attaches it, so clicks do nothing until a non-null field
        // is set.
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (radioButton.isSelected())
                    setValue();
            }
        };
    }

    protected abstract void setValue();


    protected void setEditorField(EditorField field)
    {
        this.field = field;
        // A null field hides the component, and the updateState below then returns early.
        if (this.field == null)
            component.setVisible(false);
        else
        {
            component.setVisible(true);
            // Registers with the field; cleanup removes the registration again.
            this.field.addEditorFieldUI(this);
        }
        updateState();
    }

    public void updateState()
    {
        if (field == null)
            return;

        // Removing before adding keeps exactly one registration across repeated calls. It also
        // keeps the listener off while the field's state is pushed in.
        radioButton.removeActionListener(actionListener);
        radioButton.setEnabled(field.isEnabled());
        radioButton.setSelected(isSelected());
        radioButton.addActionListener(actionListener);
    }

    protected abstract boolean isSelected();


    public JComponent getComponent()
    {
        return component;
    }

    public void cleanup()
    {
        radioButton.removeActionListener(actionListener);
        // A field that was never set has nothing to unregister.
        if (field != null)
            field.removeEditorFieldUI(this);
    }

    public EditorField getEditorField()
    {
        return field;
    }

    public void requestFocus()
    {
        radioButton.requestFocus();
    }

    /**
     * Package-private so RadioButtonEditorFieldGroup can put the button into its ButtonGroup.
     */
    JRadioButton getRadioButton()
    {
        return radioButton;
    }

    public void setFont(Font font)
    {
        // Set on both the wrapper and the button, since the button carries the visible text.
        component.setFont(font);
        radioButton.setFont(font);
    }
}
