/*
 * Builds sample alarm and return-to-normal event records for a given alarm-source node and hands
 * them to BACnetEventConsumer's queue. createTestEventRecord stamps the record with the site's
 * local time and sets the from and to states and the text. It then branches on node type: type 309
 * nodes get a CMnet alert record with ten sample latched values and an address-based message, and
 * other nodes get a BACnet record. For BACnet records, getBACnetEventValuesBuffer chooses the
 * event type and encoded event values. The encoders read optional child nodes such as polarity,
 * state_text, deadband and high_limit, and fall back to fixed defaults when these are absent.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetAlarmContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetEventConsumer;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.Date;
import java.util.TimeZone;

/**
 * Simulated Events
 */
public class SimulateEvent {
    private static final CJTrace trace = new CJTrace(SimulateEvent.class);

    /**
     * Queues a return-to-normal record going from state 2 to 0. A refused queue is only traced,
     * never thrown.
     */
    public static void doRunRTNSimulate(CoreNode alarmSource) {
        CoreEventRecord eventRecord = createTestEventRecord(alarmSource, 0);
        if (BACnetEventConsumer.putEventOnQueue(eventRecord)) {
            if (trace.general) {
                trace.info("Simulated event successfully added to the queue.");
            }
        } else if (trace.general) {
            trace.info("Unable to add simulated event to the queue.");
        }
    }

    /**
     * Same as doRunRTNSimulate but with toState 2, giving a record that goes from normal to
     * off-normal.
     */
    public static void doRunAlarmSimulate(CoreNode alarmSource) {
        CoreEventRecord eventRecord = createTestEventRecord(alarmSource, 2);
        if (BACnetEventConsumer.putEventOnQueue(eventRecord)) {
            if (trace.general) {
                trace.info("Simulated event successfully added to the queue.");
            }
        } else if (trace.general) {
            trace.info("Unable to add simulated event to the queue.");
        }
    }

    /**
     * toState 2 and toState 1 produce off-normal and fault records starting from normal. Any other
     * value, not just 0, produces a return from off-normal.
     */
    public static CoreEventRecord createTestEventRecord(CoreNode alarmSrc, int toState) {
        // 1024: alarm source category
        if (!alarmSrc.isInCategory(1024))
            throw new IllegalArgumentException("Specified node is not an alarm source");
        CoreEventRecord eventRecord = new CoreEventRecord();
        Date currentTime;
        try {
            // Uses local time in the site's time zone, and a node with no site falls back to
            // CJIO.currentDate(). An unrecognised zone ID makes TimeZone.getTimeZone return GMT.
            CoreSiteNode site = (CoreSiteNode) alarmSrc.findMySite();
            String timeZone = site.getTimeZone();
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            CJTimeStamp timeStamp = CJTimeStamp.getDateAtTimeZone(tz);
            currentTime = timeStamp.getDate();
        } catch (CoreNotFoundException e) {
            currentTime = CJIO.currentDate();
        }

        try {
            // If the device lookup fails, the catch below only logs, so the returned record has no
            // generation time, states, type or ids set.
            CoreHWDevice thisDeviceNode = (CoreHWDevice) alarmSrc.findMyDevice();
            eventRecord.setGenerationTime(currentTime);
            // States: 0 = normal, 1 = fault, 2 = off-normal
            if (toState == 2) {
                eventRecord.setFromState(0);
                eventRecord.setToState(2);
                eventRecord.setMessageText("This is a simulated change of state (to off-normal) event.");
            } else if (toState == 1) {
                eventRecord.setFromState(0);
                eventRecord.setToState(1);
                eventRecord.setMessageText("This is a simulated fault event.");
            } else {
                // Every other toState, including 0, becomes a return from off-normal and is the
                // only branch that also sets a return time.
                eventRecord.setFromState(2);
                eventRecord.setToState(0);
                eventRecord.setReturnTime(currentTime);
                eventRecord.setMessageText("This is a simulated return to normal event.");
            }
            if (alarmSrc.getNodeType() == 309) {
                // CMnet alarm source
                eventRecord.setRecordType(CoreEventRecord.TYPE_S2020_ALERT);
                int deviceId = CommUtility.stringToInt(thisDeviceNode.getDeviceId(), 1);
                int objectId = CommUtility.stringToInt(((CoreObjectNode) alarmSrc).getObjectId(), CommUtility.PROTOCOL_CMNET);
                eventRecord.setDevice(deviceId);
                eventRecord.setObject(objectId);
                try {
                    // If the CMnet adapter cannot be created, the critical flag keeps the record's
                    // default value.
                    EventAdapter adapter = CMnetAlertAdapter.createAdapter(alarmSrc);
                    eventRecord.setCritical(adapter.isCritical());
                } catch(CoreEventManagerException e) {
                    // ignore it.
                }
                eventRecord.setEventType(1);
                eventRecord.setEventValues(getAlertEventValuesBuffer().getData());
                // The address starts as (1,1,1,1) and is passed to getSGMP. If getSGMP throws,
                // idal is never evaluated; either failure is logged, and the message then uses the
                // address as it stands with the default alert id "Test Alarm".
                CmnetAddressInfo addressInfo = new CmnetAddressInfo((short) 1, (short)1, (short)1, (short)1);
                String alertId = "Test Alarm"; // default for simulated alarm
                try {
                    alarmSrc.getSGMP(addressInfo);
                    alertId = alarmSrc.evalToNode("~parameters/idal").getValueString();
                }
                catch (CJException e){
                    CJProduct.logFault("Cannot evaluate SGMP, or idal for alarm source :" +
                            alarmSrc.toString()+" Using default (1,1,1,1) Alert Id="+alertId, e);
                }
                String sgmp = "(" +
                        (addressInfo.site) + "," +
                        (addressInfo.gateway) + "," +
                        (addressInfo.module) + "," +
                        (addressInfo.program) +
                        ")";
                // Replaces the state text set above; e.g. address (1,1,1,1) with no readable idal
                // gives "Simulated Legacy Alarm :(1,1,1,1) Alert Id=Test Alarm".
                eventRecord.setMessageText("Simulated Legacy Alarm :"+sgmp+" Alert Id="+ alertId);
            } else {
                eventRecord.setRecordType(CoreEventRecord.TYPE_BACNET);
                int deviceId = CommUtility.stringToInt(thisDeviceNode.getDeviceId(), CommUtility.PROTOCOL_BACNET);
                int objectId = CommUtility.stringToInt(((CoreObjectNode) alarmSrc).getObjectId(), CommUtility.PROTOCOL_BACNET);
                eventRecord.setDevice(deviceId);
                eventRecord.setObject(objectId);
                // Also sets the event type on the record, and reads getToState, so it must run
                // after the states are set above.
                ASNBuffer buffer = getBACnetEventValuesBuffer(eventRecord, alarmSrc);
                eventRecord.setEventValues(buffer.getData());
            }
        } catch (CoreNotFoundException ex) {
            CJProduct.logFault("Exception", ex);
        }
        return eventRecord;
    }

    /**
     * Chooses the BACnet event type from the node type and builds matching event values. The event
     * type set here equals the context tag each builder opens inside tag 12: 5 for out of range, 3
     * for command failure and 1 for change of state. Unlisted node types default to change of
     * state.
     */
    private static ASNBuffer getBACnetEventValuesBuffer(CoreEventRecord eventRecord, CoreNode node) {
        int alarmSrcNodeType = node.getNodeType();
        ASNBuffer buffer = null;
        int toState;
        // The builders only test for zero, so any non-zero state, including fault 1, is encoded as
        // off-normal.
        toState = eventRecord.getToState();

        switch (alarmSrcNodeType) {
            case 211:
            case 212:
            case 213:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 609:
                eventRecord.setEventType(5);
                buffer = getOutOfRangeEventValues(node, toState);
                break;
            case 215:
            case 218:
            case 250:
                eventRecord.setEventType(3);
                buffer = getCommandFailureEventValues(toState);
                break;
            default:
                eventRecord.setEventType(1);
                buffer = getChangeOfStateEventValues(node, toState);
                break;
        }
        return buffer;
    }

    private static ASNBuffer getChangeOfStateEventValues(CoreNode node, int toState) {
        ASNBuffer buffer = new ASNBuffer(200);
        try {
            boolean normalPolarity = true;

            // Polarity counts as normal when the child is absent, when its value is null, or when
            // it is "0". Any other text swaps which state_text entry is reported.
            if (node.hasChild("polarity")) {
                String polarity = node.getExpectedChild("polarity").getValueString();
                if (polarity != null) {
                    normalPolarity = polarity.equals("0");
                }
            }

            String status;
            int newState;
            // Return to normal reports the KEY attribute of inactive_text, or of active_text when
            // polarity is reversed, and 0 if that path is missing. Off-normal reports the opposite
            // entry, or 1 if it is missing.
            if (toState == 0) {
                // Return to Normal Event
                status = "0000";
                try {
                    if (normalPolarity) {
                        newState = node.getChild("state_text").getChild("inactive_text").getIntAttribute(CoreNode.KEY);
                    } else {
                        newState = node.getChild("state_text").getChild("active_text").getIntAttribute(CoreNode.KEY);
                    }
                } catch (CoreNotFoundException e) {
                    newState = 0;
                }
            } else {
                // Off-normal sets only the first of the four status flags, while "0000" clears
                // them all on return.
                status = "1000";
                // Change of State (off-normal) Event
                try {
                    if (normalPolarity) {
                        newState = node.getChild("state_text").getChild("active_text").getIntAttribute(CoreNode.KEY);
                    } else {
                        newState = node.getChild("state_text").getChild("inactive_text").getIntAttribute(CoreNode.KEY);
                    }
                } catch (CoreNotFoundException e) {
                    newState = 1;
                }
            }

            // Create BACnet event details

            // Opening of the event values structure
            buffer.encodeOpen(12);
            buffer.encodeOpen(1); // "change of state"
            buffer.encodeOpen(0);
            // New state of the property, encoded as an enumerated value
            buffer.encodeEnumerated(1, newState);
            // Close [X] from encodeOpen(0)
            buffer.encodeClose(0);
            // Encode Status_flags
            buffer.encodeBitStringFromString(1, status);
            // Refers to [opening X]encodeOpen(1); for structure above.
            buffer.encodeClose(1);
            // Refers to [opening X]encodeOpen(12); for initial structure
            buffer.encodeClose(12);
        }
        catch (CJException ex) {
            // An encode error is only traced, and only when trace.general is on; the partly filled
            // buffer is still returned.
            String strMsg = "Exception: ASNBuffer encode error for a simulated event: " + ex;
            if (trace.general) {
                trace.error(strMsg);
            }
        }
        return buffer;
    }

    private static ASNBuffer getOutOfRangeEventValues(CoreNode node, int toState) {
        ASNBuffer buffer = new ASNBuffer(200);
        try {
            float deadband, exceededLimit, exceedingValue;
            String status;
            // With the defaults of 5 and 100, return to normal reports 100 - 5 - 5 = 90 and
            // off-normal reports 100 + 5 + 5 = 110. Both sides use the same deadband and limit, so
            // only the exceeding value and the status flags differ.
            if (toState == 0) {
                // Return to Normal Event
                deadband = getDeadband(node);
                exceededLimit = getExceededLimit(node);
                // Exceeding value is the limit - deadband - 5.0
                exceedingValue = exceededLimit - deadband - 5.0f;
                status = "0000";
            } else {
                // Out Of Range Event
                deadband = getDeadband(node);
                exceededLimit = getExceededLimit(node);
                exceedingValue = exceededLimit + deadband + 5.0f;
                status = "1000";
            }
            // Create BACnet event details

            // Opening of the event values structure
            buffer.encodeOpen(12);
            // Fields are written in context-tag order 0 to 3: exceeding value, status flags,
            // deadband, limit.
            buffer.encodeOpen(5); // "out of range"
            // encode [0] exceeding value (Context Number, Real Value)
            buffer.encodeReal(0, exceedingValue);
            // Encode Status_flags
            buffer.encodeBitStringFromString(1, status);
            buffer.encodeReal(2, deadband); // deadband
            buffer.encodeReal(3, exceededLimit); // exceedingLimit
            // Refers to [opening X]encodeOpen(5); for structure above.
            buffer.encodeClose(5);
            // Refers to [opening X]encodeOpen(12); for initial structure
            buffer.encodeClose(12);  // "out of range"
        }
        catch (Exception e) {
            // This broad catch also absorbs NumberFormatException from a non-numeric deadband or
            // high_limit value. In that case it prints the stack trace and returns the buffer as
            // built so far, which may be empty.
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * A missing child or a null value gives 5.0, and a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private static float getDeadband(CoreNode node) {
        if (node.hasChild("deadband")) {
            String deadBand = node.getExpectedChild("deadband").getValueString();
            if (deadBand != null) return Float.parseFloat(deadBand);
        }
        return 5.0f;
    }

    /**
     * Reads high_limit under the same rules as getDeadband, defaulting to 100.0.
     */
    private static float getExceededLimit(CoreNode node) {
        if (node.hasChild("high_limit")) {
            String deadBand = node.getExpectedChild("high_limit").getValueString();
            if (deadBand != null) return Float.parseFloat(deadBand);
        }
        return 100.0f;
    }

    /**
     * Return to normal reports command 0 with feedback 1, and failure reports command 1 with
     * feedback 0. Each value is an enumerated inside its own constructed tag, 0 and 2, placed
     * around the status flags at tag 1.
     */
    private static ASNBuffer getCommandFailureEventValues(int toState) {
        ASNBuffer buffer = new ASNBuffer(200);
        try {
            int commandValue, feedbackValue;
            String status;
            if (toState == 0) {
                // Command Return to Normal Event
                commandValue = 0;
                feedbackValue = 1;
                status = "0000";
            } else {
                // Command Failed Event
                commandValue = 1;
                feedbackValue = 0;
                status = "1000";
            }
            // Create BACnet event details

            // Opening of the event values structure
            buffer.encodeOpen(12);
            buffer.encodeOpen(3); // "Change of Command Failure"
            // refer to [opening 0]
            buffer.encodeOpen(0); // command value
            // Command value is a enumerated tag structure
            buffer.encodeEnumerated(-1, commandValue);
            // Closes command value stuff
            buffer.encodeClose(0);
            // Encode Status_flags
            buffer.encodeBitStringFromString(1, status);
            // refer to [opening 2]
            buffer.encodeOpen(2); // Command Feedback
            // Feedback value
            buffer.encodeEnumerated(-1, feedbackValue);
            // refer to [opening X]encodeOpen(2);
            buffer.encodeClose(2);
            // Refers to [opening X]encodeOpen(3); for structure above.
            buffer.encodeClose(3);
            // Refers to [opening X]encodeOpen(12); for initial structure
            buffer.encodeClose(12);
        }
        catch (CommException e) {
            // An encode error is printed and the buffer built so far is returned.
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Supplies ten latched values, each equal to its index 0 to 9, to CMnetAlarmContainer's test
     * encoder; the caller stores the resulting buffer's bytes as the record's event values.
     */
    private static CMnetBuffer getAlertEventValuesBuffer(){
        float[] latchedData = new float[10];
        latchedData[0] =0.0f;
        latchedData[1] =1.0f;
        latchedData[2] =2.0f;
        latchedData[3] =3.0f;
        latchedData[4] =4.0f;
        latchedData[5] =5.0f;
        latchedData[6] =6.0f;
        latchedData[7] =7.0f;
        latchedData[8] =8.0f;
        latchedData[9] =9.0f;
        return CMnetAlarmContainer.getEventValuesForTest(latchedData);
    }
}
