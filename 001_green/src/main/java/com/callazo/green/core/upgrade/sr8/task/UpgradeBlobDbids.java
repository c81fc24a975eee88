package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import gnu.trove.TLongObjectHashMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This Task finds and changes existing blob children to the new dbid format, working on the root session
 * and committing it back for each master.
 */
public class UpgradeBlobDbids implements Task
{
    private RootDataSession rootSession;
    private List eqAndDriverInsts;
    private boolean reportedGCP;

    public boolean isMatch(CoreNode node)
    {
        return node.getIsBlobMaster();
    }

    public void execute(CoreNode master)
    {
        // The root session and the instance list are fetched once, on the first master, and reused
        // for all later ones.
        if (rootSession == null)
        {
            rootSession = CoreDataSession.getRootSession();

            // cache all equipment and driver node instances into a list in order to check if effected when changing a def
            eqAndDriverInsts = rootSession.selectNodesByCategory(new int[]{2105344, 3145728});
        }

        try
        {
            CoreNode rootSessionMaster = rootSession.getCorrespondingCoreNode(master);

            // Only the first GCP master is announced; later ones fall through to the category
            // checks, which report nothing for them.
            if ((!reportedGCP) && (rootSessionMaster.getNodeType() == 200))
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      GCPs");
                reportedGCP = true;
            }
            else
            {
                if (rootSessionMaster.isInCategory(8192))
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      Control Program " + rootSessionMaster.getReferenceName());
                else if (rootSessionMaster.isInCategory(1048576))
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("      Driver " + rootSessionMaster.getReferenceName());
            }

            // Iterate through tree from master level down and adjust all dbids to 'new' dbids on the root session copy.
            rootSession.addToCows_For_Upgrade_To_30(rootSessionMaster);
            // Definitions also need their instances' delta maps rekeyed, which the plain blob fix
            // does not do.
            if (rootSessionMaster.isInCategory(4202496) || rootSessionMaster.isInCategory(5242880))
                fixEquipmentDefinition(rootSessionMaster);
            else
                fixBlobChildren(rootSessionMaster, rootSessionMaster, null);

            rootSession.commitRootToDB();   // writes it all back to database cache
        }
        catch (CoreNotFoundException e)
        {
            throw new UpgradeFailedException(e.getMessage(), e);
        }
    }

    private void fixEquipmentDefinition(CoreNode eqDef)
    {
        String defPath = eqDef.getPath();

        // create a map of original dbid to new dbid for all fixed blobs
        Map oldToNewDbids = new HashMap();

        // use def as if its an instance until we get there
        fixBlobChildren(eqDef, eqDef, oldToNewDbids);

        // now iterate through the cached list of instances (and remove any that use this def)
        for (Iterator it = eqAndDriverInsts.iterator(); it.hasNext();)
        {
            RootNode eqInst = (RootNode)it.next();

            // An instance belongs to this definition when its DEFINITION attribute holds the
            // definition's path.
            if (defPath.equals(eqInst.getAttribute(CoreNode.DEFINITION)))
            {
                // move from sublist
                it.remove();
                rootSession.addToCows_For_Upgrade_To_30(eqInst);

                // load the children before we touch the tracking maps
                eqInst.getChildren();

                TLongObjectHashMap overridesMap = eqInst.getDeltaInfo().getOverridesMap();
                TLongObjectHashMap subtreesMap = eqInst.getDeltaInfo().getSubtreesMap();

                // the def dbid itself is stored in the subtree map under 0

                // need clones to read the old entries from
                TLongObjectHashMap overridesCopy = (TLongObjectHashMap)overridesMap.clone();
                TLongObjectHashMap subtreesCopy = (TLongObjectHashMap)subtreesMap.clone();

                // and empty the maps that get the new entries
                overridesMap.clear();
                subtreesMap.clear();

                // now process each old known dbid mapping
                for (Iterator dbidsIter = oldToNewDbids.entrySet().iterator(); dbidsIter.hasNext();)
                {
                    Map.Entry entry = (Map.Entry)dbidsIter.next();
                    Long oldDbid = (Long)entry.getKey();
                    Long newDbid = (Long)entry.getValue();

                    Object overrideValue = overridesCopy.remove(oldDbid.longValue());
                    if (overrideValue != null)
                        overridesMap.put(new Long(CoreDbid.getUniquePartOfComputedDbid(newDbid.longValue())), overrideValue);

                    Object subtreeValue = subtreesCopy.remove(oldDbid.longValue());
                    if (subtreeValue != null)
                    {
                        if (subtreeValue instanceof CoreNode)
                        {
                            CoreNode subTreeRoot = (CoreNode)subtreeValue;
                            // A subtree entry holds either a single node or a list of nodes; both
                            // are renumbered under the instance as master.
                            fixBlobChildren(eqInst, subTreeRoot, null);
                        }
                        else
                        {
                            for (Iterator subtreeIterator = ((List)subtreeValue).iterator(); subtreeIterator.hasNext();)
                            {
                                CoreNode subTreeRoot = (CoreNode)subtreeIterator.next();
                                fixBlobChildren(eqInst, subTreeRoot, null);
                            }
                        }
                        subtreesMap.put(new Long(CoreDbid.getUniquePartOfComputedDbid(newDbid.longValue())), subtreeValue);
                    }
                }

                // add def dbid hack
                Object subtreeValue = subtreesCopy.remove(eqDef.getDbidObject().longValue());
                if (subtreeValue != null)
                {
                    if (subtreeValue instanceof CoreNode)
                    {
                        CoreNode subTreeRoot = (CoreNode)subtreeValue;
                        fixBlobChildren(eqInst, subTreeRoot, null);
                    }
                    else
                    {
                        for (Iterator subtreeIterator = ((List)subtreeValue).iterator(); subtreeIterator.hasNext();)
                        {
                            CoreNode subTreeRoot = (CoreNode)subtreeIterator.next();
                            fixBlobChildren(eqInst, subTreeRoot, null);
                        }
                    }
                    subtreesMap.put(new Long(0l), subtreeValue);    // special dbid for def
                }
            }
        }
    }

    /**
     * Renumbers every node under treeRootNode with the master's dbid in the high 32 bits and a
     * counter in the low 32, continuing from NEXT_BLOB_DBID.
     */
    private void fixBlobChildren(CoreNode master, CoreNode treeRootNode, Map dbidMap)
    {
        Stack stack = new Stack();

        int nextChildDbid = 1;
        if (master.hasAttribute(CoreNode.NEXT_BLOB_DBID))
            nextChildDbid = master.getIntAttribute(CoreNode.NEXT_BLOB_DBID);

        // A delta blob root is renumbered itself; otherwise only the nodes below it are.
        if (treeRootNode.getIsDeltaBlobChild())
            stack.add(treeRootNode);    // add the top if its intended to be a blob (could be inst of def)
        else
            stack.addAll(treeRootNode.getUnfilteredChildren());

        // master dbid goes in the upper 32 bits, delta masters also set the delta bit
        long commonDbidPart = master.getDbid() << 32;
        boolean masterIsDelta = master.getIsDeltaMaster();
        if (masterIsDelta)
            commonDbidPart |= 0x80000000l;

        while(! stack.isEmpty())
        {
            CoreNode workingNode = (CoreNode)stack.pop();

            long newChildDbid;
            if (masterIsDelta)
                newChildDbid = commonDbidPart | ((nextChildDbid++) ^ 0xFFFFFFFFl);
            else
                newChildDbid = commonDbidPart | nextChildDbid++;

            Long oldDbid = workingNode.getDbidObject();
            // The old dbid is read first because this call replaces it on the node.
            rootSession.adjustDbid_For_Upgrade_To_30(workingNode, newChildDbid);

            // master parents are wrong at root level
            if (workingNode != treeRootNode)
                workingNode.getDbNodeData().setLong(CoreNode.PARENT_DBID, workingNode.getParent().getDbid());

            if (dbidMap != null)
                dbidMap.put(oldDbid, workingNode.getDbidObject());

            stack.addAll(workingNode.getUnfilteredChildren());
        }

        // The counter now points one past the last dbid given out; it is left unset when no nodes
        // were renumbered.
        if (nextChildDbid != 1) // update NEXT_BLOB_DBID if changed from default
            master.getDbNodeData().setInt(CoreNode.NEXT_BLOB_DBID, nextChildDbid);
    }
}
