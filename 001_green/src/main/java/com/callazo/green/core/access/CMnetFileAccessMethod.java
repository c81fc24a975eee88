/*
 * Extends the CMnet access method with one integer offset. The offset is parsed after the parent's
 * tokens and written after the parent's text, with -1 standing for no offset.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public class CMnetFileAccessMethod extends CMnetAccessMethod
{
    private int offset;

    public CMnetFileAccessMethod(CoreNode node)
    {
        super(node, AccessMethod.ACCESS_METHOD_CMNET);
        offset = -1;
    }

    public CMnetFileAccessMethod(CoreNode node, int offset)
    {
        super(node, AccessMethod.ACCESS_METHOD_CMNET);
        this.offset = offset;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * The parent reads its own tokens first, so the offset must be the next token. A failure in
     * either step resets the offset to -1 before the exception is thrown.
     */
    public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException
    {
        try
        {
            super.fromString(methodTokens);
            offset = Integer.parseInt(methodTokens.nextToken());
        }
        catch (Throwable t)
        {
            offset = -1;
            throw new InvalidAccessSpecifierException("Access Specifier for cmnet method has invalid format. "
            + methodTokens.toString());

        }
    }

    /**
     * Output order mirrors fromString: the parent's text, a comma, then the offset.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(super.toString());
        result.append(",");
        result.append(offset);
        return result.toString();
    }

}
