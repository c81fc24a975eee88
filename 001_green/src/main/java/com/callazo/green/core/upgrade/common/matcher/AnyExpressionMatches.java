package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Returns true if any of the child nodes (or the list resulting from evaluating an
 * expression) match the given sub-matcher(s).
 */
public class AnyExpressionMatches implements Matcher
{
    private MatcherList matchers;
    String expr;

    public AnyExpressionMatches(Element sourceElem)
    {
        expr = sourceElem.getAttributeValue("expr");

        matchers = ProcessorFactory.createMatcherList(sourceElem);
        if (matchers.isEmpty()) {
            throw new UpgradeFailedException("Not matcher requires one or more sub-matchers.");
        }
    }

    public boolean isMatch(CoreNode node)
    {
        List nodesToTest;

        if (expr == null) {
            // No expression, just test the immediate children
            nodesToTest = node.getChildren();
        } else {
            // Have an expression. If it ends in /* or == *
            // then get all resulting nodes. Otherwise, get a single node.
            try {
                if (expr.endsWith("/*") || expr.equals("*")) {
                    nodesToTest = node.evalToNodes(expr);
                } else {
                    nodesToTest = Collections.singletonList(node.evalToNode(expr));
                }
            } catch (CoreExpressionException e) {
                // If there are no matches, then the expression fails.
                return false;
            }
        }

        for (Iterator iterator = nodesToTest.iterator(); iterator.hasNext();) {
            CoreNode child = (CoreNode) iterator.next();
            if (matchers.isMatch(child))
                return true;
        }

        return false;
    }


}
