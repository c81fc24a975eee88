/*
 * For definitions in category 5767168 on old server revision 6 or later, attaches the exec6_objid
 * post-write handler to the device object identifier and to the inst and dnum parameters under
 * legacy_fb/parameters/sysp. Lookup failures are traced and otherwise ignored.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

public class DeviceIdPostHandlers implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(DeviceIdPostHandlers.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(5767168)) {
            try {
                // All four nodes are looked up before any attribute is written, so a lookup that
                // throws leaves none of the three handlers attached rather than only some.
                CoreNode objectIdNode = eqDef.getChild("device").getChild("object_identifier");
                CoreNode syspNode = eqDef.getChild("legacy_fb").getChild("parameters").getChild("sysp");
                CoreNode instNode = syspNode.getChild("inst");
                CoreNode dnumNode = syspNode.getChild("dnum");

                objectIdNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
                instNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
                dnumNode.setAttribute(CoreNodeConstants.VALUE_POST_WRITE, "exec6_objid");
            } catch (CJException e) {
                // Something went wrong when looking up these children, just don't add the handlers
                if (trace.on)
                    trace.error("Can't add post write handlers to " + eqDef, e);
            }
        }
    }
}
