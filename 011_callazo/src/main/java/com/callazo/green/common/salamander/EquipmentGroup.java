/*
 * Named group of equipment items with a reference name used for lookups, a display name and an
 * optional connection id. Both constructors store the caller's item list itself, so addMenuItem
 * appends to that list and getEquipmentItems returns it. find scans a list of groups for a
 * reference-name match that ignores case.
 */
package com.callazo.green.common.salamander;

import java.util.List;
import java.util.Vector;

public class EquipmentGroup
    {
        private String connection_id;
        private String referenceName;
        private String displayName;
        /**
         * Both constructors overwrite this Vector default, so the list in use is the one the
         * caller supplied and is null if null was passed.
         */
        private List<EquipmentItem> equipmentItems = new Vector<EquipmentItem>();

        public EquipmentGroup(String referenceName, String displayName, List<EquipmentItem> equipmentItems)
        {
            this.referenceName = referenceName;
            this.displayName = displayName;
            this.equipmentItems = equipmentItems;
        }

        public EquipmentGroup(String connection_id, String referenceName, String displayName, List<EquipmentItem> equipmentItems)
        {
            this.connection_id = connection_id;
            this.referenceName = referenceName;
            this.displayName = displayName;
            this.equipmentItems = equipmentItems;
        }

        public List<EquipmentItem> getEquipmentItems()
        {
            return equipmentItems;
        }

        public void addMenuItem(EquipmentItem item)
        {
            equipmentItems.add(item);
        }

        /**
         * Returns the first group whose reference name matches ignoring case, e.g. "AHU" finds
         * "ahu"; a null name or no match returns null.
         */
        public static EquipmentGroup find(String referenceName, List<EquipmentGroup> equipmentGroups)
        {
            if (referenceName != null)
            {
                for (EquipmentGroup equipmentGroup : equipmentGroups)
                {
                    if (referenceName.equalsIgnoreCase(equipmentGroup.getReferenceName()))
                    {
                        return equipmentGroup;
                    }
                }
            }
            return null;
        }

        public String getReferenceName()
        {
            return referenceName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getConnection_id()
        {
            return connection_id;
        }
    }
