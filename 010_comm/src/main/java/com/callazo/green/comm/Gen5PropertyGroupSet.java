package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Container class to iterate over a set of property groups that belong to a specific device.
 */
public class Gen5PropertyGroupSet {
    /**
     * Node id that owns this set.
     */
    private int id;
    /**
     * The map is stored, not copied, so changes made through putPropertyGroup show up in the
     * caller's map too.
     */
    private Map<Gen5PropertyGroupPath, Gen5PropertyGroup> propertyGroups;
    private Object node;

    public Gen5PropertyGroupSet(int id, Object node, Map<Gen5PropertyGroupPath, Gen5PropertyGroup> propertyGroups) {
        this.id = id;
        this.node = node;
        this.propertyGroups = propertyGroups;
    }

    /**
     * Get the id of the network node.
     *
     * @return The network node id.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the network node.
     *
     * @return The node (of a type specific to the kind of network - BACnet)
     */
    public Object getNode() {
        return node;
    }

    /**
     * Update the current set. If this property group is not part of the current set, add it if it does not already
     * exist in the current set.
     *
     * @param propertyGroup The property group to be added.
     */
    public void putPropertyGroup(Gen5PropertyGroup propertyGroup) {
        // Keeps the first group stored under a key; a later group with an equal key is ignored,
        // not replacing it.
        Gen5PropertyGroup propGrp = propertyGroups.get(propertyGroup.getAsKey());
        if (propGrp == null) {
            propertyGroups.put(propertyGroup.getAsKey(), propertyGroup);
        }
    }

    /**
     * Get a property group from this set.
     *
     * @param propertyPath The path-id of the property group.
     * @return The property group if it exists, `null` otherwise.
     */
    public Gen5PropertyGroup getPropertyGroup(Gen5PropertyGroupPath propertyPath) {
        return propertyGroups.get(propertyPath);
    }

    /**
     * Get a list of all the property groups contained in this set.
     *
     * @return A list of all property groups.
     */
    public List<Gen5PropertyGroup> getPropertyGroups() {
        // Returns a fresh list, so callers can change it without touching the set, but its order
        // follows the map's iteration order.
        List<Gen5PropertyGroup> list = new ArrayList<Gen5PropertyGroup>();
        list.addAll(propertyGroups.values());
        return list;
    }

    /**
     * The node takes no part in equality or hashing; two sets with the same id and groups are
     * equal whatever their nodes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyGroupSet)) return false;

        Gen5PropertyGroupSet that = (Gen5PropertyGroupSet) o;

        if (id != that.id) return false;
        if (!propertyGroups.equals(that.propertyGroups)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + propertyGroups.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Gen5PropertyGroupSet{" +
                "id=" + id +
                ", propertyGroups=" + propertyGroups +
                '}';
    }
}
