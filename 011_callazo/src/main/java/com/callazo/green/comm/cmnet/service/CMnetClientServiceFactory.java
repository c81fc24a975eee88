package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * Controller service factory for C-Mnet.
 * This is used to instantiate the client service factory
 */
public class CMnetClientServiceFactory extends ServiceFactory {

    protected CMnetProtocol myProtocol = null;
    protected boolean isIP = false;

    /**
     * Specify the name of this service and how many threads from the
     * thread pool you want allocated to work on this service.
     * @param serviceName	name of this service
     * @param workerPoolSize	how many threads do you want to work on this service at the same time.
     */
    public CMnetClientServiceFactory(String serviceName, int workerPoolSize, CMnetProtocol myProtocol, boolean isIP) {
        super(serviceName, workerPoolSize);
        this.myProtocol = myProtocol;
        this.isIP = isIP;
    }


    /**
     * Creates an instance of <code>RequestProcessor</code> for this instance
     * of the factory.  Method of this factory implements the
     * {@link ServiceFactory#createRequestProcessor()} method.
     */
    public RequestProcessor createRequestProcessor() {

        return new CMnetClientRequestProcessor(isIP, myProtocol);
    }

    /**
     * Every selector is a CMnetIPSemaphore, whatever isIP is set to.
     */
    public SemaphoreRequestSelector createRequestSelector() {
        return new CMnetIPSemaphore();
    }
}
