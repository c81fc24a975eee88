/*
 * Makes the radio buttons of several editor fields mutually exclusive.
 */
package com.callazo.green.toolscommon.properties.swing.fields.radiobutton;

import javax.swing.ButtonGroup;

public class RadioButtonEditorFieldGroup
{
    private ButtonGroup buttonGroup = new ButtonGroup();

    public RadioButtonEditorFieldGroup()
    {
        super();
    }

    public void add(RadioButtonSwingEditorField radioButtonSwingEditorField)
    {
        // Uses the package-private getRadioButton, so callers stay in this package.
        buttonGroup.add(radioButtonSwingEditorField.getRadioButton());
    }
}
