/*
 * Sends each equipment node to the EventParameters fix-up that matches its node type, logging the
 * node's path first when general tracing is on. Type 207 is further split on whether the equipment
 * is modeled, and type 302 has its own fix-up. Nodes of every other type are left untouched.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.EventParameters;
import com.callazo.green.core.upgrade.Processor;

public class FixEventParameters implements Processor {
    private static final CJTrace trace = new CJTrace(FixEventParameters.class);

    public void execute(CoreNode node) {

        // Log each equipment before fixing it
        if (trace.general)
            trace.info("Fixing up equipment " + node.getFullPath());

        short eqType = node.getNodeType();

        // 207: BACnet equipment
        if ( eqType == 207 )
        {
            // Type 207 nodes are cast to CoreEquipmentNode here, so a type 207 node of any other
            // class throws ClassCastException.
            if ( ((CoreEquipmentNode)node).isModeled(false) )
            {
                // BACnet modeled equipment
                EventParameters.fixUpModeledEquipments(node);
            }
            else
            {
                // BACnet non-modeled equipment
                EventParameters.fixUpBACnetEventParameters(node);
            }
        }
        // 302: CMnet equipment
        else if ( eqType == 302 )
            EventParameters.fixUpCMnetEventParameters(node);

        // TODO: MS/TP, Lonworks events
    }

}
