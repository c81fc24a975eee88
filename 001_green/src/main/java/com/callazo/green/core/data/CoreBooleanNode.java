/*
 * Holds a boolean value stored as the strings "true" and "false" and parses it back on each read.
 * The setters always write the lower-case form. validate rejects any other non-null VALUE string.
 * Reads are lenient: null or empty text reads as false, and the case of the letters is ignored.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;

public class CoreBooleanNode extends WeakNode implements BooleanData
{
    protected boolean hasDisplayValuePotential()
    {
        return true;
    }

    public final void validate(NodeAttribute attr, String val) throws CJDataValueException
    {
        super.validate(attr, val);
        // Only the VALUE attribute is checked, and null passes so the value can be cleared; "TRUE"
        // and "False" are accepted because the test ignores case.
        if (attr == VALUE
                && val != null)
        {
            if (!val.equalsIgnoreCase("true")
                    && !val.equalsIgnoreCase("false"))
                throw new CJDataValueException("\"" + val + "\" is not a valid value for \"" +
                                               getFullPath() + "." + attr.toString() + "\"");
        }
    }

    public final void setValue(boolean val)
    {
        super.setValueString(val ? "true" : "false");
    }

    public final void setTransientValue(boolean val)
    {
        setTransientValueString(val ? "true" : "false");
    }

    public final boolean getValue() throws CJDataValueException
    {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    /**
     * defaultVal is used only when the stored string is null; an empty string parses to false, and
     * an illegal string such as "yes" is rethrown as an unchecked CJRuntimeException.
     */
    public final boolean getValue(boolean defaultVal)
    {
        try
        {
            String s = getValueString();
            return s == null ? defaultVal : parseValue(s);
        } catch (CJDataValueException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    final boolean getDbValue() throws CJDataValueException
    {
        checkDbValueNotNull();
        return parseValue(getDbValueString());
    }

    /**
     * Normalizes the stored text through parsing, so a stored "TRUE" comes back as "true".
     */
    public final String getCanonicalValueString() throws CJDataValueException
    {
        return getValue() ? "true" : "false";
    }

    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        return getDbValue() ? "true" : "false";
    }

    private boolean parseValue(String s) throws CJDataValueException
    {
        // Null and empty are treated as false, so getValue(boolean) returns false, not its
        // default, for an empty string.
        if (s == null || s.length() == 0 || s.equalsIgnoreCase("false"))
            return false;
        else if (s.equalsIgnoreCase("true"))
            return true;
        throw new CJDataValueException("Value \"" + s + "\" is illegal for " + this.getFullPath());
    }

    public CoreBooleanNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }
}
