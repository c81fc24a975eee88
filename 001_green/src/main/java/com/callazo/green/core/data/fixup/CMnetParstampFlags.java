/*
 * For definitions in category 524288, hands the setting of parstamp flags to the definition itself
 * as a CMnet equipment node. Other definitions are traced and skipped. The cast requires
 * definitions in that category to be CoreCMnetEquipmentNode; any other class throws
 * ClassCastException to the caller.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;

public class CMnetParstampFlags implements EquipmentDefinitionFixup
{
	private static final CJTrace trace = new CJTrace(CMnetParstampFlags.class);
	
	@Override
    public boolean isValid(int serverRevision)
    {
		return serverRevision >= 6;
    }
	
	/**
	 * Sets the parstamp flags on CMnet equipment/driver definitions.
	 */
	@Override
	public void fixupDefinition(CoreEquipmentNode eqDef, Context context)
		throws Exception
	{
		if (!eqDef.isInCategory(524288))
        {
            if (trace.general) { trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition"); }
            return;
        }
		
		((CoreCMnetEquipmentNode)eqDef).fixUpCMnetParstampFlags();
	}	
}
