/*
 * Valuator that returns a node attribute's value. The attribute is named by the element text. The
 * value can be read from another node reached by the path attribute, and can be lowercased.
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.Valuator;

import org.jdom.Element;

public class Attribute implements Valuator
{
    private NodeAttribute na;
    private String path;
    private boolean tolower;



    public Attribute(Element sourceElem) {
        // An unknown attribute name fails when the upgrade data is parsed, not when a value is
        // requested.
        na = NodeAttribute.lookup(sourceElem.getText());
        if(na == null) {
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getText() + " specified in upgrade data.");
        }
        path = sourceElem.getAttributeValue("path");
        // Only the exact value "true" turns on lowercasing; a missing attribute gives false.
        tolower = "true".equals(sourceElem.getAttributeValue("tolower"));
    }

    public String getValue(CoreNode node) {
        CoreNode useNode = node;
        try {
            if(path != null) {
                // The path is evaluated relative to the given node, and expression errors become
                // an UpgradeFailedException.
                useNode = node.evalToNode(path);
            }
        }
        catch(CoreExpressionException e) {
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }

        String result = useNode.getAttribute(na);
        if (tolower) {
            // The no-argument toLowerCase uses the JVM default locale.
            result = result.toLowerCase();
        }
        return result;
    }
}
