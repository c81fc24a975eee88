/*
 * Holds a property access type: a property number, an array index, and a priority kept as raw
 * text. A priority of "?" is not a number. It tells getPriority to read the owner node's
 * ~access_priority child afresh on every call, while any other text is parsed when asked for.
 * Parse failures in getPriority are logged and turned into -1 rather than thrown.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

public class PropAccessType extends NullAccessTypeImpl
{
    private static final CJTrace trace = new CJTrace(PropAccessType.class);

    /**
     * Used only by getPriority, to find the ~access_priority child and to name the node in log
     * messages.
     */
    private CoreNode owner = null;
    private int property;
    private int index;
    /**
     * Kept as text so that "?" can be stored and written back unchanged by toString.
     */
    private String priority;

    public PropAccessType(CoreNode node)
    {
        super(AccessType.ACCESS_TYPE_PROP);
        owner = node;
        property = -1;
        index = -1;
        priority = "?";
    }

    public int getProperty()
    {
        return property;
    }

    public int getIndex()
    {
        return index;
    }
    
    /**
     * There is no context for prop_type, so returning a -1
     *
     * @return -1
     */
    public int getContext()
    {
        return -1;
    }


    /**
     * There is no optional for prop_type, so returning a -1
     *
     * @return -1
     */
    public int getOptional()
    {
        return -1;
    }

    /**
     * Unlike the other fields, the index can be changed after parsing.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getPriority()
    {
        // With "?", the child's value is looked up and parsed each time rather than stored, so a
        // change to the child shows on the next call; a child value of "8" gives 8.
        if (priority.equals("?"))
        {
            CoreNode prioNode;
            try
            {
                prioNode = owner.getChild("~access_priority");
                // This local priority shadows the field, which stays "?".
                int priority = Integer.parseInt(prioNode.getValueString());
                if (trace.verbose) trace.info("found priority " + priority + " for " + owner.getFullPath());
                return priority;
            }
            catch (NumberFormatException e)
            {
                if (trace.general) trace.error(owner.getFullPath() + "/~access_priority has bad number format:" + e);
                return -1;
            }
            catch (CoreNotFoundException ex)
            {
                if (trace.general) trace.error(owner.getFullPath() + " has priority of \"?\" but no ~access_priority child ");
                return -1;
            }
        } else
        {
            try
            {
                // A stored "7" gives 7. Text such as "x" is accepted by fromString and only fails
                // here, giving -1.
                return Integer.parseInt(priority);
            }
            catch (NumberFormatException ex)
            {
                if (trace.general) trace.error(owner.getFullPath() + " priority has bad number format:" + ex);
                return -1;
            }
        }
    }

    /**
     * Reads property, index and priority in that order; for example, tokens 5, 3, ? give 5, 3 and
     * "?". Any failure resets all three to their constructed values before throwing.
     */
    public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException
    {

        try
        {
            property = Integer.parseInt(toks.nextToken());
            index = Integer.parseInt(toks.nextToken());
            priority = toks.nextToken();
        } catch (Throwable t)
        {
            property = -1;
            index = -1;
            priority = "?";
            throw new InvalidAccessSpecifierException("Invalid format for property type. Should be " +
                                                                   "'prop,<property>,<index>,<priority>'. Was "
                                                                   + toks.toString());
        }


    }

    /**
     * After the type name, the order matches fromString. The priority text is written as stored,
     * so "?" stays "?".
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(getType());
        result.append(",");
        result.append(property);
        result.append(",");
        result.append(index);
        result.append(",");
        result.append(priority);
        return result.toString();
    }
}
