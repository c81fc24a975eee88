/*
 * Specializes ViewBundle so that a bundle built from a stream or a file reports Touchview as its
 * source type, and leaves all construction to the superclass.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.foundation.serialize.SourceType;

import java.io.File;
import java.io.InputStream;

/**
Bundle for Touchview sources.
*/
public class TouchviewBundle extends ViewBundle
{
    /**
     * Passes the stream and interaction straight to the superclass; any exception from it
     * propagates unchanged.
     */
    public TouchviewBundle(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        super(inputStream, interaction);
    }

    public TouchviewBundle(File file, SignedZipStreamInputterInteraction interaction) throws Exception
    {
        super(file, interaction);
    }

    /**
     * This override is the only behaviour the class adds.
     */
    @Override
    public SourceType getSourceType()    {
        return SourceType.Touchview;
    }
}
