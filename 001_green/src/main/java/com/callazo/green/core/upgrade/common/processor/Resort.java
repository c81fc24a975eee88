/*
 * Gives a node's children consecutive sort values 0 to n-1 in their current sorted order. It can
 * optionally first move one child, named by the node attribute, to sit directly before another,
 * named by before. Both children are looked up by reference name under the parent, and a missing
 * child aborts the upgrade.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

import org.jdom.Element;

/**
 * Processor which resorts the children of the current node.
 */
public class Resort implements Processor
{
    private String nodeRefName;
    private String beforeNodeRefName;

    public Resort( Element sourceElem )
    {
        nodeRefName = sourceElem.getAttributeValue("node");
        beforeNodeRefName = sourceElem.getAttributeValue("before");

        // "before" needs "node" to know what to move, so that pairing is rejected when the element
        // is read; "node" alone is accepted, and execute then just renumbers.
        if ( beforeNodeRefName != null && nodeRefName == null )
            throw new UpgradeFailedException("Cannot specify \"before\" without specifying \"node\" in \"resort\".");
    }

    public void execute(CoreNode parent)
    {
        if ( beforeNodeRefName != null )
        {
            CoreNode node = null;
            CoreNode beforeNode = null;
            try
            {
                node = parent.getChild(nodeRefName);
                beforeNode = parent.getChild(beforeNodeRefName);
            }
            catch (CoreNotFoundException e)
            {
                throw new UpgradeFailedException("Error getting child", e);
            }
            List children = parent.getSortedChildren();
            // The node is removed first so the indexes found in the loop already exclude it.
            children.remove(node);

            // Reinsert node directly before beforeNode
            for (int i = 0; i < children.size(); i++)
            {
                CoreNode aChild = ((CoreNode) children.get(i));
                if ( aChild == beforeNode )
                {
                    // Example: children [A,B,C,D], node D, before B; after removal the list is
                    // [A,B,C], inserting at index 1 gives [A,D,B,C], which is then numbered 0 to
                    // 3.
                    children.add(i,node);
                    break;
                }
            }

            assignNewSort( children );
        }
        else
            assignNewSort( parent.getSortedChildren() );
    }

    /**
     * Sort values follow list position, so any gaps or repeats in the old values become
     * consecutive integers from 0.
     */
    private void assignNewSort( List nodes )
    {
        for ( int i=0; i<nodes.size(); i++ )
        {
            CoreNode node = (CoreNode)nodes.get(i);
            node.setSort(i);
        }
    }
}
