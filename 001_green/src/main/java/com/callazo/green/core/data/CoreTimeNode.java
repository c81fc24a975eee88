/*
 * Keeps a time value as a string and converts between that string and CJTimeContent objects. The
 * setters store the content's toString form, or null, and validate rejects any VALUE string that
 * CJTimeContent cannot parse. The getters check that the value is not null, then parse it, turning
 * a parse failure into a format exception. The transition helpers read the DEFINITION node
 * attribute: when it is missing the node counts as a null transition and shows a localized "Null"
 * name.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.PropertyResource;

/**
 * The implemenation for the basic time schedule node.  Time schedules do not contain any
 * extra data, so this class is very small.
 * @see com.callazo.green.core.data.BaseNode
 * @see com.callazo.green.core.data.CoreNode
 * @see com.callazo.green.core.data.CoreNodeAttribute
 * @see com.callazo.green.common.CJDataValueException
 */
public class CoreTimeNode extends WeakNode
{
    /**
     * @see #setDbValueString(String)
     */
    public final void setValue(CJTimeContent time)
    {
        // A null time clears the stored value, so toString is never called on null.
        if (time == null)
        {
            super.setValueString(null);
        }
        else
        {
            super.setValueString(time.toString());
        }
    }
    /**
     * @see #setTransientDbValueString(String)
     */
    public final void setTransientValue(CJTimeContent time)
    {
        if (time == null)
        {
            super.setTransientValueString(null);
        }
        else
        {
            super.setTransientValueString(time.toString());
        }
    }
    /**
     * Checks the new value to make sure it is a valid timedate value.
     */
    public final void validate(NodeAttribute attr, String s) throws CJDataValueException
    {
        super.validate(attr, s);
        // Don't care about base attributes
        if (attr != VALUE)
            return;

        // Null value is valid
        if (s == null)
            return;

        // The parsed content is thrown away; parsing only proves the string is well formed, and
        // any exception becomes a format exception.
        try
        {
            CJTimeContent content = new CJTimeContent();
            content.parse(s);
        }
        catch (Exception ex)
        {
            throw new CJDataValueFormatException("Invalid time value \"" + s + "\"");
        }
    }
    /**
     * @see #getDbValueString()
     */
    public final CJTimeContent getValue() throws CJDataValueException
    {
        // A null value fails here, so parseValue only gets a null string on the database path.
        checkValueNotNull();
        return parseValue(getValueString());
    }
    /**
     * @see #getDbValueString()
     */
    final CJTimeContent getDbValue() throws CJDataValueException
    {
        checkDbValueNotNull();
        return parseValue(getDbValueString());
    }

    public final String getCanonicalValueString() throws CJDataValueException
    {
        // Parsing and then calling toString gives the canonical form, even if the stored text was
        // written differently.
        return getValue().toString();
    }

    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        return getDbValue().toString();
    }

    public boolean isNullTransition()
    {
        try
        {
            // Only the outcome of the lookup matters: if it fails there is no definition, which
            // means a null transition.
            getCoreNodeAttribute(DEFINITION);
            return false;
        }
        catch (CoreNotFoundException ex)
        {
            return true;
        }
    }

    public String getTransitionType()
    {
        CoreNode def = null;
        try
        {
            def = getCoreNodeAttribute(DEFINITION);
            return def.getDisplayName();
        }
        catch (CoreNotFoundException ex)
        {
            // display the localized name

            PropertyResource pr = new PropertyResource(getSession().getOperator().getUserLocale(), "database");
            // The label comes from the "database" resource bundle in the current operator's
            // locale.
            return pr.lookup("Null");
        }
    }

    private CJTimeContent parseValue(String value) throws CJDataValueException
    {
        CJTimeContent rval = new CJTimeContent();

        try
        {
            // A null or empty string gives a newly constructed, unparsed CJTimeContent rather than
            // an error.
            if (value == null || value.length() == 0)
                return rval;

            return rval.parse(value);
        }
        catch (Exception ex)
        {
            // Any parse failure is reported as corrupt stored data, naming both the value and this
            // node.
            throw new CJDataValueFormatException("Database contains corrupt time value \"" + value + "\" for " + this);
        }
    }

    public CoreTimeNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }
}
