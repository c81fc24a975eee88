/*
 * Checks text entered for an integer field and returns null when it is acceptable, or else a
 * BasicEditorFieldError whose IntegerErrorCode names the reason. The checks run in order: blank,
 * not parseable as an int, then outside the inclusive range from minimum to maximum.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;

public class IntegerEditorField extends AbstractNumberEditorField
{
    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Enums ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public enum IntegerErrorCode implements ErrorCode
    {
        OutOfRangeTooHigh,
        OutOfRangeTooLow,

        NotANumber,

        Blank
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Member Data ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    private String name;
    private int minimum;
    private int maximum;

    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Constructor ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public IntegerEditorField(boolean isEnabled, String name, int minimum, int maximum)
    {
        super(isEnabled);

        this.name = name;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Abstract Method Implementations ////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public EditorFieldError validate(String value)
    {
        // Blank means null or only whitespace; name appears only in this message.
        if ( value == null || value.trim().equals("") )
            return new BasicEditorFieldError(this.name + " is a required field.", IntegerErrorCode.Blank);

        int intValue;
        try
        {
            // parseInt does not trim, so " 5" passes the blank check but fails here as NotANumber;
            // text beyond the int range, such as "3000000000", also lands in NotANumber rather
            // than OutOfRangeTooHigh.
            intValue = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            return new BasicEditorFieldError("Not an integer.", IntegerErrorCode.NotANumber);
        }

        if ( intValue < minimum || intValue > maximum )
        {
            // Starts as too high and switches to too low only when the value is below minimum.
            // Example with minimum 1 and maximum 10: "0" gives OutOfRangeTooLow and "11" gives
            // OutOfRangeTooHigh, both with the message Must be between 1 and 10.
            ErrorCode errorCode = IntegerErrorCode.OutOfRangeTooHigh;

            if ( intValue < minimum )
                errorCode = IntegerErrorCode.OutOfRangeTooLow;

            return new BasicEditorFieldError("Must be between " + minimum + " and " + maximum, errorCode);
        }

        return null;
    }
}
