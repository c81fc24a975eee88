/*
 * Changes a node's type to the one named by the element's trimmed text, which is resolved once
 * when the element is read; an unknown name aborts the upgrade there.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Processor which sets the node type.
 */
public class SetNodeType implements Processor
{
    private short nodeType;

    public SetNodeType( Element sourceElem )
    {
        try
        {
            nodeType = NodeType.toNodeType( sourceElem.getTextTrim() );
        }
        catch (NodeType.NodeTypeException e)
        {
            throw new UpgradeFailedException("Unknown node type " + sourceElem.getTextTrim() + " specified in upgrade data." , e );
        }
    }

    public void execute( CoreNode node )
    {
        // The session must already be in node type change mode; otherwise execute fails without
        // touching the node.
        if ( !node.getSession().isInNodeTypeChangeMode() )
            throw new UpgradeFailedException("SetNodeType processor must be run in node type change mode");
        node.setIntAttribute(CoreNode.NODE_TYPE, nodeType);
    }
}
