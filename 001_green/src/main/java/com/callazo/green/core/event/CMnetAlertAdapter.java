/*
 * Adapts CMnet alert sources. The source name comes from the record's alert id, or is derived from
 * the alarm source by CMnetBindingUtility. The alarm, return and critical flags are stored under
 * "~parameters" as nabl, retn and crit. Sources whose parent's reference name is "eventpars" are
 * treated as fixed: no flag is configurable, and a flag that cannot be evaluated reads as true
 * without logging. Event values are decoded as latched real data, and empty designer notes fall
 * back to the "$FIELD_MESSAGE$" placeholder.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class CMnetAlertAdapter extends EventAdapter
{
    /**
     * Used only for verbose logging when flags are read.
     */
    private static final CJTrace trace = new CJTrace(CMnetAlertAdapter.class);

    protected CMnetAlertAdapter(CoreDataSession session, CoreEventRecord eventRecord)
    {
        super(session, eventRecord);
    }

    protected CMnetAlertAdapter(CoreNode alarmSource)
    {
        super(alarmSource);
    }

    @Override
    public String getDefaultTemplate()
    {
        return "cmnet_unknown";
    }

    @Override
    public String getSourceName()
    {
        // The record's alert id takes priority over the one derived from the source; with neither
        // available the result is null.
        if ((eventRecord != null) && (eventRecord.getAlertId() != null))
            return eventRecord.getAlertId();

        if (alarmSource != null)
            return CMnetBindingUtility.getAlertId(alarmSource);
        else
            return null;
    }

    @Override
    public CoreNode getEventValuesNode(CoreEventRecord eventRecord)
    {
        byte[] baEventValues = eventRecord.getEventValues();
        if (baEventValues == null || baEventValues.length == 0)
            return null;

        int eventType = eventRecord.getEventType();
        CoreNode tmp = session.getExpectedNode("/tmp");
        // Builds the same /tmp "eventValues" node shape as the BACnet adapter, but fills it with
        // decodeLatchedData instead of ASN notification parameters.
        CoreNode parentNode = tmp.createChild((short) 501, "eventValues", false, "");
        parentNode.setIntAttribute(CoreNode.VALUE, eventType);

        try
        {
            CMnetBuffer bufferCMNet = new CMnetBuffer(baEventValues);
            CMnetBaseTypeDecoder.decodeLatchedData(parentNode, bufferCMNet);
        }
        catch (CommException e)
        {
            CJProduct.logFault("Cannot decode event values:", e);
        }
        return parentNode;
    }

    @Override
    public String getDesignerAlarmNotes()
    {
        String notes = "";
        if (alarmSource != null)
        {
            notes = alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_ALARM_NOTES).getValueString();
        }
        // Covers both a missing source and an empty stored value, so callers always receive a
        // non-empty notes string.
        if (notes.length() == 0)
        {
            notes = "$FIELD_MESSAGE$";
        }
        return notes;
    }

    @Override
    public String getDesignerReturnNotes()
    {
        String notes = "";
        if (alarmSource != null)
        {
            notes = alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_RETURN_NOTES).getValueString();
        }
        if (notes.length() == 0)
        {
            notes = "$FIELD_MESSAGE$";
        }
        return notes;
    }

    @Override
    public boolean isAlarmEnabledConfigurable()
    {
        // An "eventpars" parent marks the flag as fixed; each isXConfigurable method below applies
        // the same test.
        if (alarmSource.getParent().getReferenceName().equals("eventpars"))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isAlarmEnabled()
    {
        if (trace.verbose)
        {
            trace.info("get Return for " + alarmSource);
        }
        try
        {
            return alarmSource.evalToNode("~parameters/nabl").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreExpressionException e)
        {
            // For "eventpars" sources a missing nabl counts as enabled, with no log. Other sources
            // log the failure and read as disabled.
            if (alarmSource.getParent().getReferenceName().equals("eventpars"))
                return true;
            CJProduct.logFault("Node " + alarmSource + " does not have parameter \"nabl\". Defaulting to false.", e);
        }
        return false;
    }

    @Override
    public boolean isReturnEnabledConfigurable()
    {
        if (alarmSource.getParent().getReferenceName().equals("eventpars"))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isReturnEnabled()
    {
        if (trace.verbose)
        {
            trace.info("get Return for " + alarmSource);
        }
        try
        {
            return alarmSource.evalToNode("~parameters/retn").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreExpressionException e)
        {
            // Same fallback as isAlarmEnabled, applied to the retn parameter.
            if (alarmSource.getParent().getReferenceName().equals("eventpars"))
                return true;
            CJProduct.logFault("Node " + alarmSource + " does not have parameter \"retn\". Defaulting to false.", e);
        }
        return false;
    }

    @Override
    public boolean isCriticalConfigurable()
    {
        if (alarmSource.getParent().getReferenceName().equals("eventpars"))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isCritical()
    {
        if (trace.verbose)
        {
            trace.info("get Critical for " + alarmSource);
        }
        try
        {
            return alarmSource.evalToNode("~parameters/crit").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreExpressionException e)
        {
            // Critical defaults to true on both failure paths, unlike the two enable flags, which
            // default to false for ordinary sources.
            if (alarmSource.getParent().getReferenceName().equals("eventpars"))
                return true;
            CJProduct.logFault("Node " + alarmSource + " does not have parameter \"crit\". Defaulting to true.", e);
        }
        return true;
    }

    @Override
    public void setAlarmEnabled(boolean value)
    {
        try
        {
            // The setters do not check configurability, so a write is still attempted for
            // "eventpars" sources.
            alarmSource.evalToNode("~parameters/nabl").setBooleanAttribute(CoreNode.VALUE, value);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set \"nabl\" for " + alarmSource, e);
        }
    }

    @Override
    public void setReturnEnabled(boolean value)
    {
        try
        {
            alarmSource.evalToNode("~parameters/retn").setBooleanAttribute(CoreNode.VALUE, value);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set \"retn\" for " + alarmSource, e);
        }
    }

    @Override
    public boolean setCritical(boolean value)
    {
        try
        {
            // Returns true only when the write succeeds; an evaluation failure is logged and gives
            // false.
            alarmSource.evalToNode("~parameters/crit").setBooleanAttribute(CoreNode.VALUE, value);
            return true;
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set \"crit\" for " + alarmSource, e);
        }
        return false;
    }
}
