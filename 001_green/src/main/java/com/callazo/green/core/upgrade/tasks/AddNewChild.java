package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * This task copies a template as a child of each matching node under the location node.
 */
public class AddNewChild implements UpgradeTask
{
    /**
     * <b>template</b> - the path to the template - absolute path from root.<br>
     * <b>nodetype</b> - the type of node needed under the location node - /ec, /ahuv, etc.<br>
     *
     * @param ctx upgrade context
     * @param locationNode node to use when processing location
     * @param attrs specific SAX attributes for this task.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        String template = attrs.getValue("template");
        // Clones the template under each child of the matching node type that has no child with
        // the template's reference name yet. Because of that name check, running the task again
        // adds no duplicates.
        short nodeType;
        try
        {
            nodeType = NodeType.toNodeType(attrs.getValue("nodetype"));
        }
        catch (NodeType.NodeTypeException e)
        {
            // An unrecognised node type falls back to 0, so only children whose type is 0 are
            // processed.
            nodeType = 0; // error
        }

        // must get the correct reference name from the session...
        CoreNode templateNode = null;
        try
        {
            templateNode = ctx.getSession().getExpectedNode(template);
        }
        catch (CoreIntegrityException e)
        {
            // A template path that cannot be resolved makes the task do nothing.
            return;
        }

        List nodes =  locationNode.getChildren();
        for (Iterator it = nodes.iterator(); it.hasNext();)
		{
			CoreNode aNode = (CoreNode) it.next();

            // if the node type isn't good, then go onto the next node...
            if (aNode.getNodeType() != nodeType)
                continue;

            // if the reference name is not unique, then go onto the next node...
            if (aNode.hasChild(templateNode.getReferenceName()))
                continue;

            // copy the subtree
            templateNode.clone(aNode);
		}
	}
}
