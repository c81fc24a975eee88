package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

/**
 * A task built from an XML element, whose optional <match> child decides which nodes it applies
 * to.
 */
public abstract class AbstractTask implements Task {

    private MatcherList matchers;

    public AbstractTask(Element sourceElem) {
        // With no <match> child the list is empty, so the task matches every node.
        matchers = ProcessorFactory.createMatcherList(sourceElem.getChild("match"));

        // we require matchers, if there is a <match> element, but no actual matchers
        if (matchers.isEmpty() && sourceElem.getChild("match")!= null)
            throw new UpgradeFailedException("Tasks with a <match> element defined must have at least one matcher.");
    }

    public boolean isMatch(CoreNode node) {
        return matchers.isMatch(node);
    }
}
