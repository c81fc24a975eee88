package com.callazo.green.comm.ccn;

import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * A <code>CcnClientServiceFactory</code> returns the reference to the
 * <code>CcnClientRequestProcessor</code> object it was constructed with,
 * which the service framework uses to process service requests.
 *
 * @see CcnClientRequestProcessor
 * @see com.callazo.green.serviceframework.ServiceFactory
 */
public class CcnClientServiceFactory extends ServiceFactory
{
    /**
     * Constructed once, so every call gets the same processor and never a fresh one.
     */
    private CcnClientRequestProcessor requestProcessor = null;
    
    public CcnClientServiceFactory(CcnClientRequestProcessor aRequestProcessor)
    {
        // Registers under the processor's service name, the one ServiceManager.lookup uses in
        // serviceTransferBindings.
        super(aRequestProcessor.getServiceName());
        requestProcessor = aRequestProcessor;
    }

    /**
     * <code>createRequestProcessor</code> is the method called by the service framework
     * as a means of obtaining a handle on the request processor.
     *
     * @return the request processor this factory was constructed with
     */
    public RequestProcessor createRequestProcessor()
    {
        return requestProcessor;
    }

}
