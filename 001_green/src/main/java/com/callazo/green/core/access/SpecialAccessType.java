/*
 * Parses and prints a SPECIAL access descriptor whose only argument is a task name. fromString
 * reads the next token into task, toString writes the type, a comma and the task, and reset clears
 * task to an empty string.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Supports the following subscription access descriptor:
 * <br><br>
 * "SPECIAL",taskname
 *
 * There is no offset info
 *
 */

public class SpecialAccessType extends NullAccessTypeImpl
{

    /**
     * the name of the special task
     */
    String task;

    public SpecialAccessType()
    {
        super(AccessType.ACCESS_TYPE_SPECIAL);
    }

    public String getTask()
    {
        return task;
    }


    public void fromString(StringTokenizer typeTokens) throws InvalidAccessSpecifierException
    {
        try
        {
            // Any failure here, such as no token being left, is rethrown as
            // InvalidAccessSpecifierException.
            task = typeTokens.nextToken();
        } catch (Throwable t)
        {
            throw new InvalidAccessSpecifierException("Special access type has invalid format. " + typeTokens.toString());
        }
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append(getType());
        result.append(",");
        result.append(task);

        return result.toString();
    }

    public void reset()
    {
        task = "";
    }

}
