/*
 * Inverts whatever result the list of child sub-matchers gives for the node; at least one
 * sub-matcher is required at construction.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class Not implements Matcher
{
    private MatcherList matchers;

    public Not(Element sourceElem)
    {
        matchers = ProcessorFactory.createMatcherList(sourceElem);
        if (matchers.isEmpty()) {
            throw new UpgradeFailedException("Not matcher requires one or more sub-matchers.");
        }
    }

    public boolean isMatch(CoreNode node)
    {
        return !matchers.isMatch(node);
    }
}
