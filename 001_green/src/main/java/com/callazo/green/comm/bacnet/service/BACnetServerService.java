package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.Properties;

/**
 * The server core's BACnet server service: incoming event notifications queued by the protocol
 * stack (request type 101, an ASNBuffer as args) are handed, one at a time, to a
 * BACnetServerRequestProcessor, which passes them on to the event consumer.
 */
public class BACnetServerService extends CJServiceImplBase
{
    private static final CJTrace trace = new CJTrace(BACnetServerService.class);

    private BACnetServerRequestProcessor processor;
    private int myServiceTimeout;

    public BACnetServerService(IEventConsumer ec, int serviceTimeout, boolean fieldEventsDisabled)
    {
        myServiceTimeout = serviceTimeout;
        // The processor is built here rather than in init, because isServiceStartable asks it
        // before init runs.
        processor = new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
    }

    public boolean isServiceStartable(String key, Properties props)
    {
        return processor.isServiceStartable();
    }

    public void init(String key, Properties props, CJService.ErrorHandler errHandler)
    {
        super.init(key, props, errHandler);
        serviceName = key;
        serviceTimeout = myServiceTimeout;
        critical = false;
        // The observer is set before initialize, so any status reported while initializing reaches
        // this service.
        processor.setStatusObserver(new ServiceStatusObservable()
        {
            public void setStatus(String msg)
            {
                BACnetServerService.this.setStatus(msg);
            }
        });
        processor.initialize();
    }

    public int shutdownService()
    {
        // The processor stops before the base service shuts down.
        processor.terminate();
        return super.shutdownService();
    }

    /**
     * Events are sent on to the consumer only while sending is enabled (and licensed).
     */
    public void setSendEvents(boolean value)
    {
        processor.setSendEvents(value);
    }

    public boolean getSendEvents()
    {
        return processor.getSendEvents();
    }

    protected int processRequest(CJServiceRequest r) throws CJException
    {
        // A plain CJServiceRequest (the shell's test event) carries the same type and args.
        if (!(r instanceof BACnetServerServiceRequest))
            r = new BACnetServerServiceRequest(r.getType(), r.getPriority(), r.getArgs(), null);
        if (trace.verbose)
            trace.info("Processing " + r);
        // After the wrapping above, the cast always holds.
        return processor.processRequest((BACnetServerServiceRequest) r);
    }
}
