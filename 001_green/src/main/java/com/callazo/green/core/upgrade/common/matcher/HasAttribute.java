/*
 * Tests whether a node, or the node reached by an optional path, has the named attribute set. With
 * use-db-node-data true, it instead checks that the node's database data holds a non-null string
 * for the attribute.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Returns true if the node has the given attribute set.  Otherwise false.
 */
public class HasAttribute implements Matcher
{
    private NodeAttribute na;
    private String path;
    private boolean useDbNodeData = false;

    public HasAttribute(final Element sourceElem)
    {
        final String attrName = sourceElem.getTextTrim();
        na = NodeAttribute.lookup(attrName, true);
        if (na == null) {
            throw new UpgradeFailedException("Unknown attribute " + attrName + " specified in upgrade data.");
        }
        
        path = sourceElem.getAttributeValue("path");
        // Boolean.valueOf yields true only for "true" in any letter case; any other text leaves
        // the flag off.
        useDbNodeData = Boolean.valueOf(sourceElem.getAttributeValue("use-db-node-data", "false"));
    }

    public boolean isMatch(CoreNode node)
    {
        CoreNode useNode = node;

        try {
            if (path != null) {
                useNode = node.evalToNode(path);
            }
            if (useDbNodeData)
            {
                final String dbValue = useNode.getDbNodeData().getString(na, null);
                return dbValue != null;
            }
        } catch (CoreExpressionException e) {
            // An unresolvable path aborts the upgrade rather than counting as a non-match.
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }

        return useNode.hasAttribute(na);
   }
}
