/*
 * Sends a set-GCM command for one site and gateway, carrying a maximum net number, a dead timeout
 * and a system name. execute wraps this container in a synchronous TYPE_SET_GCM service request
 * and returns the buffer that the handler stored on the container. The getters expose the three
 * values to that handler.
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

public class CMnetGCMContainer extends CMnetCommandContainer{

       private static final CJTrace trace = new CJTrace(CMnetGCMContainer.class);

       int maxnet;
       int deadTimeout;
       String sysName;

    public CMnetGCMContainer(int site, int gateway, int maxNet, int deadTimeout, String sysName){
        // Module is fixed to 1, with block, offset and length at zero, so the base container
        // addresses module 1 of the gateway.
        super (site, gateway, 1, 0, 0, 0);
        
        this.maxnet = maxNet;
        this.deadTimeout = deadTimeout;
        this.sysName = sysName;
    }

    public String getSystemName(){
        return sysName;
    }

    public int getDeadTimeout(){
        return deadTimeout;
    }

    public int getMaxNet(){
        return maxnet;
    }

    /**
     * A null service returns null without sending anything. Any CJException from the request is
     * traced and rethrown as a CMnetException tagged ERROR_CMNET, with the original message
     * appended. The result is read from the container passed as the request's args.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
        if (service == null)
            return null;
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_SET_GCM, CJServiceRequest.PRIORITY_NORMAL, this, null);
        try {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e) {
            String msg = "Request for setGCM (" + getSite() + "," + getGateway() + ","   + ") failed. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return (CMnetBuffer) ((CMnetContainer) request.getArgs()).getBuffer();
    }

    public String toString(){
        StringBuffer buf = new StringBuffer();

        buf.append(super.toString());
        buf.append(" Max net="+maxnet);
        buf.append(" Dead Timeout="+deadTimeout);
        buf.append(" System Name="+sysName);

        return buf.toString();
    }
}
