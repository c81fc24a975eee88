package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * Common number editor field functionality
 */
public abstract class AbstractNumberEditorField extends AbstractTextEditorField {

    protected AbstractNumberEditorField(boolean enabled) {
        // Passes true so a null value is stored as "" rather than null.
        super(enabled, true); // put in empty string if there is not an existing number
    }

    /**
     * Set number value
     *
     * @param value number
     */
    public void setValue(int value) {
        setValue(Integer.toString(value));
    }

    /**
     * Gets the numeric value
     *
     * @return numeric value otherwise -1 if fails conversion
     */
    public int getNumericValue() {
        try {
            // An empty, non-numeric or out-of-int-range value all give -1, which also means a
            // stored value of "-1" cannot be told apart from a failed parse.
            return Integer.parseInt(getValue());
        } catch(NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Only digits pass, so a minus sign or decimal point is rejected by the default check; the
     * decimal helpers below are for subclasses to use.
     */
    public boolean isValidCharacter(char character) {
        return Character.isDigit(character);
    }

    protected boolean isValidDecimalCharacter(char character) {
        if (Character.isDigit(character)) {
            return true;
        }

        // Accepts any number of points; whether the full text is a valid decimal is not checked
        // here.
        return character == '.';
    }

    protected boolean isValidPositiveOrNegativeDecimalCharacter(char character) {
        if (Character.isDigit(character)) {
            return true;
        }

        if (character == '-') {
            return true;
        }

        return character == '.';
    }
}
