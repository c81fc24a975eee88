/*
 * Checks a text field against the six hyphen-separated hex pairs of an Ethernet address.
 * Keystrokes are filtered per character by isValidCharacter, while validate judges the whole
 * value.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

import java.util.regex.Pattern;

public class MACAddressEditorField extends AbstractTextEditorField
{
    private static final String INVALID_MAC_ADDRESS_MESSAGE = "A valid Ethernet address requires six 2-digit hex elements (XX-XX-XX-XX-XX-XX).";

    public MACAddressEditorField(boolean isEnabled)
    {
        super(isEnabled);
    }

    @Override
    public EditorFieldError validate(String value)
    {
        String reg = "(\\p{XDigit}{2}-){5}\\p{XDigit}{2}";
        // Pattern.matches must match the entire value, so "0A-1b-2C-3d-4E-5f" passes, while
        // colons, a seventh pair or a trailing hyphen fail.
        boolean valid = Pattern.matches(reg, value);
        if(!valid)
        {
            return new BasicEditorFieldError(INVALID_MAC_ADDRESS_MESSAGE);
        }
        else
        {
            return null;
        }
    }

    public boolean isValidCharacter(char character)
    {
        return isValidHEXValue(character);
    }

    /**
     * Filters single characters only, so order and count are left to validate.
     */
    public static boolean isValidHEXValue(char newChar)
    {
        String validValues = "abcdefABCDEF-";

        // Character.isDigit accepts any Unicode decimal digit, not only 0 to 9.
        if( (Character.isDigit(newChar)) )
        {
            return true;
        }

        for(int i = 0; i < validValues.length(); i++)

        {
            if(validValues.charAt(i) == newChar)
            {
                return true;
            }
        }

        return false;
    }

}
