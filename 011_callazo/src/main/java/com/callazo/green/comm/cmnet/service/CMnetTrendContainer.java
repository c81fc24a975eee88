/*
 * Requests a trend upload for one function block and turns the reply bytes into trend records.
 * execute submits a TYPE_UPLOAD_TRENDS request synchronously, waiting up to waitTime, and returns
 * the buffer the container holds afterwards. parse then reads one record per call from that buffer
 * into a CMnetTrendData, applying this container's offset and gain and, for enhanced digital data,
 * its channel. Callers loop on parse while the buffer has more bytes, as main does.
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

public class CMnetTrendContainer extends CMnetCommandContainer
{
    private static final CJTrace trace = new CJTrace(CMnetTrendContainer.class);
    boolean oldVersion = false;
    public CMnetTrendData currentData = null;
    int exp = 0;
    /**
     * channel picks the bit tested for enhanced digital samples; offset and gain map each raw
     * analog byte to raw*gain+offset, so the defaults 0 and 1 leave values unchanged.
     */
    int channel = 1;
    float offset = 0f;
    float gain = 1f;

    public CMnetTrendContainer(int site, int gateway, int module, int fb, int exp, int channel, float offset, float gain)
    {
        super(site, gateway, module, fb, -1, -1);
        this.exp = exp;
        this.channel = channel;
        this.offset = offset;
        this.gain = gain;
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Trends Command: ");
        tmp.append(super.toString()+"\n");
        return tmp.toString();
    }

    /**
     * Each call consumes one record header and its samples from the buffer's current position, so
     * repeated calls walk successive records. With enhancedDigital set, the channel is passed on
     * so each byte yields one Boolean for that channel's bit.
     */
    public ITrendData parse(CMnetBuffer buffer, boolean enhancedDigital)
        throws CommException
    {
        ITrendData data = new CMnetTrendData(offset, gain);
        ((CMnetTrendData)data).setEnhancedDigital(enhancedDigital);
        if(enhancedDigital)
            ((CMnetTrendData)data).setChannelNo(channel);
        data.parse(buffer);
        return data;
    }

    /**
     * The plain form, used for analog, fixed-point and packed digital records.
     */
    public ITrendData parse(CMnetBuffer buffer)
        throws CommException
    {
        return parse(buffer, false);
    }

    public CMnetBuffer execute(Service service, TuningParameter waitTime)
        throws CommException
    {
        if(service == null)
            return null;

        // The container itself is the request's argument, so the reply is read back from it after
        // the call returns.
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_UPLOAD_TRENDS,
            CJServiceRequest.PRIORITY_NORMAL, this, null);
        try
        {
            // Blocks until the request completes or waitTime runs out; a CJException is rethrown
            // as a CMnetException naming the site, gateway, module and fb values.
            service.doSyncRequest(request, waitTime);
        }
        catch(CJException e)
        {
            String msg = "Request for upload trends ("+getSite()+","+getGateway()+","+getModule()+","+getFb()+") failed. ";
            if(trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg+e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return (CMnetBuffer)((CMnetContainer)request.getArgs()).getBuffer();
    }

    /**
     * Parses a fixed sample reply offline. The string's characters, encoded with the platform
     * default charset, become the buffer bytes, and records are parsed and printed until the
     * buffer is exhausted; any CJException is printed.
     */
    public static void main(String[] args)
    {
        String incomingTrend = "6420010F222A1791045004600450047004600450046004500470045004600460045004600460046004500460045004600460045004600450046004600450046004500470045004600460045004600450046004600450047004500460046004500460045004700450046004600450046004500460045004700450046004600450046004500460046004500460045004700460045004700450046004600450046004500460046004500460045004600450047004600460046004500470045004700450046004600450046004600450046004500460046004500460045004700450047004500460046004500460045004600450046004600450047004500470045004600460045004600450047004600450046004500460045004700450047004500450046004500460046004600460045004700450046004600450047004500450046004500470046004500470045004600460045004700450046004600450047004500460046004500460045004700450046004600450047004500460046004500460045004700460046004600450046004600460046004500470045004600460045004600450046004500470045004600460045004700450046004600460046004500470045004700450046004600460046004600460045004600450046004600450046004500470046004500470045004600460045004700450046004600460046004500460045004700460046004600450046004500460045004500460045004700450046004600450046004500470045004600460045004600450047004600460046004500460";

        byte[] data = incomingTrend.getBytes();
        try
        {
            CMnetBuffer buffer = new CMnetBuffer(data);
            CMnetTrendContainer tc = new CMnetTrendContainer(1,5,2,3,1,1,0f,1f);

            while(buffer.hasMore())
            {
                ITrendData td = tc.parse(buffer);
                System.out.println("TrendData="+td.toString());
            }

        }
        catch(CJException e)
        {
            System.out.println("Error trying to parse given data: "+e);
        }
    }

}
