/*
 * Prunes link table entries that no live node attribute still refers to. isMatch accepts every
 * node, and execute scans the whole link table of the session that owns the given node.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Task;

import java.util.Collection;
import java.util.Iterator;

public class RemoveOrphanedLinks implements Task
{
    public void execute(final CoreNode rootNode)
    {
        LinkTable linkTable = rootNode.getSession().linkTable;
        Collection links = linkTable.getAllLinks();
        for(Iterator it = links.iterator(); it.hasNext();)
        {
            LinkTable.LinkData data = (LinkTable.LinkData) it.next();
            try
            {
                // The link's "from" expression is evaluated relative to the given node. If it
                // cannot be resolved, the link is deleted in the catch below.
                CoreNode linkOwnerNode = rootNode.evalToNode(data.getFrom());
                boolean foundOne = false;
                for(Iterator attrIterator = LinkTable.getLinkAttributes(linkOwnerNode).iterator(); attrIterator.hasNext();)
                {
                    NodeAttribute linkAttr = (NodeAttribute) attrIterator.next();
                    // Links are compared by identity. A link is kept only if some link attribute
                    // on its owner maps back to this exact LinkData object, not just to an equal
                    // one.
                    if (linkTable.getLinkFor(linkOwnerNode, linkAttr) == data)
                    {
                        foundOne = true;
                        break;
                    }
                }
                if (!foundOne)
                    linkTable.deleteLink(data);
            }
            catch(CoreExpressionException e)
            {
                linkTable.deleteLink(data);
            }
        }
    }

    public boolean isMatch(final CoreNode node)
    {
        return true;
    }
}
