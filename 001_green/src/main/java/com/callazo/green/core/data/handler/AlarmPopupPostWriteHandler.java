/*
 * After any write to the node it is registered on, tells PopupRA that the alarm server settings
 * changed for that node's session. It ignores the key, attribute and old value.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.repactions.PopupRA;

/**
 * Tells PopupRA that the alarm server settings have changed.
 */
public class AlarmPopupPostWriteHandler implements PostWriteHandler {

    @Override
    public void postWrite(String handlerKey, final CoreNode node, NodeAttribute na, String oldValue, String arg) {
        PopupRA.handleAlarmServerSettingsChanged(node.getSession());
    }
}
