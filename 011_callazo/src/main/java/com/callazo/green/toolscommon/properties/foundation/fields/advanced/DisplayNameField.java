package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.DisplayNameValidator;

/**
 * This DisplayNameField implements an editor field for strings that are not Reference Names but
 * can be thought of as Display Names, validated by a DisplayNameValidator.
 * This can be used for text fields where there's a desire to validate the value to meet arbitrary
 * constraints.
 */
public class DisplayNameField extends AbstractTextEditorField {

    private String fieldName;
    private DisplayNameValidator displayNameValidator;

    @Override
    public String toString()
    {
        return getFieldName() + ": " + getValue() + dumpErrorForDebugPurposes();
    }

    /**
     * Creates a new DisplayNameField.
     * @param isEnabled       true if the editor should be enabled (initially) and false if the editor should be disabled (read-only).
     */
    public DisplayNameField(String fieldName, boolean isEnabled)
    {
        super(isEnabled, true);

        this.fieldName = fieldName;
        // The validator is built after fieldName is assigned because the default factory reads
        // getFieldName(); an overriding factory runs before any subclass fields are set.
        displayNameValidator = createDisplayNameValidator();
    }

    /**
     * This method allows for a custom display name validator to be added when this class is extended.
     */
    protected DisplayNameValidator createDisplayNameValidator()
    {
        // The field name goes to the validator, so null here when the constructor was given null.
        return new DisplayNameValidator(getFieldName(), true);
    }

    @Override
    public EditorFieldError validate(String value)
    {
        // Validation and per-character filtering both go through the one validator from the
        // constructor, so an override of the factory changes both.
        return displayNameValidator.validate(value);
    }

    @Override
    public boolean isValidCharacter(char character)
    {
        return displayNameValidator.isValidCharacter(character);
    }

    public String getFieldName()
    {
        return fieldName;
    }

}
