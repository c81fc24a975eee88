/*
 * Compares one node attribute with a value concatenated from valuators. The attribute may be read
 * from another node reached by an optional path, but valuators are always evaluated against the
 * processed node. A startswith prefix test (case-sensitive) takes precedence over ignorecase, and
 * comparison is otherwise exact.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Checks the value of an attribute vs. a calculated value.
 * Provides a path attribute for moving the <b>NodeUpgrader</b> "context" to a node
 * other than the node being processed.
 */
public class Attribute implements Matcher
{
    private NodeAttribute na;
    private ValuatorList valuators;
    private String path;
    private boolean ignoreCase = false;
    private boolean startsWith = false;

    public Attribute(Element sourceElem)
    {
        na = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (na == null) {
            throw new UpgradeFailedException("Unknown attribute " +sourceElem.getAttributeValue("name")+" specified in upgrade data.");
        }

        valuators = ProcessorFactory.createValuatorList(sourceElem);
        path = sourceElem.getAttributeValue("path");
        // Any value other than exactly "false" turns the flag on, e.g. ignorecase="yes" enables
        // it.
        ignoreCase = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        startsWith = !sourceElem.getAttributeValue("startswith", "false").equals("false");
    }

    public boolean isMatch(CoreNode node)
    {
        CoreNode useNode = node;

        try {
            if (path != null) {
                useNode = node.evalToNode(path);
            }
        } catch (CoreExpressionException e) {
            // An unresolvable path aborts the upgrade rather than counting as a non-match.
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }

        final String value = valuators.getValue(node);
        final String attrValue = useNode.getAttribute(na);

        if (startsWith)
        {
            if (attrValue != null)
                return attrValue.startsWith(value);
            else
                return false;
        }
        if (ignoreCase)
            return value.equalsIgnoreCase(attrValue);

        // An absent attribute (null) gives false here and in the ignore-case branch, since equals
        // and equalsIgnoreCase reject null.
        return value.equals(attrValue);
    }
}
