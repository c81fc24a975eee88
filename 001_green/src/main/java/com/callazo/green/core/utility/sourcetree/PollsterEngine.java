/*
 * Registers a child microblock in its parent's address lists as "exp:" plus the child's full path.
 * findAddressLists collects the avsaddress lists of parent children of type 506 whose reference
 * names start with the rule's parent reference; apply reuses an entry that already holds the path
 * or else takes a new entry from the first list below its size limit. unapply and doesApply find
 * the same entry by its path, while clear deletes every entry in the matching lists.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

class PollsterEngine extends RuleEngine
{
    private final static String AVSADDRESS = "avsaddress";

    protected PollsterEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    boolean apply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException, CannotApplyException
    {
        CoreNode childObject = getChildMicroblock(child);
        String value = "exp:"+childObject.getFullPath();

        List addressLists = findAddressLists(parent);

        // Reusing an entry that already holds the path stops repeated applies from adding
        // duplicates.
        CoreNode addressNode = findURLInAddresses(addressLists, value);
        if (addressNode == null)
        {
            addressNode = findFreeSlot(addressLists);
            if (addressNode == null)
            {
                String msg = "No more slots available for rule \"" + rule + "\"";
                throw new CannotApplyException(msg);
            }
        }
        return setToolLockValue(addressNode, value);
    }

    /**
     * Scans lists in sorted order and creates the entry in the first one whose child count is
     * below its MAXLENGTH attribute, or 10 when unset; a list holding 9 of 10 entries gets the new
     * one. A failed creation is logged and the next list is tried; null means every list is full.
     */
    private CoreNode findFreeSlot(List addressLists)
    {
        for (Object addressList : addressLists)
        {
            CoreNode avsAddress = (CoreNode) addressList;
            final int max = avsAddress.getIntAttribute(CoreNode.MAXLENGTH, 10);
            if (avsAddress.getChildren().size() < max)
            {
                try
                {
                    return avsAddress.createNewChild();
                }
                catch(CoreNotFoundException e)
                {
                    String msg = "Cannot create new address: " + e.getMessage();
                    CJProduct.logFault(msg, e);
                }
            }
        }
        return null;
    }

    @Override
    boolean clear(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        // Deletes every entry of every matching list, including entries for other children; a
        // failed delete is logged and the rest still run, and the result is true if any delete
        // succeeded.
        List pollsters = findAddressLists(parent);
        boolean changed = false;
        for (Object pollster : pollsters)
        {
            CoreNode addressList = (CoreNode) pollster;
            for(Object address : addressList.getChildren())
            {
                CoreNode addr = (CoreNode) address;
                try
                {
                    addr.delete();
                    changed = true;
                }
                catch(CoreDatabaseException e)
                {
                    String msg = "Cannot delete \"" + rule.getRuleEngine() + "\" address";
                    CJProduct.logFault(msg, e);
                }
            }
        }
        return changed;
    }

    @Override
    boolean unapply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        CoreNode addressNode = findExistingURLHelper(parent, child);
        if (addressNode != null)
        {
            // The path was already matched in findExistingURLHelper, so the entry is checked
            // against its own current value before it is deleted.
            if (isToolLockValue(addressNode, addressNode.getValueString()))
            {
                try
                {
                    addressNode.delete();
                    return true;
                }
                catch(CoreDatabaseException e)
                {
                    String msg = "Cannot delete \"" + rule.getRuleEngine() + "\" address";
                    CJProduct.logFault(msg, e);
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    private CoreNode findExistingURLHelper(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        CoreNode childObject = getChildMicroblock(child);
        String value = "exp:"+childObject.getFullPath();

        List addressLists = findAddressLists(parent);

        CoreNode addressNode = findURLInAddresses(addressLists, value);
        return addressNode;
    }


    /**
     * Identifies the rule by its parent reference prefix.
     */
    @Override
    String getRuleIdentifier()
    {
        return rule.getParentRef();
    }

    @Override
    void markForDownload(CoreEquipmentNode parent, CoreEquipmentNode child)
    {
        // The parent holds the edited address lists, so it is the node marked for download.
        parent.markForDownload(false,  true,  false);
    }

    @Override
    boolean doesApply(CoreEquipmentNode parent, CoreEquipmentNode child)
    {
        try
        {
            CoreNode addressNode = findExistingURLHelper(parent, child);
            // Counts as applied only when an entry with the child's path exists and carries the
            // TOOLS_LOCKED attribute.
            return addressNode != null && addressNode.hasAttribute(CoreNode.TOOLS_LOCKED);
        }
        catch(DoesNotApplyException e)
        {
            return false;
        }
    }

    /**
     * Returns the first entry across all lists whose value equals the path; an entry with a null
     * value never matches, because equals is called on the path.
     */
    private CoreNode findURLInAddresses(List  addressLists, String url)
    {
        for (Object addressList : addressLists)
        {
            CoreNode avsAddress = (CoreNode) addressList;
            List adds = avsAddress.getChildren();
            for (Object add : adds)
            {
                CoreNode addr = (CoreNode) add;
                if (url.equals(addr.getValueString()))
                    return addr;
            }
        }
        return null;
    }

    private List findAddressLists(CoreEquipmentNode parent) throws DoesNotApplyException
    {
        // Reference names are matched by prefix, so parentRef "lan" selects "lan1" and "lan2";
        // sorting gives findFreeSlot and the searches a fixed list order.
        String prefix = rule.getParentRef();
        List rval = new ArrayList();
        // 506: LAN address node type
        List nodes = CoreNode.sort( parent.getChildrenByType((short) 506));
        for(Object node1 : nodes)
        {
            CoreNode node = (CoreNode) node1;
            if (node.getReferenceName().startsWith(prefix) && node.hasChild(AVSADDRESS))
                rval.add(node.getExpectedChild(AVSADDRESS));
        }
        if (rval.size() == 0)
            throw new DoesNotApplyException("No address lists found");
        return rval;
    }

}
