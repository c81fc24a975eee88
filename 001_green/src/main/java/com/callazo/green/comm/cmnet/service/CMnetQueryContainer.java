/*
 * Sends a gateway query for one site and gateway and decodes the reply into gateway numbers.
 * execute issues service request type 119 with the priority given to the constructor and blocks
 * until the reply arrives. parse then reads the returned buffer as a bitmap, one bit per gateway.
 * The alarms flag is only stored and reported through typeAlarms.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;

import java.util.ArrayList;
import java.util.List;

public class CMnetQueryContainer extends CMnetCommandContainer
{
    private static final CJTrace trace = new CJTrace(CMnetQueryContainer.class);

    private boolean alarms;
    private int priority;
    public CMnetQueryContainer(int site, int gateway, boolean alarms, int priority)
    {
        super(site, gateway, -1, -1, -1, -1);
        this.alarms = alarms;
        this.priority = priority;
    }

    public boolean typeAlarms()
    {
        return alarms;
    }

    @Override
    public CMnetBuffer execute(CJService service, TuningParameter waitTime) throws CommException
    {
        // With no service nothing is sent and null is returned, so callers must check the result.
        if (service == null)
            return null;

        CMnetServiceRequest request = new CMnetServiceRequest(119, priority, this, null);
        try
        {
           service.doSyncServiceRequest(request, waitTime);
        }
        catch (CJException e)
        {
           String msg = "Request for getting query (" + getSite() + "," + getGateway() + ",) failed. ";
           if (trace.general)
           {
              trace.error(msg, e);
           }
           // Every service failure is rethrown as a CMnetException with code 110 that carries the
           // original message.
           throw new CMnetException(msg+e.getMessage(), (short) 110);
        }

        // The reply is read from the container carried as the request's args once the synchronous
        // call has returned.
        return (CMnetBuffer)((CMnetContainer)request.getArgs()).getBuffer();
    }


    public List parse(CMnetBuffer buffer) throws CommException
    {
        List gateways = new ArrayList();
        if ( buffer.hasMore())
        {
            // A buffer under 32 bytes is only logged, and an empty list is returned without any
            // exception.
            if (buffer.getBufferSize() < 32)
            {
                //write an error to the trace
                CMnetQueryContainer.trace.error("Parsing Query Buffer should always be 32 bytes long.  Size is only " + buffer.getBufferSize()+
                " Can not determine gateways.");
            }
            else
            {
               // The whole buffer is scanned, so bytes past the first 32 also map to gateways.
               byte[] data = buffer.readBytes(buffer.getBufferSize());
               for (int i = 0; i < data.length; i++)
               {
                    int result = (int) (data[i] & 0xff);
                   if (result != 0 )
                   {
                       for (int j = 0; j <8; j++)
                       {
                           if ((data[i] & (1<<j)) != 0)
                           {
                               // Bit j of byte i is gateway j+1+i*8; for example, data[1]=0x05
                               // sets bits 0 and 2 and gives gateways 9 and 11.
                               gateways.add(new Integer(j + 1 + i*8));
                           }
                       }
                   }
               }
            }
           }
        return gateways;
    }

}
