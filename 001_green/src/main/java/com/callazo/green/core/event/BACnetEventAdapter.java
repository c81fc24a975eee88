/*
 * Adapts a BACnet alarm source node, or a stored event record, to the EventAdapter operations:
 * source and report names, criticality, enable flags, designer notes and decoded event values. The
 * alarm, return and fault flags are read and written through the source's "event_enable" subtree
 * (to_offnormal, to_normal, to_fault), resolved with evalToNode. Criticality comes from the
 * source's own child when the template node has type 52, and from the template's "critical" child
 * otherwise. Event values are decoded from the record's ASN bytes into a fresh node under /tmp.
 * Most lookup failures are logged through CJProduct.logFault and yield false rather than being
 * thrown.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class BACnetEventAdapter extends EventAdapter
{
    /**
     * Record-based form; the null checks on alarmSource in getSourceName, getReportDisplayName and
     * setEventRecordParameters cover adapters built without a source node.
     */
    protected BACnetEventAdapter(CoreDataSession session, CoreEventRecord eventRecord)
    {
        super(session, eventRecord);
    }

    protected BACnetEventAdapter(CoreNode alarmSource)
    {
        super(alarmSource);
    }

    @Override
    public String getDefaultTemplate()
    {
        return "unknown";
    }

    @Override
    public String getSourceName()
    {
        // The name is taken in the system locale, not the caller's; with no source node the result
        // is null.
        if (alarmSource != null)
        {
            return alarmSource.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
        }
        else
            return null;
    }

    @Override
    public String getReportDisplayName()
    {
        if (alarmSource != null)
        {
            String dispName = alarmSource.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
            // The walk starts at the parent so the source's own name appears once, at the end. For
            // example, source "Alarm1" under "Zone A" under a category-8192 node gives "Zone A /
            // Alarm1".
            return getReportDisplayNameHelper(alarmSource.getParent(), dispName);
        }
        else
            return getSourceName();
    }

    // Prepends ancestor display names until a node in category 8192 or 1048576 is reached
    private String getReportDisplayNameHelper(CoreNode node, String path)
    {
        if (node.isInCategory(8192) || node.isInCategory(1048576))
        {
            return path;
        }
        else
        {
            // Each step puts the current node's name in front and moves one level up, so the
            // finished path reads from the outermost ancestor down to the source.
            return getReportDisplayNameHelper(node.getParent(), node.getDisplayName() + " / " + path);
        }
    }

    @Override
    public void setEventRecordParameters()
    {
        // Base parameters are set first; the critical and return-expected flags below are then
        // written onto the same eventRecord.
        super.setEventRecordParameters();

        CoreNode eventTemplate = getTemplateNode();
        boolean isCritical = false;
        try
        {
            // Type 52 templates keep criticality on the alarm source's own child, while other
            // templates carry a "critical" child. If either child is missing, the record is marked
            // not critical and nothing is logged.
            if (eventTemplate.getNodeType() == 52)
                isCritical = alarmSource.getChild(RefName.EQ_EVENT_IS_CRITICAL).getBooleanAttribute(CoreNode.VALUE);
            else
                isCritical = eventTemplate.getChild("critical").getBooleanAttribute(CoreNode.VALUE);
        }
        catch(CoreNotFoundException ignore)
        {
        }
        eventRecord.setCritical(isCritical);

        boolean returnExpected = false;
        if (alarmSource != null)
        {
            try
            {
                // Return is expected only when to_normal is enabled and accept_all_alarms is
                // false. Any CJException, such as a missing node, leaves it false.
                returnExpected = alarmSource.evalToNode("event_enable/to_normal").asBoolean().getValue();
                if(alarmSource.getChild("accept_all_alarms").asBoolean().getValue())
                    returnExpected = false;     // no return if accept all alarms is true
            }
            catch (CJException ignore) {}
        }
        eventRecord.setReturnExpected(returnExpected);
    }

    @Override
    public CoreNode getEventValuesNode(CoreEventRecord eventRecord)
    {
        byte[] baEventValues = eventRecord.getEventValues();
        // With no event bytes, no scratch node is created under /tmp.
        if(baEventValues == null || baEventValues.length == 0)
            return null;

        int eventType = eventRecord.getEventType();
        CoreNode tmp = session.getExpectedNode("/tmp");
        // A type 501 node named "eventValues" is created under /tmp, and its value is set to the
        // event type so readers can interpret the decoded children.
        CoreNode parentNode = tmp.createChild((short)501, "eventValues", false, "");
        parentNode.setIntAttribute(CoreNode.VALUE, eventType);

        try
        {
            ASNBuffer bufferASN = new ASNBuffer(baEventValues);
            // If decoding fails, the error is logged and the node is still returned, holding
            // whatever was decoded before the failure.
            BACnetBaseTypeDecoder.decodeNotificationParameters(parentNode, bufferASN, 0x0C, eventType);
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
        // Unlike the record-based name methods, this reads straight from alarmSource; an empty
        // notes value is returned as is.
        return alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_ALARM_NOTES).getValueString();
    }

    @Override
    public String getDesignerReturnNotes()
    {
        return alarmSource.getExpectedChild(RefName.EQ_EVENT_DESIGNER_RETURN_NOTES).getValueString();
    }

    @Override
    public void setNetworkVisible(boolean val)
    {
        try
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode)alarmSource.findMyEquipment();
            // The network-visible flag is written only when the equipment is not modeled and is in
            // category 2105344; otherwise the call changes nothing.
            if(!eqNode.isModeled(false) && eqNode.isInCategory(2105344))
            {
                alarmSource.getExpectedChild(RefName.NETWORK_VISIBLE).setBooleanAttribute(CoreNode.VALUE, val);
            }
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cannot find equipment for alarm source :"+ alarmSource.getFullPath(), e);
        }
    }

    @Override
    public boolean isAlarmEnabled() throws CJDataValueException
    {
        try
        {
            // The to_offnormal flag means the alarm is enabled. If the path cannot be evaluated,
            // the failure is logged and the method returns false.
            return ((CoreBooleanNode)alarmSource.evalToNode("event_enable/to_offnormal")).getValue();
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot determine if alarm is enabled for: "+alarmSource.getFullPath(), e);
        }
        return false;
    }

    @Override
    public boolean isReturnEnabled() throws CJDataValueException
    {
        try
        {
            // The to_normal flag means return is enabled; it is the same node
            // setEventRecordParameters reads for returnExpected.
            return ((CoreBooleanNode)alarmSource.evalToNode("event_enable/to_normal")).getValue();
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot determine if return is enabled for: "+alarmSource.getFullPath(), e);
        }
        return false;
    }

    @Override
    public boolean isCritical()
    {
        // Uses the same type 52 rule as setEventRecordParameters, but a missing child here is
        // logged before the method returns false.
        CoreNode templateNode = getTemplateNode();
        try
        {
            if (templateNode.getNodeType() == 52)
                return alarmSource.getChild(RefName.EQ_EVENT_IS_CRITICAL).getBooleanAttribute(CoreNode.VALUE);
            else
                return templateNode.getChild("critical").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cannot determine if event is critical for: "+alarmSource.getFullPath(), e);
        }
        return false;
    }
    @Override
    public boolean isAlarmEnabledConfigurable()
    {
        return true;
    }

    @Override
    public void setAlarmEnabled(boolean value)
    {
        try
        {
            // Writes the same to_offnormal node that isAlarmEnabled reads.
            alarmSource.evalToNode("event_enable/to_offnormal").setBooleanAttribute(CoreNode.VALUE, value);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set alarm enabled for: "+alarmSource.getFullPath(), e);
        }
    }

    @Override
    public boolean isReturnEnabledConfigurable()
    {
        return true;
    }

    @Override
    public void setReturnEnabled(boolean value)
    {
        try
        {
            alarmSource.evalToNode("event_enable/to_normal").setBooleanAttribute(CoreNode.VALUE, value);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set return enabled enabled for: "+alarmSource.getFullPath(), e);
        }
    }

    @Override
    public void setFaultEnabled(boolean value)
    {
          try
        {
            // The fault flag lives beside the alarm and return flags, in event_enable/to_fault.
            alarmSource.evalToNode("event_enable/to_fault").setBooleanAttribute(CoreNode.VALUE, value);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot set fault enabled for: "+alarmSource.getFullPath(), e);
        }
    }

    @Override
    public boolean doesSupportFaultEnabled()
    {
        return true;
    }

    @Override
    public boolean getFaultEnabled()
    {
         try
         {
            // Reads the node written by setFaultEnabled; an evaluation failure is logged and gives
            // false.
            CoreNode toFault = alarmSource.evalToNode("event_enable/to_fault");
            return toFault.getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Cannot determine if fault event is enabled for: "+alarmSource.getFullPath(), e);
        }
        return false;
    }

    @Override
    public boolean isCriticalConfigurable()
    {
        return true;
    }

    @Override
    public boolean setCritical(boolean value)
    {
        CoreNode templateNode = getTemplateNode();
        try
        {
            // For type 52 templates the flag is stored on the source, so the write is reported as
            // a success.
            if (templateNode.getNodeType() == 52)
            {
                alarmSource.getChild(RefName.EQ_EVENT_IS_CRITICAL).setBooleanAttribute(CoreNode.VALUE, value);
                return true;
            }
            try
            {
                // Otherwise the value belongs to the template and is not changed here. The result
                // only reports whether the requested value already matches: with template
                // critical=true, setCritical(false) returns false. A missing "critical" child also
                // returns false, without logging.
                boolean currVal = templateNode.getChild("critical").getBooleanAttribute(CoreNode.VALUE);
                return (value == currVal);
            }
            catch(CoreNotFoundException ignore)
            {
            }
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cannot determine if event is critical for: "+alarmSource.getFullPath(), e);
        }
        return false;
    }
}
