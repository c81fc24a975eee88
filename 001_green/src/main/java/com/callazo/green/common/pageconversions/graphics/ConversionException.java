package com.callazo.green.common.pageconversions.graphics;

/**
 * A failure converting one element of a graphics page; the element is dropped or converted in part
 * and an audit message tells why. The type says what went wrong and selects the audit message key.
 */
public class ConversionException extends Exception
{
    /** type 0: a referenced file (image, include...) cannot be found; the message is its path */
    public static final int RESOURCE_NOT_FOUND = 0;
    /** type 1: a link or attribute value is invalid */
    public static final int INVALID_VALUE = 1;
    /** type 2: a referenced file is not of the expected format */
    public static final int INVALID_FORMAT = 2;
    /** type 3: a required attribute is missing; the message is its name */
    public static final int MISSING_ATTRIBUTE = 3;

    /**
     * Indexed by type, so the order must match the constants 0 to 3.
     */
    private static final String[] TYPE_KEYS = {
        "conversion_resource_not_found",
        "conversion_invalid_value",
        "conversion_invalid_format",
        "conversion_missing_attribute"};

    private final int type;

    public ConversionException(int type)
    {
        this.type = type;
    }

    public ConversionException(int type, String message)
    {
        super(message);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /**
     * @return the audit message key for this type of failure
     */
    public String getTypeKey()
    {
        // A type outside 0 to 3 falls back to the generic "conversion_failed" key. For example,
        // type 7 gives that key.
        return type >= 0 && type < TYPE_KEYS.length ? TYPE_KEYS[type] : "conversion_failed";
    }
}
