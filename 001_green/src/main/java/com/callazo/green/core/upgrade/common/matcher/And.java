/*
 * Matches a node only when every sub-matcher built from the element's children accepts it,
 * checking them in order and stopping at the first rejection; an empty list is refused at
 * construction, so it never matches vacuously.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;

import org.jdom.Element;

public class And implements Matcher
{
    private MatcherList matchers;

    public And(Element sourceElem)
    {
        matchers = ProcessorFactory.createMatcherList(sourceElem);
        if (matchers.isEmpty()) {
            throw new UpgradeFailedException("And matcher requires one or more sub-matchers.");
        }
    }

    public boolean isMatch(CoreNode node)
    {
        Iterator it = matchers.iterator();
        while (it.hasNext()) {
            Matcher matcher = (Matcher) it.next();
            if (!matcher.isMatch(node))
                return false;
        }

        return true;
    }
}
