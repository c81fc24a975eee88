/*
 * Matches when the element's path text evaluates to a node from the processed node; the found node
 * is discarded, and an evaluation failure means no match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

public class HasChild implements Matcher
{
    private String path;

    public HasChild(Element sourceElem)
    {
        path = sourceElem.getTextTrim();
    }

    public boolean isMatch(CoreNode node)
    {
        try {
            node.evalToNode(path);
            return true;
        } catch (CoreExpressionException e) {
            return false;
        }
    }

}
