/*
 * Points a child network point's address at its parent microblock by storing "exp:" plus the
 * parent's full path, so a parent at "/a/b" yields "exp:/a/b". apply writes the value, doesApply
 * compares it, and unapply clears it only while it still matches; clear empties it
 * unconditionally. getAddressChild picks which address node is edited and is overridden by
 * subclasses.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

class NetworkPointEngine extends RuleEngine
{
    protected NetworkPointEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    boolean apply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        CoreNode parentObject = getParentMicroblock(parent);
        CoreNode addressNode = getNodeToEdit(child);
        String value = "exp:"+ parentObject.getFullPath();
        return setToolLockValue(addressNode, value);
    }

    @Override
    boolean clear(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        CoreNode addressNode = getNodeToEdit(child);
        return clearToolLockValue(addressNode, "");
    }

    @Override
    boolean unapply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        // Clears only a value this rule wrote, leaving a different address in place.
        if (doesApply(parent, child))
        {
            return clearToolLockValue(getNodeToEdit(child), "");
        }
        return false;
    }

    @Override
    boolean doesApply(CoreEquipmentNode parent, CoreEquipmentNode child)
    {
        try
        {
            CoreNode parentObject = getParentMicroblock(parent);
            CoreNode addressNode = getNodeToEdit(child);
            String value = "exp:"+ parentObject.getFullPath();
            return isToolLockValue(addressNode, value);
        }
        catch(DoesNotApplyException e)
        {
            return false;
        }
    }

    /**
     * Rejects children whose address is missing or is not a URL node, turning both cases into
     * DoesNotApplyException so doesApply can report false.
     */
    private CoreNode getNodeToEdit(CoreEquipmentNode child) throws DoesNotApplyException
    {
        try
        {
            CoreNode node = getAddressChild(getChildMicroblock(child));
            // 7: URL address node type
            if (node .getNodeType() != 7)
                throw new DoesNotApplyException("Child microblock \"" + rule.getChildRef() + "\" is not a network point - address no a URL");
            return node;

        }
        catch(CoreNotFoundException e)
        {
            throw new DoesNotApplyException("Child microblock \"" + rule.getChildRef() + "\" is not a network point - no address");
        }
    }

    /**
     * Hook for subclasses; the primary and secondary engines descend into a sub-node before taking
     * its address.
     */
    protected CoreNode getAddressChild(CoreNode microblockNode) throws CoreNotFoundException
    {
        return microblockNode.getChild("address");
    }

}
