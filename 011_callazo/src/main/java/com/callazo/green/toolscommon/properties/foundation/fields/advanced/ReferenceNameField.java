package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

/**
 * This ReferenceNameField implements an editor field for Reference Names. This can be used for text fields
 * where there's a desire to validate the value to meet arbitrary constraints.
 */
public class ReferenceNameField extends AbstractTextEditorField {

    private String fieldName;
    protected ReferenceNameValidator referenceNameValidator;

    @Override
    public String toString()
    {
        return getFieldName() + ": " + getValue() + dumpErrorForDebugPurposes();
    }

    /**
     * Creates a new ReferenceNameField.
     * @param isEnabled       true if the editor should be enabled (initially) and false if the editor should be disabled (read-only).
     */
    public ReferenceNameField(boolean isEnabled)
    {
        // A field made this way has no name, so the validator is created with a null name.
        this(null, isEnabled);
    }

    /**
     * Creates a new ReferenceNameField.
     * @param isEnabled       true if the editor should be enabled (initially) and false if the editor should be disabled (read-only).
     */
    public ReferenceNameField(String fieldName, boolean isEnabled)
    {
        super(isEnabled, true);

        this.fieldName = fieldName;
        // The validator is built after fieldName is assigned because the default factory reads
        // getFieldName(); an overriding factory runs before any subclass fields are set.
        referenceNameValidator = createReferenceNameValidator();
    }

    /**
     * This method allows for a custom reference name validator to be added when this class is extended.
     */
    protected ReferenceNameValidator createReferenceNameValidator()
    {
        return new ReferenceNameValidator(getFieldName(), true);
    }

    @Override
    public EditorFieldError validate(String value)
    {
        // Only the content rules are checked here; character filtering uses the separate
        // isValidCharacter call.
        return referenceNameValidator.validateReferenceNameContent(value);
    }

    @Override
    public boolean isValidCharacter(char character)
    {
        return referenceNameValidator.isValidCharacter(character);
    }

    @Override
    public boolean setValue(String newValue)
    {
        // Capital letters entered into the field are converted to their lowercase variation.
        boolean didChange = false;
        // Any uppercase input is lowered before storing, so the stored value can differ from what
        // was typed.
        if (!referenceNameValidator.areAllCharactersLowerCase(newValue))
        {
            newValue = newValue.toLowerCase();
            didChange = true;
        }

        boolean returnValue = super.setValue(newValue);

        // The UI is told to refresh only when the text was lowered and the set succeeded, so the
        // field shows the stored lowercase text instead of the typed text.
        if (didChange && returnValue)
        {
            fireStateUpdatedNotificationToUI();
        }

        return returnValue;
    }

    protected String getFieldName()
    {
        return fieldName;
    }

}
