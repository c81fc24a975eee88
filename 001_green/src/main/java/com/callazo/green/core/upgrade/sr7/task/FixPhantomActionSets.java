/*
 * Merges a node's instance-level "~actions" child into its definition-level "~actions" child and
 * then deletes the instance copy. Two helper scans locate each child among the node's direct
 * children. If either one is missing, the node is left unchanged.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;

import org.jdom.Element;

public class FixPhantomActionSets extends AbstractTask
{
    public FixPhantomActionSets(Element sourceElem)
    {
        super(sourceElem);
    }

    public void execute(final CoreNode node)
    {
        System.out.println("FixPhantomActionSets node="+node);

        CoreNode instAct = getInstanceChild(node);
        CoreNode defAct = getDefinitionChild(node);

        if (instAct == null || defAct == null)
        {
            return;
        }

        // Every child is cloned under the definition actions before the instance actions are
        // deleted, because the delete would otherwise take those children with it.
        Iterator iter = instAct.getChildren().iterator();
        while(iter.hasNext())
        {
            CoreNode c = (CoreNode)iter.next();
            c.clone(defAct);
        }

        try
        {
            // A failed delete aborts the upgrade, and the clones already made under the definition
            // actions stay in place.
            instAct.delete();
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Cannot fix actions for phatom equipment instance \""+node+"\" - "+e.getMessage());
        }
    }

    /**
     * Returns the first direct child named "~actions" that is flagged as a delta blob child, or
     * null when there is none.
     */
    private CoreNode getInstanceChild(CoreNode node)
    {
        Iterator it = node.getChildren().iterator();
        while(it.hasNext())
        {
            CoreNode n = (CoreNode)it.next();

            if (n.getReferenceName().equals("~actions") &&
                n.getIsDeltaBlobChild())
            {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the first direct child named "~actions" that is flagged as a delta child, or null
     * when there is none.
     */
    private CoreNode getDefinitionChild(CoreNode node)
    {
        Iterator it = node.getChildren().iterator();
        while(it.hasNext())
        {
            CoreNode n = (CoreNode)it.next();

            if (n.getReferenceName().equals("~actions") &&
                n.getIsDeltaChild())
            {
                return n;
            }
        }
        return null;
    }
}
