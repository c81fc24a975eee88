/*
 * Field holding a string; validate checks a candidate string passed in, and isValidCharacter
 * decides, character by character, what may be typed.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public interface TextEditorField extends EditorField
{
    public boolean setValue(String value);
    public String getValue();

    public EditorFieldError validate(String value);
    public boolean isValidCharacter(char charToCheck);
}
