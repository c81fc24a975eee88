/*
 * Gathers display names from equipment nodes under a root. The root-node overloads first find
 * equipment with a tree walk, then the collection overloads merge each node's point or
 * enabled-trend names into one HashMap. findEquipmentUnderNodeWithMatchingControlProgram does the
 * same walk but keeps only equipment whose definition name matches a pattern.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p/>
 * Access point for retrieving bacnet display names and
 * wattstopper display names at the subsystem and gateway levels.
 *
 */
public class DisplayNameSource
{
    /**
     * Gets map of pointIDs and their displayNames for gateway's with equipment
     * @param rootNode The root node used to search for equipment
     * @return a map of pointI and their displayNames
     * @throws CJException
     */
    public static Map getPointDisplayNames(CoreNode rootNode) throws CJException
    {
        // Walks the tree once, then merges the names of all the equipment found.
        return getPointDisplayNames(findEquipmentUnderNode(rootNode));
    }

    @SuppressWarnings({"JavaDoc"})
    public static Map getPointDisplayNames(Collection eqNodes) throws CJException
    {
        Map displayNames = new HashMap();
        Iterator it = eqNodes.iterator();
        while (it.hasNext())
        {
            // Every element must be a CoreEquipmentNode, or the cast throws ClassCastException.
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode)it.next();
            // When two equipment nodes give the same key, the one met later in iteration replaces
            // the earlier name.
            displayNames.putAll(equipmentNode.getPointDisplayNames());
        }
        return displayNames;
    }

    @SuppressWarnings({"JavaDoc"})
    public static Map getEnabledTrendDisplayNames(CoreNode rootNode) throws CJException
    {
        return getEnabledTrendDisplayNames(findEquipmentUnderNode(rootNode));
    }

    @SuppressWarnings({"JavaDoc"})
    public static Map getEnabledTrendDisplayNames(Collection eqNodes) throws CJException
    {
        Map displayNames = new HashMap();
        Iterator it = eqNodes.iterator();
        while (it.hasNext())
        {
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode)it.next();
            displayNames.putAll(equipmentNode.getEnabledTrendDisplayNames());
        }
        return displayNames;
    }

    private static List findEquipmentUnderNode(CoreNode rootNode) throws TreeWalkerException
    {
        final List results = new ArrayList();
        new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // A node in category 2105344 is collected and its children are not walked. Any
                // other node has its category 2 children walked, so equipment nested under
                // non-equipment nodes is still found.
                if (node.isInCategory(2105344))
                {
                    results.add(node);
                }
                else // equipment can be nested...
                {
                    walkChildrenList(node.getChildrenByCategory(2));
                }
            }
        }.start(rootNode);
        return results;
    }

    public static List findEquipmentUnderNodeWithMatchingControlProgram(CoreNode rootNode, final Pattern cpPattern) throws TreeWalkerException
    {
        final List results = new ArrayList();
        new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                if (node.isInCategory(2105344))
                {
                    String cp = node.getAttribute(CoreNode.DEFINITION);
                    // Keeps the text after the last slash, for example "lib/progs/ahu1" becomes
                    // "ahu1". A definition with no slash stays whole, since lastIndexOf gives -1.
                    cp = cp.substring(cp.lastIndexOf('/') + 1);
                    // matches() needs the whole name to fit the pattern, not just a part of it.
                    if (cpPattern.matcher(cp).matches())
                        results.add(node);
                }
                else // equipment can be nested...
                {
                    walkChildrenList(node.getChildrenByCategory(2));
                }
            }
        }.start(rootNode);
        // Holds the matches in the order the walk reached them.
        return results;
    }
}
