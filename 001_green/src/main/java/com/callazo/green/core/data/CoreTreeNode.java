package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

import java.util.Locale;

/**
 * Implemenation of a Trees. This is necessary to provide server side location names.
 */
public class CoreTreeNode extends WeakNode
{
    public CoreTreeNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Sets the attribute, with the one exception that the display name can only be set on the GEO tree root.
     * This will throw an exception if they attempt to set it on any other tree.
     * @param attr      attribute name
     * @param value     attribute value
     * @throws CJDataValueException if the attribute value is invalid.
     * @throws IllegalArgumentException if they attempt to set the display name outside the GEO tree root.
     */
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException
    {
        // Also catches localized variants whose base attribute is DISPLAY_NAME; setting the name
        // to null is allowed on any tree.
        if ( (attr == DISPLAY_NAME || attr.getBaseAttribute() == DISPLAY_NAME) && value != null)
        {
            // Tree type 1 is taken as the GEO tree, per the exception message.
            if (getTreeType() == TreeType.GEO)
            {
                super.setAttribute(attr, value);
            }
            else
            {
                throw new IllegalArgumentException("Can only set display name on the GEO tree root.");
            }
        }
        else
        {
            super.setAttribute(attr, value);
        }
    }

    /**
     * Returns the localized location name of the system when the display name attribute is requested outside
     * the GEO tree.
     * @param attr          attribute to be retrieved: once such attribute is display_name
     * @param desiredLocale The locale to use to lookup the name
     * @return the display name based on the locale
     */
    public String getAttribute(NodeAttribute attr, Locale desiredLocale)
    {
        // Non-GEO tree roots have no name of their own and report the system location's name.
        if ( (attr != DISPLAY_NAME && attr.getBaseAttribute() != DISPLAY_NAME)   // Not expecting the display_name attribute
            || getTreeType() == TreeType.GEO)
        {
            return super.getAttribute(attr, desiredLocale);
        }
        else
        {
            return session.getSystemLocation().getAttribute(attr, desiredLocale);
        }
    }

    /**
     * Returns true if this node is a core GEO tree root.
     * @return true if this node is a core GEO tree root, else false.
     */
    public boolean isGeoTreeRoot()
    {
        return isGeoRoot(this.getDbid());
    }

}
