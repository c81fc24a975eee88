/*
 * Binds one radio button to a BooleanEditorField and to one boolean value. Choosing the button
 * writes that value into the field. The button shows as selected while the field holds that value.
 */
package com.callazo.green.toolscommon.properties.swing.fields.radiobutton;

import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;

public class BooleanRadioButtonSwingEditorField extends RadioButtonSwingEditorField
{
    /**
     * The value this button stands for; a button built with false is selected while the field
     * holds false.
     */
    private boolean triggerValue;
    private BooleanEditorField field;

    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------
    public BooleanRadioButtonSwingEditorField(String checkBoxText, boolean triggerValue)
    {
        super(checkBoxText);
        this.triggerValue = triggerValue;
    }

    /**
     * The associated field 
     * @param field
     */
    public void setBooleanEditorField(BooleanEditorField field)
    {
        // Assigned before the superclass call, because setEditorField runs updateState, which
        // calls isSelected and reads this field.
        this.field = field;
        super.setEditorField(field);
    }

    //----------------------------------------------------------------------------
    // RadioButtonSwingEditorField
    //----------------------------------------------------------------------------

    protected void setValue()
    {
        if (field != null)
        {
            // Called by the superclass listener only when the button becomes selected, so
            // deselection never writes.
            field.setValue(triggerValue);
        }
    }

    @Override
    protected boolean isSelected()
    {
        if (field == null)
            return false;

        // Example: with triggerValue true and a field value of false, this returns false and the
        // button shows unselected.
        return (field.getValue() == triggerValue);
    }


}
