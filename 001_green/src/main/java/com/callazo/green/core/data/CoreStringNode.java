package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueLengthException;

/**
 * A string node.  The value may not exceed the maximum length of the node.
 * @see com.callazo.green.core.data.BaseNode
 * @see com.callazo.green.core.data.CoreNode
 * @see com.callazo.green.core.data.CoreNodeAttribute
 * @see com.callazo.green.common.CJDataValueException
 * @see com.callazo.green.common.CJDataValueLengthException
 */
public class CoreStringNode extends WeakNode
{
    /**
     * Checks that a new value does not exceed the maximum length.  Do not allow extensions.
     */
    public final void validate(NodeAttribute attr, String val) throws CJDataValueException
    {
        // Base validation runs for every attribute before the length check, which applies only to
        // VALUE.
        super.validate(attr, val);

        if (attr != VALUE)
            return;

        // Reached only when VALUE itself is null; a null attribute with a non-null VALUE already
        // returned above.
        if (attr == null)
            return;

        int maxLength = getMaxLength();

        // A null value is allowed regardless of the length limit.
        if (val == null)
            return;

        // The length counts UTF-16 chars, not bytes or code points.
        if (val.length() > maxLength)
            throw new CJDataValueLengthException("String of length " + val.length() + " exceeds limit of " + maxLength, maxLength);
    }

    /**
     * @see #setDbValueString(String)
     */
    public final void setValue(String val)
    {
        super.setValueString(val);
    }
    /**
     * @see #setTransientDbValueString(String)
     */
    public final void setTransientValue(String val)
    {
        super.setTransientValueString(val);
    }

    /**
     * @see #getDbValueString()    */
    public final String getValue() throws CJDataValueException
    {
        try
        {
            checkValueNotNull();
            return getValueString();
        } catch (CJDataValueException e)
        {
            // Replaces the underlying exception with a generic message and drops the cause.
            throw new CJDataValueException("Value is null.");
        }
    }
    /**
     * @see #getDbValueString()    */
    final String getDbValue() throws CJDataValueException
    {
        try
        {
            checkDbValueNotNull();
            return getDbValueString();
        } catch (CJDataValueException e)
        {
            throw new CJDataValueException("Value is null.");
        }
    }

    public final String getCanonicalValueString() throws CJDataValueException
    {
        return getValue();
    }

    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        return getDbValue();
    }

    public CoreStringNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Gets the maximum length for this string.  Some node types have a fixed maximum length.
     * Otherwise the attribute "maxLength" is returned if it exists, else Integer.MAX_VALUE.
     *
     * @return the maximum length for this string.
     */
    public final int getMaxLength()
    {
        // Attribute value, used when the type has no fixed length
        int maxLength = getIntAttribute(MAXLENGTH, Integer.MAX_VALUE);

        // Fixed lengths by type
        switch (getNodeType())
        {
            case 315:
                return 1; // Single-character strings always have a maxLength

            case 332:
                return 8;
            case 333:
                return 16;
            case 335:
                return 48;
            case 337:
                return 512;
            case 338:
                return 1024;
            case 339:
                return 2048;
        }

        // With neither a fixed type length nor the attribute, this is Integer.MAX_VALUE, which is
        // effectively unlimited.
        return maxLength;
    }

    /**
     * Returns true if this string has (or had) a maximum length.
     *
     * @return true if this string has (or had) a maximum length.
     */
    public final boolean hasMaxLength()
    {
        // Must list the same types as getMaxLength; a type added there needs adding here too.
        if (hasAttribute(MAXLENGTH))
            return true;

        switch (getNodeType())
        {
            case 315:
                return true; // Single-character strings always have a maxLength

            case 332:
                return true;
            case 333:
                return true;
            case 335:
                return true;
            case 337: case 338: case 339:
                return true;
        }

        return false;
    }

    /**
     * Sets the maximum length. Setting an attribute doesn't care if it is
     * beyond the length, just that it must be >= 0.
     *
     * @param maxlength the maximum length for this attribute
     * @throws com.callazo.green.common.CJDataValueException if maxlength < 0.
     */
    public final void setMaxLength(int maxlength) throws CJDataValueException
    {
        // Zero is allowed, which permits only the empty string or null.
        if (maxlength < 0)
            throw new CJDataValueException("max length " + maxlength + " must be >= 0");

        setAttribute(MAXLENGTH, Integer.toString(maxlength));
    }

    public final String getCharSet()
    {
        return getAttribute(CHARSET);

    }

    /**
     * Returns true is this string has defined a charset.
     *
     * @return true is this string has defined a charset.
     */
    public final boolean hasCharSet()
    {
        return hasAttribute(CHARSET);
    }

    public final void setCharSet(String charset) throws CJDataValueException
    {
        // Don't care about validation here, just call super
        setAttribute(CHARSET, charset);
    }
}
