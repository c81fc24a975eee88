/*
 * Link node that, when deleted, tells its TARGET node about the deletion unless the target is
 * already marked for deletion. It also reports categories that can depend on that target.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

public class CoreLinkNode extends WeakNode
{
    public CoreLinkNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    protected void deleteNode() throws CoreDatabaseException
    {
        // A link without TARGET needs no notification. A target already marked for deletion is not
        // notified either.
        if (hasAttribute(TARGET))
        {
            final CoreNode targetNode = getCoreNodeAttribute(TARGET);
            if (!targetNode.getMarkedForDelete())
            {
                ((BaseNode)targetNode).linkToThisDeleted(this);
            }
        }
    }

    public int getCategories()
    {
        int rval = NodeType.getCategories(getNodeType());

        try
        {
            // links of type 71 drop category 32 when the target is in category 8192 but not in 32
            if (getNodeType() == 71 && hasAttribute(TARGET))
            {
                final CoreNode target = getCoreNodeAttribute(TARGET);

                if (target.isInCategory(8192) && !target.isInCategory(32))
                {
                    // 0x20 is category 32. For example, categories 0x21 become 0x01.
                    rval &= ~0x20;
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            // A missing target is logged and rethrown unchecked, because getCategories declares no
            // checked exceptions.
            CJProduct.logFault(e.getMessage(), e);
            throw new CoreIntegrityException(e.getMessage(), e);
        }
        return rval;
    }
}
