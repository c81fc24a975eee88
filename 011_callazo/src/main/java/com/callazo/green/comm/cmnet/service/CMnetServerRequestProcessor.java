/*
 * Handles requests taken from a CMnet server-side service queue, and accepts only a no-op request
 * and event notifications. Each event notification carries a CMnetPacket as its argument. The
 * packet's buffer is prepared and then handed to the IEventConsumer given at construction. The
 * service can start only when CJProduct reports CMnet protocol support.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

public class CMnetServerRequestProcessor implements RequestProcessor<CMnetServerServiceRequest>
{
    private static final CJTrace trace = new CJTrace(CMnetServerRequestProcessor.class);
    private IEventConsumer eventConsumer;
    /**
     * The default observer ignores status updates and reports an empty status until
     * setStatusObserver replaces it.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable()
    {
        public void setStatus(String msg) { }
        public String getStatus() {return "";}
    };

    public CMnetServerRequestProcessor(IEventConsumer ec)
    {
        eventConsumer = ec;
    }

    public boolean isServiceStartable()
    {
        return CJProduct.doesCMnetProtocol();
    }

    public void initialize() { }

    public void terminate() { }

    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
        this.statusObserver = statusObserver;
    }

    /**
     * Returns 0 for both handled types; any other type ends in a CJException whose message carries
     * the type number.
     */
    public int processRequest(CMnetServerServiceRequest r) throws CJException
    {
        switch(r.getType())
        {
            case CJServiceRequest.TYPE_NULL:
                if(trace.detail)
                    trace.info("NULL service request responds with SC_OK");
                break;

            case CMnetServerServiceRequest.TYPE_EVENT_NOTIFICATION:
                processEventNotification(r);
                break;

            default:
                if(trace.detail)
                    trace.info("Unknown Request Type for this service");
                throw new CJException("Unknown request type for this service. Request was: "+r.getType());
        }
        return 0;
    }

    private void processEventNotification(CJServiceRequest r) throws CommException
    {
        // The request's argument must be a CMnetPacket, and prepareBufferForProcessing(false) runs
        // before the consumer sees the packet.
        CMnetPacket packet = (CMnetPacket)r.getArgs();
        packet.prepareBufferForProcessing(false);
        eventConsumer.processCMnetEvent(packet);
    }

    public String getDiagnosticInfo()
    {
        return null;
    }
}
