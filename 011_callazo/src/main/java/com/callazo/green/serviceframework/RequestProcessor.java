package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;

/**
 * Does the actual work for requests taken off a service queue; T is the request type the processor
 * accepts.
 */
public interface RequestProcessor<T>
{
    /**
     * Initialize the RequestProcessor.
     */
    public void initialize();

    /**
     * Process an incoming service request.
     * @param request The service request to process
     * @return The number of objects included in the request
     * @throws CJException if an error occurred
     */
    public int processRequest(T request) throws CJException;

    /**
     * Shut down RequestProcessor.
     */
    public void terminate();

    /**
     * Get diagnostic info. Useful in error logs
     */
    public String getDiagnosticInfo();

    /**
     * Gives the processor the observable it reports service status through.
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver);
}
