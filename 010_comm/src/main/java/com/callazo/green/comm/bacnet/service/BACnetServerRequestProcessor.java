package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

/**
 * Handles server-side requests; type 101 is an event notification, and any other type throws
 * CJException.
 */
public class BACnetServerRequestProcessor implements RequestProcessor<BACnetServerServiceRequest> {
	
    private static final CJTrace trace = new CJTrace(BACnetServerRequestProcessor.class);
    private IEventConsumer eventConsumer;
    private boolean licenseEvents = true;
    private boolean sendEvents = true;
    private boolean fieldEventsDisabled = false;

    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        @Override

		public void setStatus(String msg) {
        }

        public String getStatus() {
            return "";
        }
    };

    public BACnetServerRequestProcessor(IEventConsumer ec, boolean fieldEventsDisabled) {
        super();
        this.eventConsumer = ec;
        this.fieldEventsDisabled = fieldEventsDisabled;
    }

    public boolean isServiceStartable() {
        return CJProduct.doesBACnetProtocol();
    }

    /**
     * sendEvents can only change while events are licensed. Without a license it keeps its initial
     * value of true, whatever fieldEventsDisabled says.
     */
    public void initialize() {
        licenseEvents = CJProduct.doesBACnetEvents();
        setSendEvents(! fieldEventsDisabled);
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("Service initialized - ");
        msgBuffer.append(sendEvents ? "Events Enabled. " : "Events Disabled. ");
        if (trace.detail) {
            trace.info(msgBuffer.toString());
        }
        statusObserver.setStatus(msgBuffer.toString());
    }


    public void terminate() {
    }

    /**
     * The observer passed in is ignored, so status always goes to the built-in observer, which
     * does nothing.
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver) {
    }

    public String getDiagnosticInfo() {
        return null;
    }

    public int processRequest(BACnetServerServiceRequest request) throws CJException {
        switch (request.getType()) {
            case 101: // event notification
                processEventNotification(request);
                return 0;
        }
        String msg = "Unknown request type for this service. Request was: ";
        if (trace.detail) {
            trace.info(msg);
        }
        throw new CJException(msg + request.getType());

    }

    /** Set the enabled flag for sending BACnet Events (Alarms)
     * over the field interface.  This sets a flag but does not change
     * or modify the service startable state.  The flag is only changed
     * when events are licensed.
     *
     * @param value boolean True indicates events are to be sent, false indicates
     *           they are to be blocked(not sent).
     */
    public void setSendEvents(boolean value) {
        if (licenseEvents) {
            sendEvents = value;
        }
    }

    /** Get the current state of the Enabled flag.
     *
     * @return boolean True indicates events are to be sent, false indicates
     *           they are to be blocked(not sent).
     */
    public boolean getSendEvents() {
        return sendEvents;
    }

    /**
     * When sending is off, the event is dropped without an error and processRequest still returns
     * 0.
     */
    private void processEventNotification(BACnetServerServiceRequest r) {
        if (! getSendEvents()) {
            if (trace.general) {
                trace.info("Event Notification is turned off.  Ignoring this event.");
            }
            return;
        }
        statusObserver.setStatus("Processing Event Notification");
        ASNBuffer buffer = (ASNBuffer)r.getArgs();

        eventConsumer.processBACnetEvent(buffer);

        statusObserver.setStatus("Done with Event Notification");

    }
}
