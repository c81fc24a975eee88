package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

import java.util.TimeZone;

/**
 * This class is used to construct and send commands from a Commserver to
 * the Driver Process.
 *
 */
public class CMnetTimeContainer extends CMnetCommandContainer
{
    private static final CJTrace trace = new CJTrace(CMnetTimeContainer.class);
    private TimeZone tz;
    private boolean usesDaylightSavings;         //TODO turn this off or on based on Daylight Savings.

    /**
     *
     * @param site The GSC site where this address is found
     * @param gateway The GSC gateway where this address is found
     * @param tz  The timezone to use
     * @param useDST Does this timezone use daylight savings time?  true or false
     */
    public CMnetTimeContainer(int site, int gateway, TimeZone tz, boolean useDST)
    {
        // Time is sent to module 1 with the other address fields unset (-1).
        super(site, gateway, 1, -1, -1, -1);   //assume that 1 is the controller at that site.
        this.tz = tz;
        usesDaylightSavings = useDST;
    }

    public TimeZone getTimeZone()
    {
        return tz;
    }

    public boolean getUseDST()
    {
       return usesDaylightSavings;
    }


    @Override
    public CMnetBuffer execute(CJService service, TuningParameter waitTime) throws CommException
    {
        if (service == null)
            return null;

        CMnetServiceRequest request = new CMnetServiceRequest(104, 20,
                                                              this, null);
        try
        {
           // Sent asynchronously, so no reply is waited for and execute always returns null; only
           // failure to queue the request is reported.
           service.putAsyncServiceRequest(request);

        }
        catch (CJException e)
        {
           String msg = "Failed to set time on (" + getSite() + "," + getGateway() + ",,). ";
           if (trace.general)
           {
              trace.error(msg, e);
           }
           throw new CMnetException(msg+e.getMessage(), (short) 110);
        }

        return null;
    }
}
