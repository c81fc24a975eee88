/*
 * For definitions in category 524288, walks the legacy_fb/parameters subtree. Each node named clrt
 * that has an ancestor of type 500 gets its boolean value set to false and is marked momentary.
 * The walker does not descend below a clrt node, so clrt nodes nested under another clrt are never
 * reached. Any failure of the walk is traced, and nodes changed before it keep their changes.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

public class CMnetMomentary implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetMomentary.class);

    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        if (!eqDef.isInCategory(524288))
        {
            if (trace.general) { trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition"); }
            return;
        }

        TreeWalker walker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                if (node.getReferenceName().equals("clrt"))
                {
                    try
                    {
                        // only nodes under an equipment definition are made momentary
                        node.findAncestorOfType((short) 500);
                        // Reached only when the ancestor lookup succeeds. A CJException from the
                        // lookup or from setting the value skips this node and the walk goes on.
                        node.asBoolean().setValue(false);
                        ((BaseNode)node).setIsMomentary(true);
                    }
                    catch (CJException ignored)
                    {
                    }
                }
                else
                    walkChildrenList(node.getChildren());
            }
        };

        try
        {
            CoreNode legParams = eqDef.getChild("legacy_fb").getChild("parameters");
            // A missing legacy_fb or parameters child also lands in the catch below, so that
            // definition gets no momentary changes.
            walker.start(legParams);
        }
    	catch (Exception ex)
        {
            if (trace.on)
                trace.error("Can't fixup momentary nodes for cmnet equipment", ex);
        }
    }
}
