/*
 * Walks a list of filters one step per call. doFilter advances index and runs that filter, which
 * calls back into the chain to reach the next one; the call made by the last filter does nothing.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;

import java.util.List;

/**
 * Implementation to chain together a series of {@link FileContentFilter}'s
 *
 */
public class FileContentFilterChain implements IFileContentFilterChain
{
    static final int START_INDEX = -1;

    private List chain;
    private final int chainLength;

    /**
     * Starts at -1 so the first call runs element 0, and reset must run before the chain processes
     * another buffer; with three filters the index goes -1, 0, 1, 2, then stops.
     */
    private int index = START_INDEX;

    public FileContentFilterChain()
    {
        this(TransformationApp.getInstance().getFileFilters());
    }

    FileContentFilterChain(final List fileFilters)
    {
        this.chain = fileFilters;
        chainLength = chain.size();
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context) throws FileFilterException
    {
        if (index < chainLength - 1)
        {
            index++;
            FileContentFilter filter = (FileContentFilter)chain.get(index);
            filter.doFilter(content, context, this);
        }

    }

    public void reset()
    {
        index = START_INDEX;
    }


    int getIndex()
    {
        return index;
    }

    void setIndex(final int index)
    {
        this.index = index;
    }
}
