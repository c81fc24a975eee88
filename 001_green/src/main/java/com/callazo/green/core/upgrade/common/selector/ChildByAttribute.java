package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * Returns the child of the context node that has a specific attribute value.
 * This is analogous to {@link com.callazo.green.core.data.CoreNode#getChildByAttribute(com.callazo.green.core.data.NodeAttribute, String, boolean)}.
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
 * 		<li><code>mustExist</code> - Boolean indicating whether or not child must exist. values "true" or "false" - optional, defaults to true.</li>
 * </ul>
 *
 * <p>
 * The XML element text should be set to the target value.
 * </p>
 */
public class ChildByAttribute implements Selector {
    private NodeAttribute attr;
    private String value;
    private boolean ignoreCase = false;
    private boolean mustExist;

    /**
     * The attribute name is resolved once here, so an unknown name fails while the upgrade data is
     * loaded rather than on each node.
     */
    public ChildByAttribute(Element sourceElem) {
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if (attr == null) {
            throw new UpgradeFailedException("Unknown attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade data.");
        }
        value = sourceElem.getText();
        // Any ignorecase value other than the exact string "false" turns case-insensitive matching
        // on, so "False" or "no" also enable it.
        ignoreCase  = !sourceElem.getAttributeValue("ignorecase", "false").equals("false");
        // Boolean.valueOf is true only for "true" ignoring case, so any other mustExist value,
        // such as "yes", makes the child optional.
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
        try {
            // At most one node is returned even if several children carry the value; use
            // ChildrenByAttribute to get them all.
            return Collections.singletonList(node.getChildByAttribute(attr, value, ignoreCase));
        }
        catch (CoreNotFoundException e) {
            if (mustExist){
                throw new UpgradeFailedException("Error finding child of " + node.getFullPath() + " with attribute " + attr.toString()+"=\""+value+"\"", e);
            } else {
                // The shared immutable empty list is returned, so callers must not add to the
                // result.
                return Collections.EMPTY_LIST;
            }
        }
    }

}
