package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * Evaluates a GQL expression from the context node. If <code>mustExist</code> is specified
 * as false, an expression that does not evaluate yields an empty list. Expressions ending
 * in "/*" or equal to "*" select multiple nodes; all others select a single node.
 * </p>
 *
 * <p>
 * The XML Element for this selector has the following attributes:
 * </p>
 *
 *
 * <ul>
 *		<li><code>mustExist</code> - Boolean indicating whether or not expression must
 *		evaluate. values "true" or "false" - optional, defaults to true.</li>
 * </ul>
 *
 * <p>
 * The XML element text should be set to the expression to be evaluated.
 * </p>
 *
 *
 * <p>
 * Example XML Definition:
 * </p>
 *
 * <code>
 * 	&lt;eval&gt;../parent/notification-domain&lt;/eval&gt;
 * </code>
 *
 * <code>
 * 	&lt;eval&gt;.&lt;/eval&gt;
 * </code>
 */
public class GqlExpression implements Selector {
    private String expr;
    private boolean isMultiSelect;
    private boolean mustExist;

    public GqlExpression(Element sourceElem) {
        expr = sourceElem.getTextTrim();
        isMultiSelect = expr.endsWith("/*") || expr.equals("*");
        // Only "true" in any case makes the expression required; any other value lets a failed
        // evaluation give an empty list.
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
            if (isMultiSelect) {
                return node.evalToNodes(expr);
            }
            else {
                return Collections.singletonList(node.evalToNode(expr));
            }
        }
        catch (CoreExpressionException e) {
            if (mustExist) {
                throw new UpgradeFailedException("Required expression " + expr + " does not evaluate from " + node.getFullPath(), e);
            }
            else {
                // Returns the shared immutable empty list, so callers must not modify it.
                return Collections.EMPTY_LIST;
            }
        }
    }
}
