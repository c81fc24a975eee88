package com.callazo.green.core.data;

/**
 * Interface used when finding all CoreNodes in e.g. an ampp.  The addNode method is
 * called once for each node collected. 
 *
 */
public interface CoreNodeCollector
{
    /**
     * May throw CoreNotFoundException; an implementation that throws stops the collection run.
     */
    public void addNode(CoreNode node) throws CoreNotFoundException;
}
