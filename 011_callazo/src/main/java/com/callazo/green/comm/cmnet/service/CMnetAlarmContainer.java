/*
 * Asks a service, synchronously, for a site and gateway's alarms or to clear them, and returns the
 * reply buffer. Both request methods follow the same path: they wrap this container in a request
 * at the stored priority and block in doSyncRequest for up to the given wait. They then read the
 * buffer from the request's argument container. A CJException becomes a CMnetException carrying
 * its message.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

/**
 * Container for requesting alarms
 * Will be used for getting alarms and for clearing alarms.
 */
public class CMnetAlarmContainer extends CMnetEventContainer {

    private final static CJTrace trace = new CJTrace(CMnetAlarmContainer.class);

    private int priority;

    public CMnetAlarmContainer(int site, int gateway, int priority) {
        super(site, gateway);
        this.priority = priority;
    }

    public String toString() {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Alarms Command: ");
        tmp.append(super.toString() + "\n");
        return tmp.toString();
    }

    /**
     * With no service, returns null and sends nothing. Otherwise it returns whatever buffer the
     * request's argument container holds once doSyncRequest returns.
     */
    Buffer requestGet(Service service, TuningParameter waitTime) throws CMnetException {
        if (service == null) {
            return null;
        }

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_GETALARMS, priority, this, null);

        try {
            service.doSyncRequest(request, waitTime);

        } catch (CJException e) {
            String msg = "Request for getAlarms (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
    }
    CMnetContainer container = (CMnetContainer)request.getArgs();

    return container.getBuffer();
    }

    /**
     * Follows the same flow as requestGet but uses the clear-alarms request type, so the reply is
     * again taken from the request's argument container.
     */
    Buffer requestClearBuffer(Service service, TuningParameter waitTime) throws CMnetException {
        if (service == null) {
            return null;
        }

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_CLEARALARMS, priority, this, null);

        try {
            service.doSyncRequest(request, waitTime);

        } catch (CJException e) {
            String msg = "Request for clear alarms (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);

        }
        CMnetContainer container = (CMnetContainer) request.getArgs();

        return container.getBuffer();
    }

}
