/*
 * Uploads the older-format trend log of one function block and decodes it. execute sends a
 * synchronous TYPE_UPLOAD_OLD_TRENDS request with this container as args and returns the buffer
 * stored on it. parse then turns that buffer into a CMnetOldTrendData configured with the digital
 * and firstTrend flags given at construction.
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

public class CMnetOldTrendContainer extends CMnetCommandContainer{

    private static final CJTrace trace = new CJTrace(CMnetOldTrendContainer.class);

    private boolean digital;
    private boolean firstTrend;

    public CMnetOldTrendContainer(int site, int gateway, int module, int fb, boolean digital, boolean firstTrend){
        // Offset and length are not used here and are passed as -1.
        super (site,gateway,module,fb,-1,-1);
        
        this.digital = digital;
        this.firstTrend = firstTrend;
    }

    public String toString(){
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Trends Command: ");
        tmp.append(super.toString()+ '\n');
        return tmp.toString();
    }

    /**
     * Parse out the data.
     */
    public ITrendData parse(CMnetBuffer buffer) throws CommException {
        // The two flags decide the sample type and which half of an interleaved pair is read.
        ITrendData data = new CMnetOldTrendData(digital,firstTrend);
        data.parse(buffer);
        return data;
    }

    /**
     * A null service yields null. A CJException is traced and rethrown as a CMnetException tagged
     * ERROR_CMNET, with the module and block in the message.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
        if(service==null)return null;
        CMnetServiceRequest request=new CMnetServiceRequest(CMnetServiceRequest.TYPE_UPLOAD_OLD_TRENDS,
                CJServiceRequest.PRIORITY_NORMAL,this,null);
        try{
            service.doSyncRequest(request,waitTime);
        }
        catch(CJException e){
            String msg="Request for upload Old trends ("+getSite()+","+getGateway()+","+getModule()+","+getFb()+") failed. ";
            if(trace.general)
                trace.error(msg,e);
            throw new CMnetException(msg+e.getMessage(),CMnetException.ERROR_CMNET);
        }
        return (CMnetBuffer)((CMnetContainer)request.getArgs()).getBuffer();
    }

}
