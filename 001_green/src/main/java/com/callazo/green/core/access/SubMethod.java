package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Supports  subscription access. No offset used with this access method.
 */

public class SubMethod extends NullAccessMethodImpl
{
    /**
     * Subscription access method; it carries no offset, so getOffset always returns 0 and
     * fromString consumes nothing.
     */
    public SubMethod()
    {
        super(AccessMethod.ACCESS_METHOD_SUB);
    }

    /**
     * Only the method name is written, because there is no offset to append.
     */
    public String toString()
    {
        return getMethod();
    }

    public int getOffset()
    {
        return 0;
    }

    /**
     * No op implementation, as this method has no offsets in or out.  The parameter is not used
     *
     * @param accessTokens Not used
     */
    public void fromString(StringTokenizer accessTokens) throws InvalidAccessSpecifierException
    {
    }
}
