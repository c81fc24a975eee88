/*
 * Fixup step that, from server revision 6 on, hands each definition to the equipment definition
 * builder so it builds the definition's schedulable nodes list.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;

public class BuildSchedulableNodesList implements EquipmentDefinitionFixup
{
    public boolean isValid(int serverRevision)
    {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        EquipmentDefinitionBuilder.buildSchedulableNodesList(eqDef);
    }
}
