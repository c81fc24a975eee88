/*
 * Upgrade task that copies extended-instance attributes from a template subtree onto each child of
 * the location node, filling in only attributes the target lacks. For each child, the template
 * root's attributes are merged first, then a two-tree walk merges each node found in both trees
 * through the same helper. Existing values are not overwritten, and a value the target rejects is
 * traced and skipped rather than failing the task.
 */
package com.callazo.green.core.upgrade.tasks;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeTask;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Add an extended attribute to a list of nodes.
 */
public class AddExtendedAttributes implements UpgradeTask
{
    /**
     * SAX Attributes:<br>
     * <b>template</b> - Specifies path to template.<br>
     *
     * @param ctx upgrade context
     * @param locationNode node to use when processing location
     * @param attrs specific SAX attributes for this task.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs)
    {
        String template = attrs.getValue("template");

        ExtendedAttributeMergeTreeWalker treeWalker = new ExtendedAttributeMergeTreeWalker();

        // must get the correct reference name from the session...
        CoreNode templateNode = null;
        try
        {
            templateNode = ctx.getSession().getExpectedNode(template);
        }
        catch (CoreIntegrityException e)
        {
            // A template path that does not resolve ends the task silently, leaving every child
            // unchanged.
            return;
        }

        List nodes =  locationNode.getChildren();
        for (Iterator it = nodes.iterator(); it.hasNext();)
		{
			CoreNode aNode = (CoreNode) it.next();

            addExtendedAttributes(templateNode, aNode);

            CoreNodeUtility.walkTwoTrees(treeWalker, templateNode, aNode);
		}
	}

    private static class ExtendedAttributeMergeTreeWalker extends CoreNodeUtility.TwoTreeWalker
    {
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
		{
            addExtendedAttributes(sourceNode, targetNode);
			return targetNode;
		}
	}

    private static void addExtendedAttributes(CoreNode source, CoreNode target)
    {
        List attrs = source.getAttributes();
        for (Iterator it = attrs.iterator(); it.hasNext();)
		{
			NodeAttribute na = (NodeAttribute) it.next();
            try
            {
                // Only extended-instance attributes are copied, and the hasAttribute check keeps
                // values already on the target, so running the task again adds nothing new.
                if (na.isExtendedInstance() && !target.hasAttribute(na))
                {
                    target.setAttribute(na, source.getAttribute(na));
                }
            }
            catch(CJDataValueException e)
            {
                // A rejected value is reported only when general tracing is on, and the loop goes
                // on to the next attribute.
                if (trace.general)
                    trace.error("Error setting value \"" + source.getAttribute(na) + "\" on attribute \"" + na + "\".  ", e);
            }
		}
    }

    private final static CJTrace trace = new CJTrace(AddExtendedAttributes.class);
}
