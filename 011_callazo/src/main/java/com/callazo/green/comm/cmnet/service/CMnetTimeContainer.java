/*
 * Command container that asks a Service to set the time on a CMnet site and gateway. It stores a
 * time zone and a daylight-saving flag, which the getters expose. execute queues a TYPE_SET_TIME
 * request with the container as its argument and does not wait for a result.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.util.TimeZone;

public class CMnetTimeContainer extends CMnetCommandContainer
{
    private static final CJTrace trace = new CJTrace(CMnetTimeContainer.class);
    private TimeZone tz;
    private boolean usesDaylightSavings;

    public CMnetTimeContainer(int site, int gateway, TimeZone tz, boolean useDST)
    {
        // For a time command the module is fixed at 1 and the last three constructor values at -1.
        super(site, gateway, 1, -1, -1, -1);
        this.tz = tz;
        this.usesDaylightSavings = useDST;
    }

    public TimeZone getTimeZone()
    {
        return tz;
    }

    public boolean getUseDST()
    {
        return usesDaylightSavings;
    }

    /**
     * Always returns null, because the request is only queued and no reply buffer exists yet; a
     * queueing failure becomes a CMnetException with ERROR_CMNET naming the site and gateway.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime)
        throws CommException
    {
        if(service == null)
            return null;

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_SET_TIME,
            CJServiceRequest.PRIORITY_NORMAL, this, null);
        try
        {
            service.putAsyncRequest(request);
            return null;
        }
        catch(CJException e)
        {
            String msg = "Failed to set time on ("+getSite()+","+getGateway()+",,). ";
            if(trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg+e.getMessage(), CMnetException.ERROR_CMNET);
        }
    }
}
