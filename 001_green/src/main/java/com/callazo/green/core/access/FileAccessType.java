/*
 * Holds the layout of a file access type: size, encoding, pad, skip and an optional index. The
 * fields are parsed from tokens, written back in the same order, and can be cleared with reset.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public class FileAccessType extends NullAccessTypeImpl
{

    private int size;
    private Encoding encoding;
    private int pad;
    private int skip;
    private int index;

    public FileAccessType(AccessType type)
    {
        super(type);
        // -1 means no index was given; toString then leaves the index out.
        index = -1;
    }

    public int getSize()
    {
        return size;
    }

    public Encoding getEncodingAsEnum()
    {
        return encoding;
    }

    public int getPad()
    {
        return pad;
    }

    public int getSkip()
    {
        return skip;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Tokens come in the order size, encoding name, pad, skip, then an optional index. Tokens 12,
     * real, 0, 2 leave the index at -1. On failure, fields parsed before the bad token keep their
     * new values.
     */
    public void fromString(StringTokenizer typeTokens) throws InvalidAccessSpecifierException
    {
        try
        {
            size = Integer.parseInt(typeTokens.nextToken());
            encoding = Encoding.fromString(typeTokens.nextToken());
            pad = Integer.parseInt(typeTokens.nextToken());
            skip = Integer.parseInt(typeTokens.nextToken());
            if(typeTokens.hasMoreTokens())
                index = Integer.parseInt(typeTokens.nextToken());
        }
        catch (Throwable t)
        {
            throw new InvalidAccessSpecifierException("File access type has invalid format. " + typeTokens.toString());
        }
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(getType());
        result.append(",");
        result.append(size);
        result.append(",");
        // encoding is null until fromString succeeds, and again after reset, so toString needs a
        // parsed specifier.
        result.append(encoding.toString());
        result.append(",");
        result.append(pad);
        result.append(",");
        result.append(skip);
        if(index != -1)
        {
            result.append(",");
            result.append(index);
        }
        return result.toString();
    }

    /**
     * Returns to the constructed state, with the index back at -1.
     */
    public void reset()
    {
        size = 0;
        encoding = null;
        pad = 0;
        skip = 0;
        index = -1;
    }
}
