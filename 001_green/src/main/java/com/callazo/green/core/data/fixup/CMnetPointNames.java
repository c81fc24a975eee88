package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class CMnetPointNames implements EquipmentDefinitionFixup
{
    @Override
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 8;
    }

    /**
     * This method will clean up each of the parameter names.
     * @param eqDef the equipment definition
     * @param context the fixup context
     * @throws Exception on failure
     */
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        // Only definitions in category 524288 are processed by this fixup.
        if (eqDef.isInCategory(524288))
            fixUpCMnetPointNames(eqDef);
    }

    /**
     * This method is public and static, so it can also be called directly, and it accepts either a
     * definition or an instance. Trimming is idempotent.
     */
    public static void fixUpCMnetPointNames(CoreEquipmentNode eqDefOrInstance) throws CJException
    {
        // trim leading and trailing whitespace from child display names and GCP text
        List<CoreNode> children = eqDefOrInstance.getChildren();
        // Only direct children are trimmed here; deeper descendants are left as they are.
        for (Iterator<CoreNode> childIterator = children.iterator(); childIterator.hasNext(); )
        {
            CoreNode child = childIterator.next();
            if (child.hasAttribute(CoreNode.DISPLAY_NAME))
                child.setAttribute(CoreNode.DISPLAY_NAME, child.getAttribute(CoreNode.DISPLAY_NAME).trim());
            if (child.hasAttribute(CoreNode.GCP_TEXT))
                child.setAttribute(CoreNode.GCP_TEXT, child.getAttribute(CoreNode.GCP_TEXT).trim());
        }
        
        // trim leading and trailing whitespace from parameter names
        List<CoreNode> parameters = eqDefOrInstance.evalToNodes("legacy_fb/parameters/*");
        for (Iterator<CoreNode> parameterIterator = parameters.iterator(); parameterIterator.hasNext(); )
        {
            CoreNode paramNode = parameterIterator.next();
            if (paramNode.hasChild("name"))
            {
                CoreNode nameNode = paramNode.getChild("name");
                String name = nameNode.getAttribute(CoreNode.VALUE);
                if (name != null)
                    nameNode.setAttribute(CoreNode.VALUE, name.trim());

            }
        }
    }
}
