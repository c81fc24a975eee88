/*
 * For carrier-classified definitions of node type 205 on old server revision 10 or later, clones
 * the shared node at /defs/core/~crtablelink with the definition as the clone target; other
 * definitions are left unchanged.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentClassification;

public class CcnTableLink implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 10;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.getNodeType() == 205 && eqDef.getEquipmentClassification(false) == EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER) {
            // add the table link node to the definition
            CoreNode linkClone = eqDef.getSession().getExpectedNode("/defs/core/~crtablelink");
            linkClone.clone(eqDef);
        }
    }
}
