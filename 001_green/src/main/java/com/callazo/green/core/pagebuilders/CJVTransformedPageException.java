package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 *   The CJVTransformedPageException is a named parent of Exceptions that may occur on the behalf
 *   of HOA views and pages.
 *       @see CJVTransformedPageException
 */
@SuppressWarnings({"HardcodedFileSeparator"})
public class CJVTransformedPageException extends CJException {
    // Stays null only through this field initializer; the constructor always assigns it, so
    // getCauseString maps a null argument to an empty string.
    private String offendingString = null;
    // Starts at -1, which matches neither INVALID_PATH nor INVALID_DATA_TYPE, so any other byte
    // passed in makes both isCause checks false.
    private byte type = -1;
    public static final byte INVALID_PATH = 0;
    public static final byte INVALID_DATA_TYPE = 1;

    /**
     * Constructor for CJVTransformedPageException.
     * @param offendingString  The offending string value
     * @param type  The type of error associate with the exception
     */
    public CJVTransformedPageException(final String offendingString, final byte type) {
        super("Error on HOA Page due to error in the string "+offendingString);
        this.offendingString = offendingString;
        this.type = type;
    }

    public boolean isCauseInvalidPath() { return getType() == INVALID_PATH; }
    public boolean isCauseInvalidDataType() { return getType() == INVALID_DATA_TYPE; }
    public byte getType() { return type; }

    public String getCauseString() { return offendingString == null ? "" : offendingString; }
}
