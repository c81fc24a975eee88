package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * <p>
 * Returns a list of children with the specified node types. The types are determined from the
 * XML definition as follows:
 * </p>
 *
 * <p>
 * An XML element is required, and the text of this element specifies the node type names
 * separated by a comma. Whitespace around each name is stripped. If an unknown node type
 * is supplied, an UpgradeFailedException is thrown when the selector is created.
 * </p>
 *
 * <p>
 * Example XML Definition:
 * </p>
 *
 * <code>
 * 	&lt;nodes&gt;NcdNumeric,NcdStatus&lt;/nodes&gt;
 * </code>
 */
public class ChildrenByNodeTypes implements Selector {
    private short[] nodeTypes;

    public ChildrenByNodeTypes(Element sourceElem) {
        // Text is trimmed first, so empty text yields zero tokens and a selector that matches no
        // node types.
        String types = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(types, ",");
        nodeTypes = new short[strtok.countTokens()];
        int idx = 0;
        while (strtok.hasMoreTokens()) {
            // Each name is trimmed again so "NcdNumeric, NcdStatus" resolves both names.
            String typeName = strtok.nextToken().trim();
            try {
                // idx stays within bounds because the array was sized from countTokens on the same
                // tokenizer.
                nodeTypes[idx++] = NodeType.toNodeType(typeName);
            }
            catch (NodeType.NodeTypeException e) {
                // Failing here rejects a bad type name when the upgrade data is loaded, before any
                // node is touched.
                throw new UpgradeFailedException("Unknown node type " + typeName + " specified in upgrade data.", e);
            }
        }
    }

    /**
     * Given a context node, return a List of CoreNodes and/or CoreAttributes matching
     * the selection criteria.
     * @param node The node context node
     * @return list (possibly empty) of CoreNodes and/or CoreAttributes matching the
     *         selection criteria.
     */
    public List selectNodes(CoreNode node) {
        return node.getChildrenByType(nodeTypes);
    }
}
