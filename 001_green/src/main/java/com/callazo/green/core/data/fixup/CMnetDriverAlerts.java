package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;

import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for looking at CMnet equipment definitions that are CMnetDrivers and process calerts
 * as needed to support momentary parameters. In particular this class looks for calert children under equipment which
 * do not have the attribute TILDE_PARAMETER_PATH. For those child calerts it attempts to locate the appropriate
 * parameter and set that attribute based upon the calert reference name. In cases where momentary points are not present
 * then there is nothing to do.
 *
 */

public class CMnetDriverAlerts implements EquipmentDefinitionFixup
{

    private static final CJTrace trace = new CJTrace(CMnetDriverAlerts.class);

    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 7;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        // Only type 307 definitions are processed; every other type is left untouched.
        if (eqDef.getNodeType() != 307)
            return;

        List<CoreNode> calertchildren = eqDef.getChildrenByType((short) 309);

        try
        {
            // If legacy_fb/parameters is missing, a fault is logged and no calert on this
            // definition is changed.
            CoreNode parNode = eqDef.getChild("legacy_fb").getChild("parameters");

            for (Iterator<CoreNode> iter = calertchildren.iterator(); iter.hasNext();)
            {
                CoreNode child = iter.next();
                // skip calerts that are already set or that match a parameter directly
                if (child.hasAttribute(CoreNode.TILDE_PARAMETER_PATH) || parNode.hasChild(child.getReferenceName()))
                    continue;

                try
                {
                    // The search starts at the parameters node, and the path it records is
                    // relative to that same node.
                    TreeWalker walker = new AlertWalker(child.getReferenceName(), parNode, child);
                    walker.start(parNode);
                }
                catch (Exception ex) // if walking fails, go on with the remaining alerts
                {
                    // One failed walk is logged but does not stop the loop, so the remaining
                    // calerts are still processed.
                    if (trace.on)
                        trace.error("Can't fixup momentary nodes for cmnet equipment", ex);
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Defintion " + eqDef + " does not have legacy_fb/parameters under it.");
        }
    }

    /**
     * This walker finds the parameter whose reference name equals the calert's reference name.
     */
    private static class AlertWalker extends TreeWalker
    {
        String refName;
        CoreNode baseNode;
        CoreNode calert;

        AlertWalker(String name, CoreNode baseNode, CoreNode calert)
        {
            this.refName = name;
            this.baseNode = baseNode;
            this.calert = calert;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // The walker stops descending at a matching node. A match that has no "idal" child is
            // skipped, so the calert stays unset.
            if (node.getReferenceName().equals(refName))
            {
                if (node.hasChild("idal"))
                {
                    String relativePath = node.getRelativePath(baseNode);
                    // If more than one node matches and has "idal", the one visited last sets the
                    // final path.
                    calert.setAttribute(CoreNode.TILDE_PARAMETER_PATH, relativePath);
                }
            }
            else
                walkChildrenList(node.getChildren());
        }
    }

}
