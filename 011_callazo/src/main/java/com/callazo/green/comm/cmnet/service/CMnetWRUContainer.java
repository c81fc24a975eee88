/*
 * Holds a CMnet "who are you" command addressed to one site and gateway. execute sends the
 * container as a synchronous request through a service and returns the reply buffer, parse decodes
 * that buffer into the fields, and the getters and toString read those fields back. Two reply
 * layouts are decoded. With oldVersion set, a short fixed layout is read; otherwise the reply is a
 * series of context/length records. Callers run execute, pass its buffer to parse, and only then
 * read the getters; the four flag getters also need a context 1 record to have been parsed.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.util.Date;

/**
 * This is a who are you container
 *
 */
public class CMnetWRUContainer extends CMnetCommandContainer
{
    private static final CJTrace trace = new CJTrace(CMnetWRUContainer.class);
    boolean oldVersion = false;

    /**
     * Set only at the end of a parse that returns normally, so toString shows decoded fields only
     * after a completed parse.
     */
    boolean resultsExist = false;
    int date;
    int time;
    int seconds;
    int wrusite;
    int maxnet;
    byte[] ipAddress;
    int maxPhoneSize;
    int maxTrendPhoneSize;
    /**
     * Four bytes from the context 1 record; byte 3 carries the bit flags read by the four flag
     * getters.
     */
    byte[] info;
    String systemName;
    String trendNumber;
    String langateVersion;

    public Date getDate()
    {
        // Combines the three parsed pieces (date, time, seconds), so it reflects the reply only
        // after parse has read a context 1 record.
        return CMnetUtility.createDate(date, time, seconds);
    }

    public int getWruSite()
    {
        return wrusite;
    }

    public int getMaxNet()
    {
        return maxnet;
    }

    public byte[] getIpAddress()
    {
        return ipAddress;
    }

    public int getMaxPhoneNoSize()
    {
        return maxPhoneSize;
    }

    public int getMaxTrendPhoneSize()
    {
        return maxTrendPhoneSize;
    }

    public String getSystemName()
    {
        return systemName;
    }

    public String getTrendNumber()
    {
        return trendNumber;
    }

    public String getLangateVersion()
    {
        return langateVersion;
    }

    public boolean bacnetSupport()
    {
        // Bit 0 of info[3]. If info[3] is 0x05, bits 0 and 2 are set, so this and
        // grablessRetrieval return true and the other two flags return false. info is only
        // assigned by a context 1 record, so these getters need one to have been parsed.
        return ((info[3] & 0x1) == 0x1);
    }
    
    public boolean separateTrends()
    {
    	return ((info[3] & 0x2) == 0x2);
    }
    
    public boolean grablessRetrieval()
    {
    	return ((info[3] & 0x4) == 0x4);
    }
    
    public boolean usingAssignedIPAddress()
    {
    	return ((info[3] & 0x8) == 0x8);
    }
    
    public CMnetWRUContainer(int site, int gateway)
    {
        super(site, gateway, -1, -1, -1, -1);
        oldVersion = false;
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" WRU Command: ");
        tmp.append(super.toString());
        // The nested if/else binds to this check, so neither layout is printed until resultsExist
        // is true.
        if (resultsExist)
            if (oldVersion)
            {
                tmp.append(" wrusite=" + wrusite);
                tmp.append(" systemName=" + getSystemName());
                tmp.append(" version=" + getLangateVersion());
            }
            else
            {
                tmp.append( "date: " + date);
                tmp.append(" time=" + time);
                tmp.append(" sec=" + seconds);
                tmp.append(" wrusite=" + wrusite);
                tmp.append(" maxnet=" + maxnet);
                // Java bytes are signed, so each octet is masked with 0xFF to print it as 0 to
                // 255; a stored byte of -64 prints as 192.
                tmp.append(" ipAddress=" + (((int) ipAddress[0]) & 0xFF) + "."
                                        + (((int) ipAddress[1]) & 0xFF) + "."
                                        + (((int) ipAddress[2]) & 0xFF) + "."
                                        + (((int) ipAddress[3]) & 0xFF));
                tmp.append(" maxAlarm=" + maxPhoneSize);
                tmp.append(" maxTrend=" + maxTrendPhoneSize);
                tmp.append(" bacnetSupport=" + bacnetSupport());
                tmp.append(" separateTrends=" + separateTrends());
                tmp.append(" grablessRetrieval=" + grablessRetrieval());
                tmp.append(" AssignedIPAddress=" + usingAssignedIPAddress());
                tmp.append(" systemName=" + getSystemName());
                tmp.append(" version=" + getLangateVersion());
            }

        return tmp.toString();
    }

    public CMnetBuffer execute(Service service, TuningParameter notused) throws CommException
    {
        // Reads the wait time from the product property "connection.validation.timeout", passing
        // 30000 as the fallback value.
        int validateConnWaitTime = CJProduct.getIntProperty("connection.validation.timeout", 30000);
        TuningParameter waitTime = new TuningParameter("validationTimeout", validateConnWaitTime);
        if (service == null) return null;
        // The container passes itself as the request argument, and the reply buffer is later read
        // back from that argument.
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_WHOAREYOU, CJServiceRequest.PRIORITY_NORMAL, this, null);
        try
        {
            // Blocks until the service answers or the validation wait time runs out.
            service.doSyncRequest(request, waitTime);
        }
        catch(CJException e)
        {
            String msg = "Request for WRU (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            // Every CJException from the request is reported as a CMnetException with ERROR_CMNET,
            // and the original message is appended to the site/gateway text.
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }

        // The request's args are cast to CMnetContainer to get the buffer filled by the reply.
        return (CMnetBuffer) ((CMnetContainer) request.getArgs()).getBuffer();
    }

    public void parse (CMnetBuffer buffer) throws CommException
    {
        if (oldVersion)
        {
            // Fixed layout: one integer for the site, three ASCII characters for the system name,
            // and two for the version, which is stored with "Exec " in front.
            wrusite = buffer.decodeInteger(1);
            systemName = buffer.decodeASCII(3);
            String version = buffer.decodeASCII(2);
            langateVersion = "Exec " + version;
        }
        else
        {
            while (buffer.hasMore())
            {
                // Each record starts with a one-unit context code followed by a one-unit payload
                // length.
                int context = buffer.decodeInteger(1);
                int length = buffer.decodeInteger(1);
                switch (context)
                {
                // Context 1 does not use length; it decodes its fixed series of fields, ending
                // with the four info bytes.
                case 1:
                    date = buffer.decodeInteger(2);
                    time = buffer.decodeInteger(2);
                    seconds = buffer.decodeInteger(1);
                    wrusite = buffer.decodeInteger(1);
                    maxnet = buffer.decodeInteger(1);
                    ipAddress = buffer.decodeHexDigits(4);
                    maxPhoneSize = buffer.decodeInteger(1);
                    maxTrendPhoneSize = buffer.decodeInteger(1);
                    info = buffer.decodeHexDigits(4);
                    if (trace.verbose) trace.info("Who are you: date=" + date +
                            " time=" + time +
                            " sec=" + seconds +
                            " wrusite=" + wrusite +
                            " maxnet=" + maxnet +
                            " ipAddress=" + (((int) ipAddress[0]) & 0xFF) + "."
                                        + (((int) ipAddress[1]) & 0xFF) + "."
                                        + (((int) ipAddress[2]) & 0xFF) + "."
                                        + (((int) ipAddress[3]) & 0xFF) + "."+
                            " maxAlarm=" + maxPhoneSize +
                            " maxTrend=" + maxTrendPhoneSize +
                            " bacnetSupport=" + bacnetSupport() +
                            " separateTrends=" + separateTrends() +
                            " grablessRetrieval=" + grablessRetrieval() +
                            " AssignedIPAddress=" + usingAssignedIPAddress());
                    break;
                case 2:
                    // Text records use the given length directly; a context 2 record with length 5
                    // sets systemName from decodeASCII(5).
                    systemName = buffer.decodeASCII(length);
                    if (trace.verbose) trace.info("Who are you: systemName=" + systemName);
                    break;
                case 3:
                    trendNumber = buffer.decodeASCII(length);
                    if (trace.verbose) trace.info("Who are you: trendNumber=" + trendNumber);
                    break;
                case 4:
                    langateVersion = buffer.decodeASCII(length);
                    if (trace.verbose) trace.info("Who are you: langateVersion=" + langateVersion);
                    break;
                // An unknown context has its payload skipped using the given length.
                default:
                    if (trace.general) trace.info("Don't know the this context (" + context + ")");
                    if (length > 0) buffer.decodeHexDigits(length);
                    break;
                }
            }
        }
        // Reached only when decoding did not throw; an exception part way through leaves
        // resultsExist false.
        resultsExist = true;
    }
}
