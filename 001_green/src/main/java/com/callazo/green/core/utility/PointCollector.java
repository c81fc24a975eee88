package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.HashCollection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;

/**
 *  This class is used to collect a set of point nodes into hash collections
 *  derived from the HashCollection class. It stores nodes collected into a set of nested
 *  collections. The nodes are first hashed by device, then by equipment, and the points of
 *  each equipment are kept in a list. This effectively breaks down the search for nodes to
 *  a hash search on a single device, then a hash search on a single equipment.
 */
public class PointCollector
    extends HashCollection
    implements CoreNodeCollector
{
    private static final com.callazo.green.common.CJTrace trace = new CJTrace(PointCollector.class);

    /**
     * Keeps insertion order; a point already present, by equals, is not added again, at the cost
     * of a linear scan per add.
     */
    public static class PointCollection extends ArrayList
    {

        public void addPoint(CoreNode pointNode)
        {
            if (trace.verbose)
                trace.info("adding point '" + pointNode.getDisplayPath());

            if (!contains(pointNode))
                add(pointNode);
        }
    }

    public static class EquipmentCollection extends HashCollection
    {

        public PointCollection getPointCollection(CoreNode equipmentNode)
        {
            // Returns null when no point has been recorded for this equipment.
            return (PointCollection) hash.get(equipmentNode);
        }

        public PointCollection addPoint(CoreNode equipmentNode, CoreNode pointNode)
        {
            if (trace.verbose)
                trace.info("adding point '" + pointNode.getDisplayPath());
            PointCollection pc = getPointCollection(equipmentNode);
            if (pc == null)
            {
                pc = new PointCollection();
                // The equipment node is the key, so its equals and hashCode decide which points
                // are grouped together.
                hash.put(equipmentNode, pc);
            }
            pc.addPoint(pointNode);
            return pc;
        }
    }

    private CoreDataSession session;

    public PointCollector(CoreDataSession session)
    {
        this.session = session;
    }

    public EquipmentCollection getEquipmentCollection(CoreNode deviceNode)
    {
        // Returns null for a device with no points collected yet.
        return (EquipmentCollection) hash.get(deviceNode);
    }

    /**
     * Points are copied into this collector's session first, so keys and stored nodes all belong
     * to that session whatever the caller used.
     */
    public void addNode(CoreNode node) throws CoreNotFoundException
    {
        // copy the point to my session
        CoreNode pointInMySession = node.copyToOtherSession(session);

        if (trace.verbose)
            trace.info("adding point '" + pointInMySession.getDisplayPath());

        // now lookup equipment and device
        CoreNode equipment = pointInMySession.findMyEquipment();
        // Equipment and device are looked up from the copied point, so they are nodes of this
        // collector's session too.
        CoreNode device = pointInMySession.findMyDevice();

        // now add the point
        EquipmentCollection equipmentCollection = getEquipmentCollection(device);
        if (equipmentCollection == null)
        {
            equipmentCollection = new EquipmentCollection();
            hash.put(device, equipmentCollection);
        }
        equipmentCollection.addPoint(equipment, pointInMySession);
    }
}
