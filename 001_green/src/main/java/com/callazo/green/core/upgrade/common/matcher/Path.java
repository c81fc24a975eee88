/*
 * Concatenates the valuators for the node and compares the result with the node's full path
 * ignoring case; with no valuators the value is "", so only an empty path would match.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Implements a matcher by comparing the given value(s) to the node path.
 */
public class Path implements Matcher
{
    private ValuatorList valuators;

    public Path(Element sourceElem)
    {
        this.valuators = ProcessorFactory.createValuatorList(sourceElem);
    }

    public boolean isMatch(CoreNode node)
    {
        String value = valuators.getValue(node);
        return value.equalsIgnoreCase(node.getFullPath());
    }
}
