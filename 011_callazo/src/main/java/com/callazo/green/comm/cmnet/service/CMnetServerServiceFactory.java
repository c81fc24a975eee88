/*
 * Builds what a CMnet server service runs with: request processors that each pass events to the
 * one IEventConsumer held here, and a new CMnetIPSemaphore as the request selector. The service
 * name and worker pool size go straight to the ServiceFactory base.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.ServiceFactory;

public class CMnetServerServiceFactory extends ServiceFactory
{
    protected IEventConsumer ec = null;

    public CMnetServerServiceFactory(String serviceName,
                                   int workerPoolSize,
                                   IEventConsumer ec)
    {
        super(serviceName, workerPoolSize);
        this.ec = ec;
    }


    public RequestProcessor createRequestProcessor()
    {
        return new CMnetServerRequestProcessor(ec);
    }

    public SemaphoreRequestSelector createRequestSelector()
    {
        return new CMnetIPSemaphore();
    }
}
