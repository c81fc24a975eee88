package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * Returns a list of children of the context node that have a specific attribute value.
 * If <code>mustExist</code> is specified as false, this selector returns an empty list instead of
 * throwing an Exception when no such child exists.
 * </p>
 *
 * <p>
 * The XML Element for this selector has the following attributes:
 * </p>
 *
 * <ul>
 * 		<li><code>name</code> - the name of the NodeAttribute to check - Required.</li>
 * 		<li><code>ignorecase</code> - Boolean indicating whether or not search is case sensitive. values "true" or "false" - optional, defaults to false.</li>
 * 		<li><code>mustExist</code> - Boolean indicating whether or not a child must exist. values "true" or "false" - optional, defaults to true.</li>
 * </ul>
 *
 * <p>
 * The XML element text should be set to the target value.
 * </p>
 */
public class ChildrenByAttribute implements Selector {
    private NodeAttribute attr;
    private String value;
    private boolean ignoreCase = false;
    private boolean mustExist;

    public ChildrenByAttribute(Element sourceElem) {
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (attr == null) {
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade data.");
        }
        value = sourceElem.getText();
        // Any ignorecase value other than the exact string "false" enables case-insensitive
        // matching.
        ignoreCase  = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        // Only "true" in any case keeps the child required; every other value makes an empty
        // result acceptable.
        mustExist = Boolean.valueOf(sourceElem.getAttributeValue("mustExist", "true"));
    }

    /**
     * Given a context node, return a List of CoreNodes and/or CoreAttributes matching
     * the selection criteria.
     * @param node The node context node
     * @return list (possibly empty) of CoreNodes and/or CoreAttributes matching the
     *         selection criteria.
     */
    public List selectNodes(CoreNode node) {
        // All matching children are returned, not just the first, so the list may hold several
        // nodes.
        List result = CoreNodeUtility.filterByAttribute(node.getChildren(), attr, value, ignoreCase);
        // The empty check applies only when mustExist is true; otherwise an empty list is a normal
        // result.
        if (mustExist && result.isEmpty()) {
           throw new UpgradeFailedException("Cannot find any child of " + node.getFullPath() + " with attribute " + attr.toString()+"=\""+value+"\"");
        }

        return result;
    }
}
