/*
 * Checks the text of a control-program name field and returns the first failing rule as an
 * EditorFieldError, or null when the name passes. The checks run in a fixed order: the inherited
 * length check, then a first character that is not a digit, then no global-reference character at
 * either end, then only allowed characters, then all lower case.
 */
package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.CJIO;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class ControlProgramNameValidator extends ReferenceNameValidator{

    public ControlProgramNameValidator(String fieldName) {
        super(fieldName, false);
    }
    @Override
    public EditorFieldError validateReferenceNameContent(String referenceName){
        // Each later check runs only when the earlier ones returned null. Assuming the length
        // check passes, a name like "9Ab" is reported for its leading digit, not for its
        // upper-case letter.
        EditorFieldError validationResult = validateReferenceNameLength(referenceName);
        if(validationResult==null){
            validationResult = validateNameDoesNotStartWithDigit(referenceName);
            if(validationResult==null){
                validationResult = validateNameContainsPoundInProperLocation(referenceName);
                if(validationResult==null){
                    validationResult = validateOnlyLegalCharactersExistInString(referenceName);
                    if(validationResult ==null && !areAllCharactersLowerCase(referenceName)){
                        // This error uses the one-argument constructor, so its level is whatever
                        // BasicEditorFieldError sets by default, rather than the Fatal passed by
                        // the other checks.
                        validationResult = new BasicEditorFieldError("All characters must be lower-case.");
                    }
                }
            }
        }

        return validationResult;
    }

    private EditorFieldError validateNameDoesNotStartWithDigit(String referenceName) {
        EditorFieldError fieldError = null;
        
        // charAt(0) would throw on an empty string; this is only reached after
        // validateReferenceNameLength returned null.
        if(Character.isDigit(referenceName.charAt(0))){
            fieldError = new BasicEditorFieldError("The "+getFieldName()+" cannot start with digits.", ErrorLevel.Fatal);
        }
        return fieldError;
    }

    private EditorFieldError validateNameContainsPoundInProperLocation(String referenceName) {
        EditorFieldError fieldError = null;

        // A global-reference character in the middle of the name passes here and is left to the
        // legal-character check.
        if(referenceName.startsWith(GLOBAL_REFERENCE_NAME_CHARACTER_STRING) ||
           referenceName.endsWith(GLOBAL_REFERENCE_NAME_CHARACTER_STRING)){
            fieldError = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed..", ErrorLevel.Fatal);
        }

        return fieldError;
    }


    private EditorFieldError validateOnlyLegalCharactersExistInString(String referenceName) {
        EditorFieldError fieldError = null;
        
        if(!CJIO.doOnlyLegalCharactersExistInString(referenceName, getValidSymbolCharacters(), true, true, true)){
            fieldError = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, dashes, and pound signs are allowed.", ErrorLevel.Fatal);
        }


        return fieldError;
    }

}
