/*
 * Pairs a resource name and its ciphered marker text with a source type, exposing each unchanged
 * through getters.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

/**
 * Its only behaviour beyond plain storage is reporting the source type through the Source
 * interface.
 */
public class ProtectedResource implements Source
{
    private String name;
    private String cipheredMarker;
    private SourceType sourceType;

    public ProtectedResource( String name, String cipheredMarker, SourceType sourceType )
    {
        this.name = name;
        this.cipheredMarker = cipheredMarker;
        this.sourceType = sourceType;
    }

    public String getName()
    {
        return name;
    }

    public String getCipheredMarker()
    {
        return cipheredMarker;
    }

    @Override
    public SourceType getSourceType()
    {
        return sourceType;
    }
}
