package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.SourceType;

/**
 * Implemented by anything that reports where it came from as a SourceType.
 */
public interface Source
{
    /**
     * Get the source type.
     *
     * @return the source type
     */
    public SourceType getSourceType();
}
