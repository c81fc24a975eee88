/*
 * Checks a display name typed into an editor field and returns the first problem as a Fatal
 * EditorFieldError, or null when the name passes. The checks run in a fixed order: required,
 * length, forbidden characters, then reserved word. A name that fails several checks gets only the
 * earliest message.
 */
package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class DisplayNameValidator
{
    // Reserved words
    public static final String[] DISPLAY_NAME_RESERVED_NAMES = {
            "phantom",
    };

    // Boundaries
    private static final int DISPLAY_NAME_MAXIMUM_LENGTH = 40;

    // Characters not allowed in a display name
    private static final String DISPLAY_NAME_ILLEGAL_CHARACTERS = "\"\\";

    public String fieldName;
    private boolean isRequired;

    public DisplayNameValidator(String fieldName, boolean isRequired)
    {
        this.fieldName = fieldName;
        this.isRequired = isRequired;
    }

    /**
     * True unless c is a double quote or a backslash. Letters, digits, spaces and every other
     * character pass.
     */
    public boolean isValidCharacter(char c)
    {
        return DISPLAY_NAME_ILLEGAL_CHARACTERS.indexOf(c) == -1;
    }

    public EditorFieldError validate(String name)
    {
        // A blank name fails only when the field is required. An optional empty name falls through
        // every later check and returns null, since it has no overage, no characters and is not a
        // reserved word.
        if (isRequired && name.length() == 0)
        {
            return new BasicEditorFieldError("The " + fieldName + " is a required field.", ErrorLevel.Fatal);
        }

        if (name.length() > DISPLAY_NAME_MAXIMUM_LENGTH)
        {
            // Example: a 43-character name gives overage 3 and the plural message, and 41
            // characters gives the singular one. Exactly 40 characters is accepted.
            int overage = name.length() - DISPLAY_NAME_MAXIMUM_LENGTH;
            if (overage == 1)
            {
                return new BasicEditorFieldError("The " + fieldName + " must be less than " + DISPLAY_NAME_MAXIMUM_LENGTH + " characters long. This is 1 character too long.",
                                                 ErrorLevel.Fatal);
            }
            else
            {
                return new BasicEditorFieldError("The " + fieldName + " must be less than " + DISPLAY_NAME_MAXIMUM_LENGTH + " characters long. This is " + overage + " characters too long.",
                                                 ErrorLevel.Fatal);
            }
        }

        // Uses the same forbidden set as isValidCharacter, so the two agree on which characters
        // are rejected.
        if (doIllegalCharactersExistInString(name, DISPLAY_NAME_ILLEGAL_CHARACTERS))
        {
            return new BasicEditorFieldError("The " + fieldName + " is invalid. It cannot contain quotes or backslashes",
                                             ErrorLevel.Fatal);
        }

        // The comparison ignores case, so "Phantom" is rejected as well as "phantom".
        if (isReservedWebCrtlWord(name, DISPLAY_NAME_RESERVED_NAMES))
        {
            // The name is passed to the error as an extra argument next to the {0} placeholder
            // rather than joined into the text.
            return new BasicEditorFieldError("The " + fieldName + " \'\'{0}\'\' is a reserved word.",
                                             ErrorLevel.Fatal, name);
        }

        return null;
    }

    private boolean doIllegalCharactersExistInString(String source, String illegalCharacters)
    {
        boolean foundIllegalCharacter = false;

        // Stops at the first forbidden character. An empty source returns false.
        for (int index = 0; (index < source.length()) && !foundIllegalCharacter; index++)
        {
            char currentCharacter = source.charAt(index);

            if (illegalCharacters.indexOf(currentCharacter) != -1)
            {
                foundIllegalCharacter = true;
            }
        }
        return foundIllegalCharacter;
    }


    private static boolean isReservedWebCrtlWord(String word, String[] reserved)
    {
        for (int index = 0; index < reserved.length; index++)
        {
            if (word.equalsIgnoreCase(reserved[index]))
            {
                return true;
            }
        }

        return false;
    }
}
