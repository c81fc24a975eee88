package com.callazo.green.core.data;

import java.util.List;

/**
 * An interface to allow filtering of the context of a TreeWalker recursion.
 */
public interface TreeWalkerFilter
{
    /**
     * A predicate used to test for whether a TreeWalker should
     * process the given node. Processing will include all decendent nodes.
     * @param node the node to test
     * @return <code>true</code> if the node is to be processed;
     * <code>false</code> if neither the node nor any of its decendents will be processed.
     */
    boolean shouldProcessNode(CoreNode node);

    /**
     * Return the list of children of the given node that would be appropriate
     * for the given filter.
     * @param node the parent node to obtain the children from
     * @return a list of CoreNodes to be used as the context for the decendents of the parent.
     */
    List getFilteredChildren(CoreNode node);
}
