/*
 * Decides, for each node from a new definition, whether a merge keeps what already exists, based
 * on four public flags that can change after construction. Display names are kept only for point
 * nodes. Point terminations are kept for point nodes, and for a child or grandchild of a point
 * whose reference name matches a category whose flag is on.
 */
package com.callazo.green.core.data;

public class AttributeMergeRule
{
    public boolean keepPointName;
    public boolean keepPointNumber;
    public boolean keepPointExpander;
    public boolean keepPointType;

    public AttributeMergeRule(boolean keepPointName, boolean keepPointNumber, boolean keepPointExpander, boolean keepPointType)
    {
            this.keepPointName = keepPointName;
            this.keepPointNumber = keepPointNumber;
            this.keepPointExpander = keepPointExpander;
            this.keepPointType = keepPointType;
    }

    public boolean shouldKeepDisplayName(CoreNode newDefChild)
    {
        return keepPointName && isPoint(newDefChild);
    }

    /**
     * Example: a point's child named "INPUT_TYPE", with keepPointType true, passes the parent
     * check and then matches input_type, so the result is true.
     */
    public boolean shouldKeepPointTerminations(CoreNode newDefChild)
    {
        // if the node itself is a point, always keep it
        if (isPoint(newDefChild)) return true;
        // only a child or grandchild of a point can be a point termination
        CoreNode parent = newDefChild.getParent();
        // A node two or more levels below the nearest point returns false, whatever its reference
        // name.
        if (!isPoint(parent) && !isPoint(parent.getParent())) return false;

        return isKeptPointTermination(newDefChild);
    }

    private boolean isPoint(CoreNode node)
    {
        // Point status comes only from NodeType category 64, not from the reference name.
        return NodeType.isInCategory(node.getNodeType(), 64);
    }

    /**
     * Checks each category only when its flag is on, so a matching name with its flag off still
     * gives false.
     */
    private boolean isKeptPointTermination(CoreNode poi)
    {
        if (keepPointNumber && isPointNumber(poi)) return true;
        if (keepPointExpander && isPointExpander(poi)) return true;
        //noinspection RedundantIfStatement
        if (keepPointType && isPointType(poi)) return true;

        return false;
    }

    /**
     * Names are compared ignoring case, so "Output_Number" also matches.
     */
    private boolean isPointNumber(CoreNode poi)
    {
        final String refName = poi.getReferenceName();
        return refName.equalsIgnoreCase("output_number") ||
                refName.equalsIgnoreCase("input_number");
    }

    private boolean isPointExpander(CoreNode poi)
    {
        return poi.getReferenceName().equalsIgnoreCase("expander_number");
    }

    private boolean isPointType(CoreNode poi)
    {
        final String refName = poi.getReferenceName();
        return refName.equalsIgnoreCase("output_type") ||
                refName.equalsIgnoreCase("input_type");
    }
}
