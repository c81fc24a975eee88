/*
 * Supplies EventAdapter answers for events that the code's own messages call propagated. The
 * source node is looked up through the session by the record's equipment DBID, and every event
 * uses the fixed "universal" template found under #eventtemplates/bacnet. Notes and event values
 * are absent, and setEventRecordParameters changes nothing. All alarm, return, critical and
 * acknowledgement flag accessors throw UnsupportedOperationException, while the matching
 * configurable queries report false.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class PropServEventAdapter extends EventAdapter {
     protected PropServEventAdapter(CoreDataSession session, CoreEventRecord eventRecord) {
        super(session, eventRecord);
    }

    /**
     * A missing node is reported as null rather than as an exception.
     */
    public CoreNode getAlarmSource() {
        try {
            return session.getNode(new Long(eventRecord.getEquipmentDbid()).longValue());
        } catch(CoreNotFoundException e) {
            return null;
        }
    }

    public String getSourceName() {
        // A missing source node makes getAlarmSource return null, so this returns null.
        CoreNode source = getAlarmSource();
        return source == null ? null : source.getDisplayName();
    }

    public String getTemplate() {
        return getDefaultTemplate();
    }

    public String getDefaultTemplate() {
        return "universal";
    }

    /**
     * The path is fixed and does not consult getTemplate; an evaluation failure is logged as a
     * fault and yields null.
     */
    public CoreNode getTemplateNode() {
        try {
            return session.getRoot().evalToNode("#eventtemplates/bacnet/universal");
        } catch(CoreExpressionException e) {
            CJProduct.logFault("Cannot find \"Universal\" event template", e);
            return null;
        }
    }

    protected String getCategory() {
        return eventRecord.getCategory();
    }

    /**
     * Ignores its argument and always yields null.
     */
    public CoreNode getEventValuesNode(CoreEventRecord eventRecord) {
        return null;
    }

    public String getDesignerAlarmNotes() {
        return null;
    }

    public String getDesignerReturnNotes() {
        return null;
    }

    /**
     * Leaves the record's parameters exactly as received.
     */
    public void setEventRecordParameters() {
    }

    /**
     * Every flag getter and setter below throws, so callers must not query or set these flags for
     * this adapter; the Configurable methods return false instead.
     */
    public boolean isAlarmEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Enabled\" for propagated events");
    }

    public boolean isReturnEnabled() {
        throw new UnsupportedOperationException("Cannot determine \"Return Enabled\" for propagated events");
    }

    public boolean isCritical() {
        throw new UnsupportedOperationException("Cannot determine \"Critical\" for propagated events");
    }

    public boolean doesAlarmNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Alarm Needs Ack\" for propagated events");
    }

    public boolean doesReturnNeedAck() {
        throw new UnsupportedOperationException("Cannot determine \"Return Needs Ack\" for propagated events");
    }

    public boolean setReturnNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Needs Ack\" for propagated events");
    }

    public boolean setAlarmNeedsAck(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Needs Ack\" for propagated events");
    }

    public boolean isAlarmEnabledConfigurable() {
        return false;
    }

    public void setAlarmEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Alarm Enabled\" for propagated events");
    }

    public boolean isReturnEnabledConfigurable() {
        return false;
    }

    public void setReturnEnabled(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Return Enabled\" for propagated events");
    }

    public boolean isCriticalConfigurable() {
        return false;
    }

    public boolean setCritical(boolean value) {
        throw new UnsupportedOperationException("Cannot set \"Critical\" for propagated events");
    }
}
