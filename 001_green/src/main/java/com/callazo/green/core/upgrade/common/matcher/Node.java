/*
 * Evaluates the path attribute from the processed node and applies the child sub-matchers to the
 * node it yields. At least one sub-matcher is required. A path that cannot be evaluated aborts the
 * upgrade with a message naming the path and the starting node, rather than producing a non-match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class Node implements Matcher
{
    private MatcherList matchers;
    private String path;

    public Node(Element sourceElem)
    {
        path = sourceElem.getAttributeValue("path");
        matchers = ProcessorFactory.createMatcherList(sourceElem);
        if (matchers.isEmpty())
            throw new UpgradeFailedException("Node matcher requires one or more sub-matchers.");

    }

    public boolean isMatch(CoreNode node)
    {
        CoreNode useNode;

        try
        {
            useNode = node.evalToNode(path);
        }
        catch (CoreExpressionException e)
        {
            throw new UpgradeFailedException("Cannot evaluate path \""+path+"\" from node "+node, e);
        }
        return matchers.isMatch(useNode);
    }
}
