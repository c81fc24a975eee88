/*
 * Reparents a node during an upgrade. The element's trimmed text is a required expression for the
 * new parent, and the optional path attribute picks a node to move in place of the current one.
 * Both expressions are evaluated from the current node, and any CJException is rethrown as
 * UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Processor which moves the current node or specified subnode to a new location.
 */
public class MoveNode implements Processor
{
    private static final CJTrace trace = new CJTrace(MoveNode.class);

    private String targetParent;
    private String nodePath;

    public MoveNode( Element sourceElem )
    {
        targetParent = sourceElem.getTextTrim();
        nodePath = sourceElem.getAttributeValue("path");

        // An empty target is rejected when the element is read, so the mistake surfaces before
        // execute is ever called.
        if ( targetParent.length() == 0 )
            throw new UpgradeFailedException("Target parent not specified.");
    }

    public void execute( CoreNode node )
    {
        try
        {
            CoreNode target = node.evalToNode(targetParent);
            CoreNode nodeToMove = node;
            if ( nodePath != null )
                nodeToMove = node.evalToNode(nodePath);
            nodeToMove.setParent(target);
            if ( trace.detail ) trace.info("Moved node to " + nodeToMove);
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Error moving node", e );
        }
    }
}
