/*
 * Text field for display only: it is always constructed disabled, accepts any value in validate
 * and rejects every typed character.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

public class ReadOnlyTextEditorField extends AbstractTextEditorField
{
    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Constructor ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public ReadOnlyTextEditorField()
    {
        super(false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Initialization and Validation ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public void initialize(int originalValue, PropertiesEditor propertiesEditor)
    {
        // Converts the number to its decimal string, so 42 becomes "42" and -7 becomes "-7", then
        // uses the string initialize.
        super.initialize(Integer.toString(originalValue), propertiesEditor);
    }

    public EditorFieldError validate(String value)
    {
        // null means no error, so any value passes.
        return null;
    }

    public boolean isValidCharacter(char charToCheck)
    {
        // Returning false for every character blocks all typing.
        return false;
    }
}
