/*
 * Uploads the report status of one module and extracts parts of the returned text. execute sends a
 * synchronous TYPE_UPLOAD_REPORT_STATUS request and returns the buffer stored on this container.
 * getFblinkStatus slices the reply, and isNonDownloadableDevice tests a status string.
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

public class CMnetReportStatusContainer extends CMnetCommandContainer {
    private static final CJTrace trace = new CJTrace(CMnetReportStatusContainer.class);

    public CMnetReportStatusContainer(int site, int gateway, int module){
        super (site,gateway,module,0,0,0);
    }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
        if (service == null)
            return null;
        CMnetServiceRequest request=new CMnetServiceRequest(CMnetServiceRequest.TYPE_UPLOAD_REPORT_STATUS,
                CJServiceRequest.PRIORITY_NORMAL,this,null);
        try{
            service.doSyncRequest(request,waitTime);
        }
        catch(CJException e){
            String msg = "Upload report status for "+getAddress()+" failed. ";
            if (trace.general)
                trace.error(msg,e);
            // A CommException keeps its type and gains the message as extra info; any other
            // CJException is wrapped in a CMnetException tagged ERROR_CMNET.
            if (e instanceof CommException) {
                e.addInfo(msg);
                throw (CommException) e;
            }
            else throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return (CMnetBuffer)((CMnetContainer) request.getArgs()).getBuffer();
    }

    /**
     * Returns everything from byte 8 to the end, so a 12-byte reply yields four characters and a
     * reply of 8 bytes or fewer yields an empty string.
     */
    public String getFblinkStatus(CMnetBuffer buf){
        return extractBuffer(buf, 8, -1);
    }

    /**
     * A negative to means the end of the data; bytes become characters through the platform
     * default charset.
     */
    private static String extractBuffer(CMnetBuffer buf, int from, int to) {
        if (to < 0)
            to = buf.getData().length;
        if (buf.getData().length <= from)
            return new String();
        return new String(buf.getData(), from, to - from);
    }

    /**
     * A string shorter than eight characters gives false; otherwise characters 6 and 7 are
     * compared with "00", so "ABCDEF00" gives true.
     */
    public static boolean isNonDownloadableDevice(String status) {
        if (status.length() < 8)
            return false;
        return status.substring(6, 8).equals("00");
    }
}
