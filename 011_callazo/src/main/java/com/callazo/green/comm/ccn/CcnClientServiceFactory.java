package com.callazo.green.comm.ccn;

import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * This implementation of a ServiceFactory returns a CcnClientRequestProcessor.
 * A convenience constructor consuming a CcnClientRequestProcessor is provided
 * to allow the user to access non-serviceframework methods of requestprocessor 
 * while the serviceframework is running.
 */
public class CcnClientServiceFactory extends ServiceFactory {
    private CcnClientRequestProcessor requestProcessor = null;
    
    public CcnClientServiceFactory(String name) {
        super(name);
    }
    
    /**
     * Lets the caller keep a reference to the processor; the service name comes from it, so it
     * must not be null.
     */
    public CcnClientServiceFactory(CcnClientRequestProcessor requestProcessor) {
        super(requestProcessor.getServiceName());
        this.requestProcessor = requestProcessor;
    }

    public RequestProcessor createRequestProcessor() {
        // Built lazily and then reused, so repeated calls return the same processor.
        if (null == requestProcessor) {
            requestProcessor = new CcnClientRequestProcessor(getServiceName());
        }
        return requestProcessor;
    }
}
