package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockOrderHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class knows how to navigate Interlink file format containing
 * information about GCP modules
 * 
 */
public class GcpWalker
{
    private static final CJTrace trace = new CJTrace(GcpWalker.class);

    /**
     * This interface defines an event for iteration a collection of
     * NAE nodes.
     *
     */
    public interface NodeCallback
    {
        /**
         * Called for each node on which walking is asked to walk on.
         * @param mbNode  the node for a walking.
         * @throws CJException
         */
        public void gcpNodeCallback(CoreNode mbNode) throws CJException;
    }

    /**
     * This method returns a order of execution from a set of nodes
     * representing children of a particular NAE. These nodes can be 
     * microblocks found under NAE in working tree ot microblock definition
     * nodes fron GCP definition tree.
     * @param aNode a node from console tree (working or saved) 
     *        representing some child object in a tree under NAE.
     * @return sorted children of the "execution" node of the GCP definition.
     * @throws CJException
     */
    public static List getExecutionOrder(CoreNode aNode) throws CJException
    {
        try
        {
            if (trace.general) trace.info("getExecutionOrder for: " + aNode);
            CoreNode gcpDef = aNode;
            // follow definitions up to the GCP control program node (type 200)
            while (gcpDef.getNodeType() != 200)
                gcpDef = gcpDef.getCoreNodeAttribute(CoreNode.DEFINITION);
            // The definition chain must reach a type-200 node; if any link lacks a DEFINITION
            // attribute the lookup throws and the error is re-thrown below with the starting node
            // added.
            CoreNode exeNode = gcpDef.getChild("execution");
            // Only the "execution" children are returned, sorted; these are references whose
            // TARGET points to the microblock, not the microblocks themselves.
            return CoreNode.sort(exeNode.getChildren());
        }
        catch (CJException ex)
        {
            if (trace.general) trace.error("getExecutionOrder for: " + aNode + "FAILED");
            // Context is appended to the same exception before rethrowing so callers see which
            // starting node failed.
            ex.addInfo("GcpWalker.getExecutionOrder() problem with " + aNode);
            throw ex;
        }
    }

    /**
     * This method returns a filtered order of execution from a set of nodes
     * representing children of a particular NAE. The list is
     * also filtered to include only executable types of microblocks
     * @param aNode a node from console tree (working or saved)
     *        representing some child object in a tree under NAE.
     * @param wantExecutable  true for executable types, false for non-executable types
     * @return list ot execution represented by CoreNodes
     */
    public static List getFilteredExecutionOrder(CoreNode aNode, boolean wantExecutable)
    {
        // Stays null only if the lookup below fails, and that path returns early, so the loop
        // never sees a null iterator.
        Iterator iter = null;
        ArrayList<CoreNode> filteredList = new ArrayList<CoreNode>();
        try
        {
            if (trace.general)
            {
                trace.info("getExecutionOrder for: " + aNode);
            }
            CoreNode gcpDef = aNode;
            while (gcpDef.getNodeType() != 200)
            {
                gcpDef = gcpDef.getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            CoreNode exeNode = gcpDef.getChild("execution");
            List execList = exeNode.getSortedChildren();
            iter = execList.iterator();
        }
        catch (CoreNotFoundException cnfex)
        {
            trace.error("Error while trying to get the list of executable microblocks", cnfex);
            // A broken definition chain yields an empty list rather than an exception, unlike
            // getExecutionOrder.
            return filteredList;
        }

        // A failure on one entry is logged and skipped, so the result can be shorter than the
        // execution list.
        while (iter.hasNext())
        {
            // Each execution entry points via its TARGET attribute to the microblock node;
            // the microblock's DEFINITION tells whether it is executable.
            try
            {
                CoreNode execNode = (CoreNode)iter.next();
                CoreNode mbNode = execNode.getCoreNodeAttribute(CoreNode.TARGET);
                CoreNode mbDefNode = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                // Executability is judged only by whether the microblock's definition has an
                // "exec" child.
                boolean isExecutable = mbDefNode.hasChild("exec");
                // Matching against the flag lets one loop serve both the executable and the
                // non-executable list.
                if (isExecutable == wantExecutable)
                {
                    // add the source node
                    filteredList.add(mbNode);
                }
            }
            catch (CoreNotFoundException cnfex)
            {
                trace.error("Error while trying to create a filtered list of executable microblocks", cnfex);
            }
        }
        return filteredList;
    }

    /**
     * This method takes an NAE node (which might be equipment in saved 
     * or working tree) and walks through the microblocks referenced by
     * its execution order. At each microblock this method invokes
     * "gcpNodeCallback" on callback provider.
     * @param equipment working or saved NAE equipment
     * @param callback a client implementation which is notified about nodes being processed.
     * @throws CJException
     */
    public static void walkDefinitionMicroblocks(CoreNode equipment, NodeCallback callback)
            throws CJException
    {
        try
        {
            if (trace.general)
                trace.info("walkDefinitionMicroblocks for: " + equipment);
            List executionOrder = getExecutionOrder(equipment);
            for (int i = 0; i < executionOrder.size(); i++)
            {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                // The callback receives the definition-side microblock the reference points to,
                // not a node under the equipment.
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                callback.gcpNodeCallback(cbDecl);
            }
        }
        catch (CJException ex)
        {
            ex.addInfo("GcpWalker.walkDefinitionMicroblocks() problem with " + equipment.getFullPath());
            throw ex;
        }
    }

    /**
     * This method takes an NAE node (which might be equipment in saved
     * or working tree) and walks through its microblocks in execution
     * order. At each microblock found under the equipment this method
     * invokes "gcpNodeCallback" on callback provider.
     * @param equipment working or saved NAE equipment
     * @param callback a client implementation which is notified about nodes being processed.
     * @throws CJException
     */
    public static void walkInstanceMicroblocks(CoreNode equipment, NodeCallback callback)
            throws CJException
    {
        try
        {
            if (trace.general)
                trace.info("walkInstanceMicroblocks for: " + equipment);
            List executionOrder = getExecutionOrder(equipment);
            for (int i = 0; i < executionOrder.size(); i++)
            {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET); 
                // Instance microblocks are matched to definition microblocks by reference name.
                String cbName = cbDecl.getReferenceName();
                try
                {
                    // Execution order comes from the definition, but the callback receives the
                    // equipment's own child of the same name.
                    callback.gcpNodeCallback(equipment.getChild(cbName));
                }
                catch (CoreNotFoundException ex)
                {
                   // skip microblocks missing from the equipment
                }
            }
        }
        catch (CJException ex)
        {
            ex.addInfo("GcpWalker.walkInstanceMicroblocks() problem with " + equipment.getFullPath());
            throw ex;
        }
    }
    
    /**
     * This method takes a instance NAE node and walk through all overriden 
     * properties defined in definition tree for this node. At each node 
     * this method invokes "gcpNodeCallback" on callback provider.
     * @param equipment instance NAE equipment (terminator, module, device)
     * @param callback a client implementation which is notified about nodes being processed.
     * @throws CJException
     */
    public static void walkInstanceProperties(CoreNode equipment, NodeCallback callback)
            throws CJException
    {
        try
        {
            if (trace.general)
                trace.info("walkInstanceProperties for: " + equipment);
            List executionOrder = getExecutionOrder(equipment);
            // Children are read once and searched per entry, so a lookup costs a linear scan of
            // this list.
            List eqMblocks = equipment.getChildren();
            for (int i = 0; i < executionOrder.size(); i++)
            {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                String cbName = cbDecl.getReferenceName();
                CoreNode mb = findMblockByName(eqMblocks, cbName);
                // Definition microblocks with no same-named child under the equipment are skipped
                // silently.
                if (mb != null)
                    walkInstancePropertiesHelper(mb, callback);
            }
        }
        catch (CJException ex)
        {
            ex.addInfo("GcpWalker.walkInstanceProperties() problem with " + equipment.getFullPath());
            throw ex;
        }
        
    }

    /**
     * This method takes a instance NAE node and walk through all overriden
     * properties defined in definition tree for this node. At each node
     * this method invokes "gcpNodeCallback" on callback provider.
     * @param equipment instance NAE equipment (terminator, module, device)
     * @param mbOrderHelper a helper that supplies the microblocks in execution order
     * @param callback a client implementation which is notified about nodes being processed.
     * @throws CJException
     */
    public static void walkInstanceProperties(CoreNode equipment, MicroblockOrderHelper mbOrderHelper, NodeCallback callback)
            throws CJException
    {
        if (trace.general)
            trace.info("walkInstanceProperties for: " + equipment);
        try
        {
            // The helper supplies microblock declarations directly, so unlike the other overload
            // there is no TARGET hop here.
            List executionOrder = mbOrderHelper.getMBsInExecutionOrder();
            List eqMblocks = equipment.getChildren();
            for (int i = 0; i < executionOrder.size(); i++)
            {
                CoreNode cbDecl = (CoreNode)executionOrder.get(i);
                String cbName = cbDecl.getReferenceName();
                CoreNode mb = findMblockByName(eqMblocks, cbName);
                if (mb != null)
                    walkInstancePropertiesHelper(mb, callback);
            }
        }
        catch (CJException ex)
        {
            ex.addInfo("GcpWalker.walkInstanceProperties() problem with " + equipment.getFullPath());
            throw ex;
        }
    }

    /**
     * Linear scan with a case-insensitive name match; returns the first match, or null if none
     * matches.
     */
    private static CoreNode findMblockByName(List mblocks, String name)
    {
        Iterator it = mblocks.iterator();
        while (it.hasNext())
        {
            CoreNode node = (CoreNode) it.next();
            if (node.getReferenceName().equalsIgnoreCase(name))
                return node;
        }
        return null;
    }
    
    /**
     * Pre-order depth-first walk: the callback sees each node before its children, and siblings
     * are visited in sorted order.
     */
    private static void walkInstancePropertiesHelper(CoreNode node, NodeCallback callback) throws CJException
    {
        if (trace.verbose)
            trace.info("walkInstancePropertiesHelper for: " + node);
        callback.gcpNodeCallback(node);
        List children = CoreNode.sort(node.getChildren());
        for (int i = 0; i < children.size(); i++)
            walkInstancePropertiesHelper((CoreNode)children.get(i), callback);
    }
}
