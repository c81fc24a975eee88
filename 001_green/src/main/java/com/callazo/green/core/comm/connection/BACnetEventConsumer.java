package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.ServerStatGroup;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.event.EventServiceRequest;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.NotifyBufferReadyContainer;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.util.Date;

/**
 * Turns the BACnet event notifications a connection's server service receives into event records
 * and queues them with the Event Manager.
 */
public class BACnetEventConsumer implements IEventConsumer {
    private static final CJTrace trace = new CJTrace(BACnetEventConsumer.class);

    private Connection myConnection;

    private ServerStatGroup bacnetServerObservable = new ServerStatGroup("BACnet Events");

    public IStatGroup getStatGroup() {
        return this.bacnetServerObservable;
    }

    public BACnetEventConsumer(Connection conn) {
        this.myConnection = conn;
        if (trace.general) {
            trace.info("Initialized BACnet event consumer for :" + this.myConnection.getName());
        }
    }

    public void close() {
        bacnetServerObservable.close();
    }

    public void processCMnetEvent(Packet p) throws CommException {
        throw new UnsupportedOperationException("Can not use CMnet handler for BACnet events");
    }

    /**
     * The buffer holds an Event Notification request (the same for the confirmed and the
     * unconfirmed service): process id [0], initiating device [1], event object [2], time stamp
     * [3], notification class [4], priority [5], event type [6], message text [7], notify type
     * [8], ack required [9], from state [10], to state [11] and the event values [12].
     */
    public void processBACnetEvent(Buffer buffer) {
        // Every notification is counted, including ones that fail to decode and ones handed to the
        // trend historian.
        bacnetServerObservable.addEvent();
        try {
            // The buffer must be an ASNBuffer; a ClassCastException from this cast is not caught
            // here.
            CoreEventRecord record = decodeEventNotification((ASNBuffer) buffer);
            // A trend log's buffer-ready notification goes to the trend historian, which collects
            // the trend log's new samples (as CMnetEventConsumer hands on its trend notifications).
            if (record.getEventType() == BACnet.BUFFER_READY || record.getEventType() == BACnet.BUFFER_READY_NEW) {
                // The device and object ids go to the historian as strings, with the message text
                // alongside.
                NotifyBufferReadyContainer container = new NotifyBufferReadyContainer(CommUtility.intToString(record.getDevice()),
                        CommUtility.intToString(record.getObject()), record.getMessageText());
                TrendHistorianService.requestBufferReadyEvent(container, myConnection);
                // Buffer-ready notifications are never queued as event records.
                return;
            }
            // putEventOnQueue is the first operand, so it runs whether or not tracing is on; only
            // the trace depends on it.
            if (!putEventOnQueue(record) && trace.general) {
                trace.info("Event from " + record.getDevice() + " was not queued.");
            }
        } catch (CommException e) {
            String msg = "Could not decode the event notification received on " + myConnection.getName() + ": ";
            if (trace.general) trace.error(msg + buffer, e);
            // A notification that fails to decode is logged and dropped; CommException does not
            // leave this method.
            CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, msg + e.getMessage());
        } catch (TrendHistorianServiceException e) {
            if (trace.general) trace.error("Error while notifying Trend Historian of available trend data: ", e);
        }
    }

    static CoreEventRecord decodeEventNotification(ASNBuffer buffer) throws CommException {
        CoreEventRecord record = new CoreEventRecord();
        record.setRecordType(CoreEventRecord.TYPE_BACNET);
        record.setReceiptTime(new Date());
        // Each decode consumes its tag, so the calls must follow the tag order 0 through 12.
        // Optional tags 6, 7, 9 and 10 are tested with isContext before they are read.
        record.setProcessID(buffer.decodeUnsigned(0));
        record.setDevice(buffer.decodeObjectId(1));
        record.setObject(buffer.decodeObjectId(2));

        // The time stamp is one of three choices inside the opening and closing tag 3.
        buffer.decodeOpen(3);
        Date generated = null;
        if (buffer.isContext(0)) {
            // Read only to move past it; the value is not kept.
            buffer.decodeTime(0);
        } else if (buffer.isContext(1)) {
            buffer.decodeUnsigned(1);
        } else if (buffer.isContext(2)) {
            generated = buffer.decodeDateTime(2).getDate();
        }
        buffer.decodeClose(3);
        // A time of day or a sequence number alone does not date the event: it is dated on receipt.
        record.setGenerationTime(generated != null ? generated : new Date());

        // Decoded only to move past them; the record keeps neither value.
        buffer.decodeUnsigned(4); // notification class
        buffer.decodeUnsigned(5); // priority
        if (buffer.isContext(6))
            record.setEventType(buffer.decodeEnumerated(6));
        if (buffer.isContext(7))
            record.setMessageText(buffer.decodeCharacterString(7));
        // The notify type is not stored; it only decides below whether event values are read.
        int notifyType = buffer.decodeEnumerated(8);
        if (buffer.isContext(9)) {
            boolean ackRequired = buffer.decodeBoolean(9);
            // Both ack-required fields get the same value. Without tag 9, neither is set.
            record.setAckRequired(ackRequired);
            record.setFieldAckRequired(ackRequired);
        }
        if (buffer.isContext(10))
            record.setFromState(buffer.decodeEnumerated(10));
        record.setToState(buffer.decodeEnumerated(11));
        // An ACK_NOTIFICATION (2) reports an acknowledgement and carries no event values.
        if (notifyType != 2 && buffer.hasMore() && buffer.isOpen(12))
            record.setEventValues(buffer.getData());
        return record;
    }

    /**
     * Queues an event record with the Event Manager.
     *
     * @return false when the Event Manager is not running or did not take the record
     */
    public static boolean putEventOnQueue(CoreEventRecord record) {
        // The Event Manager is looked up on every call, so one started later is found.
        CJService service = Core.findService("EventManager");
        if (service == null) {
            if (trace.general) trace.info("EventManager is not running.  Ignoring this event.");
            return false;
        }
        EventRequestContainer eventContainer = new EventRequestContainer();
        eventContainer.setEventRecord(record);
        EventServiceRequest serviceRequest = new EventServiceRequest(EventServiceRequest.TYPE_EVENT_LOG, CJServiceRequest.PRIORITY_NORMAL, eventContainer, null);
        try {
            // The request is asynchronous: true means queued, not yet logged.
            service.putAsyncServiceRequest(serviceRequest);
        } catch (CJServiceException ex) {
            if (trace.general) trace.error("Event Manager's Queue is stopped or suspended so we can not log this incoming event. ", ex);
            // Reported as fatal before returning false, so a stopped queue is not silent.
            CommEnvironment.fatalError("Incoming event could not be processed by the Event Manager because he is either stopped or suspended. Check for errors as to why the event manager is not running properly. " + ex);
            return false;
        }
        if (trace.detail) {
            trace.info(record.getMessageText() + ": " + record.toString());
        }
        return true;
    }
}
