package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

/**
 * This will process events from a BACnet server.
 */
public class BACnetServerRequestProcessor implements RequestProcessor<BACnetServerServiceRequest> {
    static private final CJTrace trace = new CJTrace(BACnetServerRequestProcessor.class);
    private IEventConsumer eventConsumer;
    /**
     * licenseEvents is always true here, so setSendEvents always takes effect.
     */
    private boolean licenseEvents = true;
    private boolean sendEvents = true;
    private boolean fieldEventsDisabled; // FIELD PC IS Disabled

    /**
     * The default observer discards status; setStatusObserver ignores its argument, so this one is
     * always used.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        public void setStatus(String msg) {
        }

        public String getStatus() {
            return "";
        }
    };

    public BACnetServerRequestProcessor(IEventConsumer ec, boolean fieldEventsDisabled) {

        eventConsumer = ec;
        this.fieldEventsDisabled =  fieldEventsDisabled ;

    }
    

    public boolean isServiceStartable() {
        return CJProduct.doesBACnetProtocol();
    }

    public void initialize() {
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

    public void setStatusObserver(ServiceStatusObservable statusObserver) {
    }

    public String getDiagnosticInfo() {
        return null;
    }


    /**
     * Only event notifications are handled, returning 0 without sending an acknowledgement; any
     * other type throws.
     */
    public int processRequest(BACnetServerServiceRequest request) throws CJException {

        switch (request.getType()) {
            case BACnetServerServiceRequest.TYPE_EVENT_NOTIFICATION:
                processEventNotification(request);
                //This service does not send a processRequest ACK, it simply processes the notification
                return 0;

            default:
                String msg = "Unknown request type for this service. Request was: ";
                if (trace.detail) {
                    trace.info(msg);
                }
                throw new CJException(msg + request.getType());
        }
    }


    /**
     * Turn the ability to accept and send events on.  If false, then events that are receieved will be ignored.
     *
     * @param value - on (true) or off (false)
     */
    public void setSendEvents(boolean value) {
        if (licenseEvents) {
            sendEvents = value;
        }
    }

    /**
     * Check the  services state for the setting of send events
     *
     * @return true if the service will send events.
     */
    public boolean getSendEvents() {
        return sendEvents;
    }

    /**
     * Process the ConfirmedEventNotification objects.
     *
     * @param r the BACnetRequest that contains the argument information for processing
     */
    private void processEventNotification(BACnetServerServiceRequest r) {

        //if eventSend is off, then ignore events and return immediately.
        if (!getSendEvents()) {
            if (trace.general) {
                trace.info("Event Notification is turned off.  Ignoring this event.");
            }
            return;
        }

        statusObserver.setStatus("Processing Event Notification");
        // Args must be an ASNBuffer, or the cast throws ClassCastException.
        ASNBuffer buffer = (ASNBuffer) r.getArgs();
        eventConsumer.processBACnetEvent(buffer);
        statusObserver.setStatus("Done with Event Notification");
    }

}
