/*
 * For definitions in category 524288, points the ~color child's DEFINITION attribute at the
 * cjcolors datatype node. A DEFINITION that is already present is kept. Other definitions are left
 * untouched.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Associate colors node with the color datatype.
 *
 */
public class CMnetEquipmentColorDefinition implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(CMnetEquipmentColorDefinition.class);

    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 8;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {

        //For CMnet Equipment node, def path should be "$dc/bacnet/cjc/datatypes/cjcolors"
        if (eqDef.isInCategory(524288))
        {
            try
            {
                // Both lookups run before the attribute check. A missing ~color child or a missing
                // cjcolors node ends the fixup with only a trace message.
                CoreNode colorNode = eqDef.getChild("~color");
                CoreNode colorDefNode = eqDef.getSession().getExpectedNode("/defs/bacnet/cjc/datatypes/cjcolors");
                // Because it sets the attribute only when it is absent, running this fixup again
                // changes nothing.
                if (!colorNode.hasAttribute(CoreNode.DEFINITION)) {
                    colorNode.setCoreNodeAttribute(CoreNode.DEFINITION,  colorDefNode);
                }
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general) { trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition"); }
                return;
            }
        }
    }
}
