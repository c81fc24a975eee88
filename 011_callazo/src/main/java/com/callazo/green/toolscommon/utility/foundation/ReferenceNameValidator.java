/*
 * Validates reference names against a length limit, a character set, a lower-case rule, reserved
 * words and an optional leading '#' that marks a global name. It also derives candidate names from
 * free text. validateReferenceNameFully runs the content checks, then the reserved-word check,
 * then validateAmoungSiblings, and stops at the first error. Subclasses can change the symbol set,
 * the length limit and the sibling check through overridable methods. The type parameter is only
 * carried through to that sibling check.
 */
package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.CJIO;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class ReferenceNameValidator<SiblingValidatorData>
{
    public static final char GLOBAL_REFERENCE_NAME_CHARACTER = '#';
    protected static final String GLOBAL_REFERENCE_NAME_CHARACTER_STRING = new String(new char[] {GLOBAL_REFERENCE_NAME_CHARACTER});
    /**
     * The symbols accepted besides letters and digits are underscore, dash and the global marker.
     * Both validation and generation read them through getValidSymbolCharacters, so an override
     * changes both.
     */
    protected static final String VALID_CHARACTERS_REFERENCE_NAME = "_-" + GLOBAL_REFERENCE_NAME_CHARACTER;
    protected static final int REFERENCE_NAME_MAXIMUM_LENGTH = 40;

    // Reserved words
    protected static final String[] RESERVED_REFERENCE_NAMES = {
            "program",
            "phantom"
    };


    private String fieldName;
    private boolean allowsGlobalReferenceNames;

    public ReferenceNameValidator(String fieldName, boolean allowsGlobalReferenceNames)
    {
        this.fieldName = fieldName;
        this.allowsGlobalReferenceNames = allowsGlobalReferenceNames;
    }

    /**
     * A space always fails, and any letter (upper-case included) or digit passes. Anything else
     * passes only if it is in the symbol set, so '#' passes here whatever
     * allowsGlobalReferenceNames says. Where '#' may appear is enforced later, in
     * validateReferenceNameContent.
     */
    public boolean isValidCharacter(char c)
    {
        // Spaces are never allowed
        if (c == ' ')
        {
            return false;
        }
        else if (Character.isLetter(c))
        {
            return true;
        }
        else if (Character.isDigit(c))
        {
            return true;
        }
        else
        {
            String validSymbolCharacters = getValidSymbolCharacters();
            if (validSymbolCharacters.indexOf(c) != -1)
            {
                return true;
            }
        }

        return false;
    }

    protected String getValidSymbolCharacters()
    {
        return VALID_CHARACTERS_REFERENCE_NAME;
    }

    /**
     * Each check runs only while no error has been found. The length check goes first because it
     * also rejects null and empty names, which makes the charAt(0) below safe.
     */
    public EditorFieldError validateReferenceNameContent(String referenceName)
    {
        EditorFieldError error;

        error = validateReferenceNameLength(referenceName);
        if (error == null)
        {
            // Cannot start with a digit.
            if (Character.isDigit(referenceName.charAt(0)))
            {
                error = new BasicEditorFieldError("The " + getFieldName() + " cannot start with digits.", ErrorLevel.Fatal);
            }

            if (error == null)
            {
                // Pound symbol or no pound symbol...
                if (allowsGlobalReferenceNames())
                {
                    // Cannot have a pound symbol anywhere but at the beginning.
                    if (referenceName.indexOf(GLOBAL_REFERENCE_NAME_CHARACTER_STRING, 1) != -1)
                    {
                        // The search starts at index 1, so a leading '#' is allowed. For "#ab#c",
                        // the second '#' at index 3 triggers this error.
                        error = new BasicEditorFieldError("\'" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "\' is only allowed as the first character to indicate global " + getFieldName() + ".", ErrorLevel.Fatal);
                    }

                    // ...and the reference name can't be root global by itself
                    if (referenceName.equals(GLOBAL_REFERENCE_NAME_CHARACTER_STRING))
                    {
                        // "#" on its own passes the previous test, because there is no '#' after
                        // index 0, so it is caught here. This error is built without an explicit
                        // level.
                        error = new BasicEditorFieldError("A reference name cannot be only \'" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "\'");
                    }
                }
                else // don't allow pound symbol
                {
                    // When global names are off, any '#' is rejected, even a leading one, with the
                    // same message used for other invalid characters.
                    if (referenceName.indexOf(GLOBAL_REFERENCE_NAME_CHARACTER_STRING) != -1)
                    {
                        error = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", ErrorLevel.Fatal);
                    }
                }

                if (error == null)
                {
                    // The helper receives the subclass's symbol set. The message mentions pound
                    // signs only when global names are allowed.
                    if (!CJIO.doOnlyLegalCharactersExistInString(referenceName, getValidSymbolCharacters(), true, true, true))
                    {
                        if (allowsGlobalReferenceNames())
                        {
                            error = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, dashes, and pound signs are allowed.", ErrorLevel.Fatal);
                        }
                        else
                        {
                            error = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", ErrorLevel.Fatal);
                        }
                    }

                    if (error == null)
                    {
                        // Runs last, so an otherwise valid name with a capital letter gets this
                        // message. Non-letters are ignored by this test.
                        if (!areAllCharactersLowerCase(referenceName))
                        {
                            error = new BasicEditorFieldError("All characters must be lower-case.");
                        }
                    }
                }
            }
        }

        return error;
    }

    /**
     * Null or empty input gives the required-field error. Example: 42 characters against a limit
     * of 40 gives overage 2 and the plural message, while exactly 40 passes.
     */
    protected EditorFieldError validateReferenceNameLength(String referenceName)
    {
        if (referenceName != null && referenceName.length() != 0)
        {
            int maximumAllowedCharacters = getMaximumAllowedCharacters();
            if (referenceName.length() > maximumAllowedCharacters)
            {
                int overage = referenceName.length() - maximumAllowedCharacters;

                if (overage == 1)
                {
                    return new BasicEditorFieldError("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is 1 character too long.", ErrorLevel.Fatal);
                }
                else
                {
                    return new BasicEditorFieldError("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is " + overage + " characters too long.", ErrorLevel.Fatal);
                }
            }
		}
		else
		{
			return new BasicEditorFieldError("The " + getFieldName() + " is a required field.", ErrorLevel.Fatal);
		}

        return null;
    }

    public int getMaximumAllowedCharacters()
    {
        return REFERENCE_NAME_MAXIMUM_LENGTH;
    }

    /**
     * Content errors come back first. Only a name that passes the content checks is tested against
     * the reserved list and its siblings.
     */
    public EditorFieldError validateReferenceNameFully(String referenceName, SiblingValidatorData siblingValidatorData)
    {
        EditorFieldError error;

        error = validateReferenceNameContent(referenceName);

        if (error == null)
        {
            // Content validation already rejects capital letters, so only the lower-case forms
            // "program" and "phantom" reach this case-insensitive check.
            if (isReservedWebCrtlWord(referenceName))
            {
                error = new BasicEditorFieldError("\"{0}\" is a reserved word and cannot be used as a " + getFieldName() + ".", ErrorLevel.Fatal, referenceName);
            }

            if (error == null)
            {
                boolean isGlobal = referenceName.startsWith(GLOBAL_REFERENCE_NAME_CHARACTER_STRING);
                error = validateAmoungSiblings(referenceName, siblingValidatorData, isGlobal);
            }
        }

        return error;
    }

    protected String getFieldName()
    {
        return fieldName;
    }

    protected boolean allowsGlobalReferenceNames()
    {
        return allowsGlobalReferenceNames;
    }


    /**
     * Returns null here, so no sibling conflict is reported. An override receives
     * siblingValidatorData exactly as passed to validateReferenceNameFully.
     */
    public EditorFieldError validateAmoungSiblings(String name, SiblingValidatorData siblingValidatorData, boolean isGlobal)
    {
        return null;
    }


    private boolean isReservedWebCrtlWord(String referenceName)
    {
        for (int index = 0; index < RESERVED_REFERENCE_NAMES.length; index++)
        {
            if (referenceName.equalsIgnoreCase(RESERVED_REFERENCE_NAMES[index]))
            {
                return true;
            }
        }

        return false;
    }

    // True if all of the characters are lower-case or non-letters.
    public boolean areAllCharactersLowerCase(String referenceName)
    {
        for (int index = 0; index < referenceName.length(); index++)
        {
            char character = referenceName.charAt(index);

            if (Character.isLetter(character))
            {
                if (!Character.isLowerCase(character))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads source characters one by one. Whitespace becomes '_', characters the helper accepts
     * are kept, and all others are dropped. The result is then prefixed, truncated and
     * lower-cased.
     */
    public String generateReferenceNameBasedOnText(String sourceText, boolean useGlobalReferenceName)
    {
        if (sourceText.isEmpty())
        {
            // Source is empty, so don't generate one.
            return "";
        }

        int maximumLength = getMaximumAllowedCharacters();

        StringBuilder referenceNameBuffer = new StringBuilder(sourceText.length());

        int displayNameIndex = 0;
        // The limit applies to the source index, not the buffer length, so dropped characters
        // still use up the budget. Text past index 39 is never read.
        while (true)
        {
            // Didn't violate the max allowed length yet?
            if (displayNameIndex >= sourceText.length() || displayNameIndex >= maximumLength)
            {
                break;
            }

            char currentCharacter = sourceText.charAt(displayNameIndex);

            if (Character.isWhitespace(currentCharacter))
            {
                referenceNameBuffer.append('_');
            }
            else if (CJIO.doOnlyLegalCharactersExistInString(String.valueOf(currentCharacter), getValidSymbolCharacters(), true, true, true))
            {
                // not the first character (or what the reference name would be if this one is removed)
                // ...and the character is the 'global reference name' character...
                if ((referenceNameBuffer.length() != 0) && (GLOBAL_REFERENCE_NAME_CHARACTER_STRING.indexOf(currentCharacter)) != -1)
                {
                    // Certain characters can be used in reference names but cannot be used at the start of a reference name.
                    referenceNameBuffer.append('_');
                }
                else
                {
                    referenceNameBuffer.append(currentCharacter);
                }
            }

            displayNameIndex++;
        }

        // Check the first character to make sure we are starting with a character (digits not allowed at the beginning)
        if (referenceNameBuffer.length() > 0)
        {
            char firstCharacter = referenceNameBuffer.charAt(0);
            // Reads the field directly rather than calling allowsGlobalReferenceNames(), so an
            // override of that method does not affect generation. When the '#' prefix is
            // requested, the leading-digit fix is skipped because the digit is no longer first.
            if (useGlobalReferenceName && allowsGlobalReferenceNames)
            {
                // starting with a pound sign?
                if (firstCharacter != GLOBAL_REFERENCE_NAME_CHARACTER)
                {
                    // no? add the pound character.
                    referenceNameBuffer.insert(0, GLOBAL_REFERENCE_NAME_CHARACTER);
                }

            }
            else if (Character.isDigit(firstCharacter))
            {
                // Example: a buffer "7_x" becomes "_7_x".
                referenceNameBuffer.insert(0, '_');
            }

            // A prefix can push the buffer one past the limit. A 40-character buffer with '#' or
            // '_' inserted becomes 41 and loses its last character here.
            if (referenceNameBuffer.length() > maximumLength)
            {
                referenceNameBuffer.setLength(maximumLength);
            }
        }


        // Lower-casing happens last, so capitals in the source cannot fail the lower-case check.
        return referenceNameBuffer.toString().toLowerCase();

    }
}
