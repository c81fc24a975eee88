/*
 * Holds the two integers of a field access type, context and optional. They are read from tokens
 * and written back as text, with -1 meaning unset.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public class FieldAccessType extends NullAccessTypeImpl
{
    private int context;
    private int optional;

    public FieldAccessType()
    {
        super(AccessType.ACCESS_TYPE_FIELD);
        context = -1;
        optional = -1;

    }

    public int getContext()
    {
        return context;
    }

    public int getOptional()
    {
        return optional;
    }


    /**
     * Reads exactly two numeric tokens. A missing or non-numeric token resets both to -1 before
     * throwing, so a half-parsed pair never survives.
     */
    public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException
    {
        try
        {
            context = Integer.parseInt(toks.nextToken());
            optional = Integer.parseInt(toks.nextToken());
        } catch (Throwable t)
        {
            context = -1;
            optional = -1;
            throw new InvalidAccessSpecifierException("Field Access Type format is invalid. It should be " +
                                                        "'field,<context>,<optional>'.  It was " + toks.toString());
        }
    }

    /**
     * Writes the type name before the two numbers, while fromString reads only the numbers.
     */
    public String toString()
    {
       StringBuffer result = new StringBuffer();
       result.append(getType());
       result.append(",");
       result.append(context);
       result.append(",");
       result.append(optional);
       return result.toString();
    }
}
