package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * Supplies a string computed from a node, used for comparisons or joined with other valuators'
 * results.
 */
public interface Valuator
{
    /**
     * Get the value to use for a single matcher or as a list of values to concatenate.
     * @param node The node being processed
     * @return the resultant value
     */
    public String getValue(CoreNode node);
}
