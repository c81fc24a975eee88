/*
 * Tests whether the processed node, or one reached by an optional path, lies in the tree named by
 * the element text, converted once at construction.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class IsInTree implements Matcher
{
    private int treeType;
    private String path;

    public IsInTree(Element sourceElem)
    {
        path = sourceElem.getAttributeValue("path");
        this.treeType = TreeType.toTreeType(sourceElem.getTextTrim());
    }

    public boolean isMatch(CoreNode node)
    {
        CoreNode useNode = node;

        try {
            if (path != null) {
                useNode = node.evalToNode(path);
            }
        } catch (CoreExpressionException e) {
            // Unlike HasChild, a path that cannot be evaluated aborts the upgrade instead of
            // giving false.
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }

        return useNode.isInTree(treeType);
   }
}
