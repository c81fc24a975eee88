package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

/**
 * This interface determines if it's OK, based on 'business rules' to add a request to the work queue.
 */
public interface IRequestSelector
{
    /**
     * Determines if the incoming request is valid based on this instance's 'business rules' 
     * @param r The service request to validate
     * @return true if its ok to enqueue this request, false otherwise
     */
    public boolean isValidRequest(CJServiceRequest r);

    /**
     * Called after a request accepted by isValidRequest finishes, so anything taken for that
     * request can be given back.
     */
    public void requestCompleted(CJServiceRequest r);
}
