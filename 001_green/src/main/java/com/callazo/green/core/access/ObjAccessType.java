/*
 * An object access type with no parameters: fromString reads no tokens, and toString gives only
 * the type name.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public class ObjAccessType extends NullAccessTypeImpl
{

    public ObjAccessType()
    {
        super(AccessType.ACCESS_TYPE_OBJ);
    }

    public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException
    {
        //do nothing
    }

    public String toString()
    {
        return getType();
    }
}
