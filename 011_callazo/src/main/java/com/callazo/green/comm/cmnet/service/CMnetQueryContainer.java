/*
 * Asks a site which gateways are present and turns the reply into gateway numbers. execute sends a
 * synchronous TYPE_QUERY service request at the priority given at construction, with this
 * container as args, and returns the buffer stored on it. parse reads that reply as a bitmap of
 * gateways. The alarms flag is only stored and exposed through typeAlarms.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;

public class CMnetQueryContainer extends CMnetCommandContainer{

       private static final CJTrace trace = new CJTrace(CMnetQueryContainer.class);
    
       private boolean alarms;
       private int priority;

    public CMnetQueryContainer(int site, int gateway, boolean alarms, int priority){
        super (site,gateway,-1,-1,-1,-1);
        this.alarms = alarms;
        this.priority = priority;
    }

    public boolean typeAlarms(){
        return alarms;
    }
    
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CommException {
        if (service == null)
            return null;
        // Unlike the other commands, the priority here comes from the caller rather than being
        // fixed at PRIORITY_NORMAL.
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_QUERY, priority, this, null);
        try {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e) {
            String msg = "Request for getting query (" + getSite() + "," + getGateway() + ","   + ") failed. ";
            if (trace.general)
                trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
        return (CMnetBuffer) ((CMnetContainer) request.getArgs()).getBuffer();
    }

    /**
     * Parse out the gateways.
     */
    public List parse(CMnetBuffer buffer) throws CommException {
        // The list stays empty when the buffer has no unread data or holds fewer than 32 bytes;
        // the second case is also traced as an error.
        List gateways = new ArrayList();

        if(buffer.hasMore()) {
            if(buffer.getBufferSize()<32){
                trace.error("Parsing Query Buffer should always be 32 bytes long.  Size is only "+buffer.getBufferSize()+" Can not determine gateways.");
                return gateways;
            }

            // Reads getBufferSize() bytes, so a reply longer than 32 bytes adds bitmap bytes
            // beyond gateway 256.
            byte [] data = buffer.readBytes(buffer.getBufferSize());
            for(int i = 0; i < data.length; i++) {
                int result = data[i] & 0x00ff;
                if( result != 0) {
                    //Now shift that bit to see which gateway it represents.
                    for(int j = 0; j < 8; j++){
                        if( (data[i] & (0x01<<j)) !=0){  //Mask in 8 bits for each of the 256 possible gateways
                            // Bit j of byte i maps to gateway i*8 + j + 1, so byte 0 holding 0x05
                            // gives gateways 1 and 3, and bit 0 of byte 2 gives gateway 17;
                            // gateways come out in ascending order.
                            gateways.add(new Integer((j+1)+(i*8)));
                        }
                    }
                }
            }
        }
        return gateways;
    }

}
