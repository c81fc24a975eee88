/*
 * Keeps a wire lock's redundant settings in agreement after one of them is written. The lock type
 * value and the Dated and Timed flags describe the same choice, and a timed lock's end date and
 * time follow from its Lock_Time duration. postWrite climbs to the lock node and dispatches on
 * arg. handleAlteredType maps a type to flags, handleAlteredTimedDated maps flags back to a type,
 * and both call handleAlteredTimeout when the result is a timed lock. Each helper catches and
 * traces its own errors, so a failed update leaves earlier writes in place.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Calendar;
import java.util.TimeZone;

public class ChangeWireLockAttributePostWriteHandler implements PostWriteHandler {

    private static final CJTrace trace = new CJTrace(ChangeWireLockAttributePostWriteHandler.class);

    /**
     * These values are compared with arg case-insensitively, while the lock type constants are
     * compared with the type value string exactly.
     */
    private static String ENABLED = "enabled";
    private static String TYPE_CHANGED = "type";
    private static String TIMEOUT_CHANGED = "timeout";
    private static String TIMED_DATED_CHANGED = "timed_dated";

    private static String LOCK_TYPE_CONTINUOUS = "0";
    private static String LOCK_TYPE_DATED = "1";
    private static String LOCK_TYPE_TIMED = "2";

    @Override
    public void postWrite(String handlerKey, final CoreNode node, NodeAttribute na, String oldValue, String arg) {

        if (handlerKey.equalsIgnoreCase("handle_lock")) {
            // arg tells which lock setting changed: enabled/type/timeout/timed_dated
            CoreNode parentNode = node.getParent();
            // Climbs to the nearest ancestor of node type 106. Every helper takes that ancestor as
            // the lock node whose named children it edits.
            while (parentNode.getNodeType() != 106)
                parentNode = parentNode.getParent();

            // Toggling enabled reapplies the current lock type so the flags match it again. Here
            // the type node is looked up, whereas for a type change the written node itself is the
            // type.
            if (ENABLED.equalsIgnoreCase(arg)) {
                try {
                    CoreNode typeNode = parentNode.getChild("lock_type");
                    handleAlteredType(parentNode, typeNode);
                } catch (CoreNotFoundException e) {
                    if (trace.general)
                        trace.info("Error occurred after lock enabled/disabled, " + e);
                }

            } else if (TYPE_CHANGED.equalsIgnoreCase(arg))
                handleAlteredType(parentNode, node);
            else if (TIMEOUT_CHANGED.equalsIgnoreCase(arg))
                handleAlteredTimeout(parentNode, node);
            else if (TIMED_DATED_CHANGED.equalsIgnoreCase(arg))
                handleAlteredTimedDated(parentNode, node);
        }
    }

    /**
     * Maps the lock type to flags. Continuous clears Dated and Timed, dated sets only Dated, and
     * timed sets both and recomputes the end time. Any other type value changes nothing.
     */
    private void handleAlteredType(CoreNode wireLockNode, CoreNode lockTypeNode) {

        try {
            CoreNode datedBooleanNode = wireLockNode.getChild("Par_Flags").getChild("Dated");
            CoreNode timedBooleanNode = wireLockNode.getChild("Timed");
            String lockType = lockTypeNode.getValueString();
            if (ChangeWireLockAttributePostWriteHandler.LOCK_TYPE_CONTINUOUS.equals(lockType)) {
                datedBooleanNode.setRawValueString("false");
                timedBooleanNode.setRawValueString("false");
            } else if (ChangeWireLockAttributePostWriteHandler.LOCK_TYPE_DATED.equals(lockType)) {
                datedBooleanNode.setRawValueString("true");
                timedBooleanNode.setRawValueString("false");
            } else if (ChangeWireLockAttributePostWriteHandler.LOCK_TYPE_TIMED.equals(lockType)) {
                datedBooleanNode.setRawValueString("true");
                timedBooleanNode.setRawValueString("true");
                handleAlteredTimeout(wireLockNode, wireLockNode.getChild("Lock_Time"));
            }

        } catch (CJException ex) {
            if (trace.general)
                trace.info("Error occurred after type changed, " + ex);
        }
    }

    /**
     * Clears the begin date and time, then sets the end to the current time in the site's time
     * zone plus Lock_Time milliseconds. For example, with Lock_Time 90000 at 23:59:00 the end
     * becomes 00:00:30, and the calendar carries the day into End_Date.
     */
    private void handleAlteredTimeout(CoreNode wireLockNode, CoreNode lockTimeoutNode) {
        try {
            wireLockNode.getChild("Begin_Date").setValueString(null);
            wireLockNode.getChild("Begin_Time").setValueString(null);

            CoreSiteNode site = (CoreSiteNode)lockTimeoutNode.findMySite();
            TimeZone tz = TimeZone.getTimeZone(site.getTimeZone());
            Calendar calTime = Calendar.getInstance(tz);
            int millis = ((CoreUnsignedNode)lockTimeoutNode).getValue();
            calTime.add(Calendar.MILLISECOND, millis);

            CJDateContent timeoutDate = CJDateContent.fromCalendar(calTime);
            CoreDateNode endDateNode = (CoreDateNode)wireLockNode.getChild("End_Date");
            endDateNode.setValue(timeoutDate);

            CJTimeContent timeoutTime = CJTimeContent.fromCalendar(calTime);
            CoreTimeNode endTimeNode = (CoreTimeNode)wireLockNode.getChild("End_Time");
            endTimeNode.setValue(timeoutTime);

        } catch (CJException ex) {
            if (trace.general)
                trace.info("Error occurred after timeout changed, " + ex);
        }
    }

    private void handleAlteredTimedDated(CoreNode wireLockNode, CoreNode alteredNode) {

        try {
            CoreBooleanNode datedNode = (CoreBooleanNode) wireLockNode.getChild("Par_Flags").getChild("Dated");
            CoreBooleanNode timedNode = (CoreBooleanNode) wireLockNode.getChild("Timed");
            CoreNode lockTypeNode = wireLockNode.getChild("Lock_Type");

            // Maps the flags back to a type. Dated false means continuous and also forces Timed
            // false, matching the rule that timed sets both flags. Dated with Timed means timed,
            // and Dated alone means dated.
            if (!datedNode.getValue()) {
                lockTypeNode.setRawValueString(LOCK_TYPE_CONTINUOUS);
                if (timedNode.getValue()) {
                    timedNode.setRawValueString("false");
                }
            } else if (timedNode.getValue()) {
                lockTypeNode.setRawValueString(LOCK_TYPE_TIMED);
                // The end time is recomputed only when Timed itself was the written node, so a
                // Dated write on an already timed lock keeps its end time.
                if (alteredNode.equals(timedNode))
                    handleAlteredTimeout(wireLockNode, wireLockNode.getChild("Lock_Time"));
            } else
                lockTypeNode.setRawValueString(LOCK_TYPE_DATED);

        } catch (Exception ex) {
            if (trace.general)
                trace.info("Error occurred after timed/dated changed, " + ex);
        }
    }

}
