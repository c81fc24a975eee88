/*
 * Forwards incoming event notifications to a server-side service and, when built as confirmed,
 * answers each one with a simple acknowledgement. The service is looked up by name, with the
 * protocol's server service as the fallback; if neither exists, the packet is dropped unanswered.
 * repeatEvent compares each packet with the one kept in lastPacket, so a retransmission is
 * acknowledged again but is not forwarded twice.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.BACnetServerServiceRequest;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

public class EventNotificationServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(EventNotificationServiceExecute.class);
    boolean confirmed = false;
    private BACnetPacket lastPacket = null;
    private String serverName;

    public EventNotificationServiceExecute(boolean confirmed, String serverName)
    {
        this.confirmed = confirmed;
        this.serverName = serverName;
    }

    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {

        if (trace.detail) trace.info("processEventNotification");
        Service service = ServiceManager.lookup(serverName);
        // The server core's stacks hand events to their server service instead.
        CJService coreService = server.getProtocol().getServerService();
        if(service != null || coreService != null)
        {

            BACnetPacket rp = (BACnetPacket)p.clone();

            if(repeatEvent(rp))
            {
                if(trace.on) trace.info("Ignoring this event as we just received this one. ");
            }else
            {
                try
                {
                    BACnetServerServiceRequest bsr = new BACnetServerServiceRequest(101, CJServiceRequest.PRIORITY_NORMAL, p.getAsnBuffer(), null);
                    if (service != null)
                        service.putAsyncRequest(bsr);
                    else
                        coreService.putAsyncServiceRequest(bsr);
                } catch (CJServiceException e)
                {
                    if(trace.general) trace.error(" BACnet server service could not accept this incoming event. ", e);
                    // Returning here skips the acknowledgement, even for confirmed requests, when
                    // the service refuses the request.
                    return;
                }
                if(trace.verbose) trace.info("processEventNotification -- sending Event Notification");
            }



            // Repeats reach this point too, so a sender retrying an unacknowledged notification
            // still gets its reply.
            if (confirmed)
            {
                BACnetPacket response = rp.createResponsePacket();
                response.setBuffer(new ASNBuffer(100));
                response.resetWritePointers();
                response.setServiceChoice(p.receivedServiceChoice);


                if(trace.verbose) trace.info("processEventNotification -- response being sent.");
                server.confirmed_response(response, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
            }

        }

    }

    private boolean repeatEvent(BACnetPacket p)
    {
        // The first packet is only recorded. A later one counts as new, and replaces the record,
        // when its service choice is 3 or its invoke ID or source address differs; a match on both
        // with any other choice is a repeat.
        if(lastPacket == null)
        {
            lastPacket = p;
            return false;
        }else if((p.receivedServiceChoice == 3) ||
                (p.receivedInvokeID != lastPacket.receivedInvokeID) ||
                (!p.getSourceAddress().equals(lastPacket.getSourceAddress())))
        {
            lastPacket = p;
            return false;
        }
        return true;
    }
}
