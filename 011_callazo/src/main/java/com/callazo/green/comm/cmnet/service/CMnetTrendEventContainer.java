/*
 * Sends trend-event commands for one site and gateway through a Service and returns the reply
 * buffer. requestGet submits TYPE_GETTRENDS and requestClearBuffer submits TYPE_CLEARTRENDS. Each
 * is synchronous and uses the container as the request argument, so the reply buffer is read back
 * from it after the wait. Both return null when no service is given and turn a CJException into a
 * CMnetException with ERROR_CMNET.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

public class CMnetTrendEventContainer extends CMnetEventContainer
{
    private static final CJTrace trace = new CJTrace(CMnetTrendEventContainer.class);

    public CMnetTrendEventContainer(int site, int gateway)
    {
        super(site, gateway);
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Trends Command: ");
        tmp.append(super.toString() + "\n");
        return tmp.toString();
    }

    /**
     * Blocks for up to waitTime; the returned buffer is whatever the container holds once the
     * request completes.
     */
    Buffer requestGet(Service service, TuningParameter waitTime) throws CMnetException
    {
        if (service == null)
            return null;

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_GETTRENDS,
                CJServiceRequest.PRIORITY_NORMAL, this, null);
        try
        {
            service.doSyncRequest(request, waitTime);
        }
        catch (CJException e)
        {
            String msg = "Request for getTrends (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return ((CMnetContainer) request.getArgs()).getBuffer();
    }

    /**
     * Follows the same flow as requestGet; only the request type and the failure message differ.
     */
    Buffer requestClearBuffer(Service service, TuningParameter waitTime) throws CMnetException
    {
        if (service == null)
            return null;

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_CLEARTRENDS,
                CJServiceRequest.PRIORITY_NORMAL, this, null);
        try
        {
            service.doSyncRequest(request, waitTime);
        }
        catch (CJException e)
        {
            String msg = "Request for clear trends (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return ((CMnetContainer) request.getArgs()).getBuffer();
    }
}
