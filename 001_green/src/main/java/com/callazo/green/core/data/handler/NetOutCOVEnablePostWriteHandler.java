/*
 * Keeps a COV_Enable flag and its sibling Refresh_Time in step after either one is written, so
 * that an enabled COV always pairs with a refresh time of "0" and a disabled one with a non-zero
 * time. Both nodes are looked up under the parent of the written node, and the direction of the
 * update depends on which of the two was written.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Keeps the COV_Enable and Refresh_Time siblings consistent with each other.
 */
public class NetOutCOVEnablePostWriteHandler implements PostWriteHandler {
    private static final CJTrace trace = new CJTrace(NetOutCOVEnablePostWriteHandler.class);

    /**
     * Acts only for the "netout_cov" key; any other key falls through and nothing is done.
     */
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if (handlerKey.equalsIgnoreCase("netout_cov")) {
            try {
                CoreNode parentNode = node.getParent();
                CoreBooleanNode covEnableNode = (CoreBooleanNode) parentNode.getChild("COV_Enable");
                CoreNode refreshTimeNode = parentNode.getChild("Refresh_Time");
                // Refresh_Time is compared as the string "0", so a value such as "0.0" counts as
                // non-zero.
                String currentRefreshTime = refreshTimeNode.getValueString();

                // Each write is guarded by the current value, so a node already holding the wanted
                // value is not written again. For example, disabling COV while the refresh time is
                // "60" leaves 60 in place, but disabling it while the time is "0" sets it to
                // "300".
                if (node.equals(covEnableNode)) {
                    // COV enabled --> refresh time = 0
                    if (covEnableNode.getValue() && !"0".equals(currentRefreshTime)) {
                        refreshTimeNode.setRawValueString("0");
                    }
                    // COV disabled --> refresh time = 300
                    else if (!covEnableNode.getValue() && "0".equals(currentRefreshTime)) {
                        refreshTimeNode.setRawValueString("300");
                    }
                }
                else if (node.equals(refreshTimeNode)) {
                    // refresh time --> 0 enables COV
                    if ("0".equals(currentRefreshTime)) {
                        covEnableNode.setRawValueString("true");
                    }
                    // refresh time --> !0 disables COV
                    else if (!"0".equals(currentRefreshTime)) {
                        covEnableNode.setRawValueString("false");
                    }
                }
                else {
                    // A node that is neither sibling is reported through the same catch block as a
                    // lookup failure.
                    throw new CJException("Invalid node caused postWrite to fail");
                }
            }
            catch (CJException ex) {
                // A CJException from this block is only traced, and only when general tracing is
                // on; the write itself still stands.
                if (trace.general)
                    trace.error("Error in postWrite ", ex);
            }
            return;
        }
    }
}
