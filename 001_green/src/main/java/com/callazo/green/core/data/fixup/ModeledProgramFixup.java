/*
 * Marks the program child of modeled equipment definitions invisible from server revision 8 on.
 * Definitions that do not match, or that have no program child, are left unchanged.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentClassification;

/**
 * Hides the "program" child of modeled equipment definitions.
 */
public class ModeledProgramFixup implements EquipmentDefinitionFixup {

    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 8;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        // The node type and the modeled classification must both match, and anything else passes
        // through untouched.
        if (eqDef.getNodeType() == 205 &&
                eqDef.getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED) {

            if (!eqDef.hasChild("program"))
                return;  // no program - nothing to fix

            CoreNode child = eqDef.getChild("program");
            child.setBooleanAttribute(CoreNode.IS_INVISIBLE, true);
        }
    }
}
