/*
 * Default AccessTypeSpecifier that stores the access type constant and answers type queries. Every
 * parameter getter, setIndex and fromString throws UnsupportedOperationException. Subclasses
 * override only the members their format carries, so asking a type for a value it lacks fails with
 * an exception instead of returning a number.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public class NullAccessTypeImpl implements AccessTypeSpecifier
{
    private AccessType type;

    public NullAccessTypeImpl(AccessType type)
    {
        this.type = type;
    }

    public AccessType getTypeAsEnum()
    {
        return type;
    }

    public String getType()
    {
        return type.toString();
    }

    /**
     * Compares by reference, which relies on each access type being a single shared constant.
     */
    public boolean isType(AccessType type)
    {
        return this.type == type;
    }


    /**
     * Reconstitutes a specifier from the tokens of a comma separated list of values.
     *
     * @param toks the tokens to read
     */
    public void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException
    {
        throw new UnsupportedOperationException("Method fromString(StringTokenizer toks) is not implemented.");
    }

    public Encoding getEncodingAsEnum()
    {
        throw new UnsupportedOperationException("Method getEncodingAsEnum() is not Supported");
    }

    public int getSize()
    {
        throw new UnsupportedOperationException("Method getSize() is not Supported");
    }

    public String getEncoding()
    {
        throw new UnsupportedOperationException("Method getEncoding() is not Supported");
    }

    public int getPad()
    {
        throw new UnsupportedOperationException("Method getPad() is not Supported");
    }

    public int getSkip()
    {
        throw new UnsupportedOperationException("Method getSkip() is not Supported");
    }

    public int getContext()
    {
        throw new UnsupportedOperationException("Method getContext() is not Supported");
    }

    public int getOptional()
    {
        throw new UnsupportedOperationException("Method getOptional() is not Supported");
    }

    public int getPosition()
    {
        throw new UnsupportedOperationException("Method getPosition() is not Supported");
    }

    public int getProperty()
    {
        throw new UnsupportedOperationException("Method getProperty() is not Supported");
    }

    public int getIndex()
    {
        throw new UnsupportedOperationException("Method getIndex() is not Supported");
    }

    public int getPriority()
    {
        throw new UnsupportedOperationException("Method getPriority() is not Supported");
    }

    /**
     * Of the types shown, only PropAccessType overrides this; FileAccessType has an index but
     * cannot have it set.
     */
    public void setIndex(int index)
    {
        throw new UnsupportedOperationException("Method setIndex(int index) not supported.");
    }
}
