/*
 * Read-only record of one piece of equipment: reference name, display name, version, optional
 * picture type, a flag for showing the version in menus and a restriction string. Items sort by
 * reference name and then by version, and both are compared as plain strings. find looks an item
 * up by reference name, ignoring case.
 */
package com.callazo.green.common.salamander;

import java.util.List;

public   class EquipmentItem
    implements Comparable
{
    private String version;
    private String referenceName;
    private String displayName;
    private String picType;
    private boolean showVersionInMenu;
    private String restriction;

    /**
     * picType stays null with this constructor; the six-argument constructor delegates here and
     * then sets it.
     */
    public EquipmentItem(String referenceName, String displayName, String version, boolean showVersionInMenu, String restriction)
    {
        this.referenceName = referenceName;
        this.displayName = displayName;
        this.version = version;
        this.showVersionInMenu = showVersionInMenu;
        this.restriction = restriction;
    }

    public EquipmentItem(String referenceName, String displayName, String version, String picType, boolean showVersionInMenu, String restriction)
    {
        this(referenceName, displayName, version, showVersionInMenu, restriction);
        this.picType = picType;
    }

    /**
     * Returns the first item whose reference name matches ignoring case, or null when the name is
     * null or nothing matches.
     */
    public static EquipmentItem find(String referenceName, List<EquipmentItem> equipmentItems)
    {
        if (referenceName != null)
        {
            for (EquipmentItem equipmentItem : equipmentItems)
            {
                if (referenceName.equalsIgnoreCase(equipmentItem.getReferenceName()))
                {
                    return equipmentItem;
                }
            }
        }
        return null;
    }

    /**
     * Uses raw Comparable, so an argument that is not an EquipmentItem throws ClassCastException
     * at the cast.
     */
    public int compareTo(Object object)
    {
        EquipmentItem itemToCompare = (EquipmentItem) object;
        // Lexicographic and case-sensitive, so "Fan" sorts before "fan"; reference names must be
        // non-null.
        int result = getReferenceName().compareTo(itemToCompare.getReferenceName());
        if (result == 0)
        {
            // Tied versions are also compared as strings, so "10" sorts before "9";
            // EquipmentVersionHandler is not used here.
            result = getVersion().compareTo(itemToCompare.getVersion());
        }
        return result;
    }

    public String getPicType()
    {
        return picType;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean shouldShowVersionInMenu()
    {
        return showVersionInMenu;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getRestriction()
    {
        return restriction;
    }

    /**
     * Shows picture type, reference name, display name and version, but leaves out the menu flag
     * and restriction.
     */
    public String toString()
    {
        return "Equipment: ( pic_type='" + picType + "', " +
                            "reference_name='" + referenceName + "', " +
                            "display_name='" + displayName + "', " +
                            "version='" + version + "')";
    }
}
