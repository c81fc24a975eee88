/*
 * Turns a gcp node's children into three lists of microblock nodes: the "blocks" children in their
 * stored order, and the "display" and "execution" reference children resolved to those same block
 * nodes. The lists are built together by one init on the first getter call, and later calls return
 * the same cached lists.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MicroblockOrderHelper
{
    private CoreNode gcpNode;
    private List blocksOrder;
    private List displayOrder;
    private List executionOrder;

    public MicroblockOrderHelper(final CoreNode gcpNode)
    {
        this.gcpNode = gcpNode;
    }

    public CoreNode getGcpNode()
    {
        return gcpNode;
    }

    public List getMBsInSortedOrder()
    {
        // Any getter that finds its list unbuilt runs init, which rebuilds all three lists.
        if (blocksOrder == null)
            init();
        return blocksOrder;
    }

    public List getMBsInDisplayOrder()
    {
        if (displayOrder == null)
            init();
        return displayOrder;
    }

    public List getMBsInExecutionOrder()
    {
        // When the gcp node has no "execution" child, init leaves this list null, so each call
        // repeats init and returns null.
        if (executionOrder == null)
            init();
        return executionOrder;
    }

    private void init()
    {
        List mbs = gcpNode.getExpectedChild("blocks").getSortedChildren();
        blocksOrder = new ArrayList(mbs.size());

        // Each block is stored under two path keys; the target is lowercased before lookup, so a
        // key matches only when the block's reference name is already lower case.
        Map lookupMap = new TreeMap();
        for (Iterator it = mbs.iterator(); it.hasNext();)
        {
            CoreNode mbNode = (CoreNode) it.next();
            blocksOrder.add(mbNode);
            // we will refer to the map as either from equipment or from its gcp mb
            lookupMap.put("~parent/~parent/blocks/" + mbNode.getReferenceName(), mbNode);
            lookupMap.put("~gcp/blocks/" + mbNode.getReferenceName(), mbNode);
        }

        List dispOrderRefs = gcpNode.getExpectedChild("display").getSortedChildren();
        displayOrder = new ArrayList(dispOrderRefs.size());
        buildOrderedList(dispOrderRefs, displayOrder, lookupMap);


        if (gcpNode.hasChild("execution"))
        {
            List execOrderRefs = gcpNode.getExpectedChild("execution").getSortedChildren();
            executionOrder = new ArrayList(execOrderRefs.size());
            buildOrderedList(execOrderRefs, executionOrder, lookupMap);
        }
    }

    private void buildOrderedList(final List orderedRefs, final List resultList, final Map lookupMap)
    {
        for (Iterator it = orderedRefs.iterator(); it.hasNext();)
        {
            CoreNode mbRef = (CoreNode) it.next();
            String refTarget = mbRef.getAttribute(CoreNode.TARGET);
            // For example, a target of "~gcp/blocks/ai1" resolves to the block named ai1, and an
            // unknown target throws.
            CoreNode mbNode = (CoreNode) lookupMap.get(refTarget.toLowerCase());
            if (mbNode == null)
                throw new CJRuntimeException("Microblock reference form has changed for \"" + gcpNode + "\".  Form was " + refTarget);
            resultList.add(mbNode);
        }
    }

}
