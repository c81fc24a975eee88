package com.callazo.green.core.integritycheck;

import com.callazo.green.core.data.CoreNode;

/** Integrity tools that examine the nodes of the configuration trees.
 * <p>Tools are loaded by {@link com.callazo.green.core.integritycheck.Manager Manager}.
 * Each tool is described by an xml file in the integritycheck xml directory:</p>
 * <pre>
 * &lt;TOOL&gt;
 *    &lt;CATEGORY&gt;...&lt;/CATEGORY&gt;
 *    &lt;CLASS&gt;...&lt;/CLASS&gt;
 *    &lt;DESCRIPTION&gt;...&lt;/DESCRIPTION&gt;
 * &lt;/TOOL&gt;</pre>
 * Use the exact class name for CLASS because the Manager class uses
 * it to do a Class.forName(String) to load the tool.
 * <p>
 * The class must be located in this package and be a subclass of
 * {@link com.callazo.green.core.integritycheck.AbstractTool AbstractTool}.
 * </p>
 */
public interface TreeWalkingTool {
    /** Tree bits this tool wants to walk */
    public int getTrees();

    /** Examine a tree node. Come here for each node in the walked trees.
     * @return true if the children of the node should be walked */
    public boolean examineNode(CoreNode node);
}
