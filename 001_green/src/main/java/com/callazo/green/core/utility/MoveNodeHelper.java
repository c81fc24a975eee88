/*
 * Moves a CoreNode under a new parent inside its own CoreDataSession and commits only if every
 * step completes. execute checks for a reference-name clash and reparents the node. It then
 * re-sorts or renumbers the children, repairs the MAC address of nodes in category 4096 and marks
 * nodes of types 233 and 305 for download before committing. The session is closed whether or not
 * the move succeeds.
 */
package com.callazo.green.core.utility;

import com.callazo.green.comm.AddressNotUniqueException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeTypeSort;

public class MoveNodeHelper
{
    private static final CJTrace trace = new CJTrace(MoveNodeHelper.class);

    /**
     * Thrown before any session opens when the new parent already has a child with the moved
     * node's reference name and renaming was not requested.
     */
    public static class MoveNodeReferenceNameException extends CJException
    {
        public MoveNodeReferenceNameException(String message)
        {
            super(message);
        }
    }

    public void execute(CoreNode movedNode, CoreNode newParent, boolean renameIfDuplicate) throws CJException, MoveNodeReferenceNameException
    {
        // The clash check uses the nodes passed in, before they are swapped for their counterparts
        // in the new session.
        boolean referenceNameDuplication = newParent.hasChild(movedNode.getReferenceName());
        if (referenceNameDuplication && !renameIfDuplicate)
            throw new MoveNodeReferenceNameException("Duplicate reference name found at node's new location.  Cannot move node.");

        CoreDataSession cds = null;
        try
        {
            // If anything throws before commit, the finally block closes this session without
            // committing, so none of the edits below are kept.
            cds = CoreDataSession.open(movedNode.getSession());
            // All later edits must act on this session's nodes, not the caller's instances.
            movedNode = cds.getCorrespondingCoreNode(movedNode);
            newParent = cds.getCorrespondingCoreNode(newParent);
            if (referenceNameDuplication)
            {
                String startWithThis = movedNode.getReferenceName();
                // Derives a name from the current one that is free under the new parent, counting
                // from 1.
                String uniqueName = newParent.makeUniqueRefName(startWithThis, startWithThis, 1, null);
                movedNode.setReferenceName(uniqueName);
            }

            movedNode.setParent(newParent);
            // A parent with type sorting re-sorts all its children; otherwise only the moved node
            // takes the parent's next sort number.
            if (NodeTypeSort.parentHasSorting(newParent))
                NodeTypeSort.sortMyChildren(newParent);
            else
                movedNode.setSort(newParent.getNextSortNumber(movedNode));
            // Must run after setParent, because the fix reads the node's new parent as its
            // network.
            fixupMacAddressIfNecessary(movedNode);

            markAffectedDevicesForDownload(movedNode);
            cds.commit();
        } finally
        {
            if (cds != null) cds.close();
        }
    }

    /**
     * Without the rename flag, a duplicate reference name makes the move throw.
     */
    public void execute(CoreNode movedNode, CoreNode newParent) throws CJException, MoveNodeReferenceNameException
    {
        execute(movedNode, newParent, false);
    }

    private void fixupMacAddressIfNecessary(CoreNode node)
    {
        try
        {
            // Only nodes in this category are handled, and their parent is cast to CoreNetwork, so
            // such a node must sit under a network.
            if (node.isInCategory(4096))
            {
                CoreNetwork network = (CoreNetwork)node.getParent();
                String macAddress = node.getAttribute(CoreNode.MAC_ADDRESS);
                String newMacAddress;

                // A valid address is kept but made unique on the network. An invalid one is
                // replaced by the network's next address, and default IP address use is turned
                // off.
                if (network.isValidMacAddress(macAddress))
                    newMacAddress = network.makeUniqueMacAddress(macAddress, node);
                else
                {
                    node.setAttribute(CoreNodeConstants.USE_DEFAULT_IP_ADDRESS, "false");
                    newMacAddress = network.getNextMacAddress();
                }
                node.setAttribute(CoreNode.MAC_ADDRESS, newMacAddress);
            }
        } catch (AddressNotUniqueException e)
        {
            // Address errors are only logged, so the move still commits with the old address.
            if(trace.general) trace.error("Exception fixing mac address on move: ", e);
        } catch (CJDataValueException e)
        {
            if(trace.general) trace.error("Exception fixing mac address on move: ", e);
        }
    }

    private void markAffectedDevicesForDownload(CoreNode movedNode)
    {
        short nodeType = movedNode.getNodeType();
        // Only these two types are cast to CoreHWDevice and marked for download.
        if (nodeType == 233 ||
            nodeType == 305)
        {
            ((CoreHWDevice)movedNode).markForDownload(true, true,  true);
        }
    }
}
