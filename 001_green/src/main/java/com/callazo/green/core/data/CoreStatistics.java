package com.callazo.green.core.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for computing statistics on various nodes.
 */
public class CoreStatistics
{
    /**
     * Do not allow instances of this class: everything is static.
     */
    private CoreStatistics()
    {
    }

    /**
     * Counts the number of non-custom points contained within a given
     * equipment/device definition.
     *
     * @param def        the definition
     * @return the number of points inside the definition.
     */
    public static int countPointsInDefinition(CoreNode def)
    {
        // The returned list is modified in place by it.remove() below, so this relies on
        // getChildrenByCategory returning a list the caller owns.
        List points = def.getChildrenByCategory(64);
        Iterator it = points.iterator();

        while (it.hasNext())
        {
            CoreNode point = (CoreNode)it.next();

            // Type 506 points are excluded from the count; per the method's own doc, these are the
            // custom points.
            if (point.getNodeType() == 506)
                it.remove();
        }

        return points.size();
    }

    /**
     * Counts the number of instances of a definition.
     *
     * @param def        the definition
     * @return the number of instances found.
     */
    public static int countInstancesOfDefinition(CoreNode def)
    {
        return CoreEquipmentNode.getEquipmentInstances(def).size();
    }

    /**
     * Counts the number of instances of equipment. This method is optimized
     * for multiple lookups on the entire engine tree - such as in the
     * license usage report. It is not suggested that this method be used to
     * count a single piece of equipment - a lookup table of all equipment
     * instances is created which could be expensive. If speed is critical
     * it is possible to call this method only once and the resulting map can
     * then be queried as required.
     *
     * @param session    the core session
     * @return a map of definitions to instance counts.
     */
    public static Map<CoreEquipmentNode, Integer> countEquipmentInstances(CoreDataSession session)
    {
        List<CoreEquipmentNode> defs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
        // Remove non equipment
        for(Iterator it = defs.iterator(); it.hasNext();)
        {
            CoreEquipmentNode defNode = (CoreEquipmentNode)it.next();
            // Keeps only definitions in the equipment category mask; countDeviceInstances uses a
            // different mask.
            if (!defNode.isInCategory(4202496))
                it.remove();
        }

        List<CoreEquipmentNode> equips = CoreEquipmentNode.getAllEquipmentInstances(session);

        return countInstances(defs, equips);
    }

    /**
     * Counts the number of instances of device. This method is optimized
     * for multiple lookups on the entire engine tree - such as in the
     * license usage report. It is not suggested that this method be used to
     * count a single piece of device - a lookup table of all device
     * instances is created which could be expensive. If speed is critical
     * it is possible to call this method only once and the resulting map can
     * then be queried as required.
     *
     * @param session    the core session
     * @return a map of definitions to instance counts.
     */
    public static Map<CoreEquipmentNode, Integer> countDeviceInstances(CoreDataSession session)
    {
        List<CoreEquipmentNode> defs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
        // Remove non devices
        for(Iterator it = defs.iterator(); it.hasNext();)
        {
            CoreEquipmentNode defNode = (CoreEquipmentNode)it.next();
            if (!defNode.isInCategory(5242880))
                it.remove();
        }

        List<CoreEquipmentNode> devices = CoreEquipmentNode.getAllDeviceInstances(session);

        return countInstances(defs, devices);
    }

    /**
     * Counts the number of instances of equipment and device. This method is optimized
     * for multiple lookups on the entire engine tree - such as in the
     * license usage report. It is not suggested that this method be used to
     * count a single piece of equipment or device - a lookup table of all equipment
     * and device instances is created which could be expensive. If speed is critical
     * it is possible to call this method only once and the resulting map can
     * then be queried as required.
     *
     * @param session    the core session
     * @return a map of definitions to instance counts.
     */
    public static Map<CoreEquipmentNode, Integer> countEquipmentAndDeviceInstances(CoreDataSession session)
    {
        List<CoreEquipmentNode> defs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
        List<CoreEquipmentNode> insts = CoreEquipmentNode.getAllEquipmentAndDeviceInstances(session);

        return countInstances(defs, insts);
    }

    private static Map<CoreEquipmentNode, Integer> countInstances(List<CoreEquipmentNode> defs, List<CoreEquipmentNode> instances)
    {
        // Create a map to efficiently hold equipment defs
        Map<String, Integer> defMap = new HashMap<String, Integer>(defs.size());

        for(int i=0, n=defs.size(); i<n; i++)
        {
            CoreEquipmentNode defNode = defs.get(i);
            // Keyed by path because instances refer to their definition by its path string in the
            // DEFINITION attribute.
            defMap.put(defNode.getPath(), new Integer(i));
        }

        // Create array of equipment counts
        int[] cnts = new int[defs.size()];

        // Now walk all instances and add up count
        for(CoreEquipmentNode instNode : instances)
        {
            String def = instNode.getAttribute(CoreNode.DEFINITION);
            Integer idxInt = defMap.get(def);
            // Instances whose definition is not in the filtered list are skipped rather than
            // counted.
            if (idxInt != null)
                cnts[idxInt.intValue()]++;
        }

        // Okay, return the map
        Map<CoreEquipmentNode, Integer> resultMap = new HashMap<CoreEquipmentNode, Integer>(defs.size());

        for(int i =0, n= defs.size(); i<n; i++)
        {
            // Every definition appears in the result, with 0 when no instance refers to it.
            resultMap.put(defs.get(i), new Integer(cnts[i]));
        }

        return resultMap;
    }
}
