/*
 * Keeps present_value and force_value in step. A write to either one copies the written attribute
 * value to the other sibling, unless the written node is read-only.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class CcnPointValuePostWriteHandler implements PostWriteHandler {

    private static final CJTrace trace = new CJTrace(CcnPointValuePostWriteHandler.class);

    @Override
    public void postWrite(String handlerKey, final CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if ( !node.getIsReadOnly() ) {
            String value = node.getAttribute(na);
            // Any written node not named present_value, force_value included, is mirrored into
            // present_value. The sibling must exist, because getExpectedChild is used.
            if(node.getReferenceName().equals("present_value"))
                node.getParent().getExpectedChild("force_value").setValueString(value, 16);
            else
                node.getParent().getExpectedChild("present_value").setValueString(value, 16);

            if(trace.detail) trace.info("setting the force_value and present_value of " + node.getPath() + " to " + value);
        }
    }

}
