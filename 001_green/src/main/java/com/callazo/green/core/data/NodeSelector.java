package com.callazo.green.core.data;

/**
 * Filter passed to node walks to choose which nodes get processed.
 */
public interface NodeSelector {
    /**
     * @param node The node in question
     * @return true to process the node in question
     */
    public boolean processThisNode(CoreNode node);
}
