package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.FileContainer;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 * Handles callback for retrieving the error flags of a CMnet device.
 * <p>
 * If a result node is given, its file is decoded with the file coder and the resulting value is
 * converted into the status enumeration. Otherwise the returned memory buffer is decoded directly,
 * which will look like this:
 * 0000: xx
 * where xx is the error code, printed in hex format.
 */
public class CMnetErrorFlagsCallback implements CJServiceCallback {
    /**
     * Sets the node's status enumeration from the outcome of an error-flags upload request.
     */
    private static final CJTrace trace = new CJTrace(CMnetErrorFlagsCallback.class);

    CoreNode node;
    CoreNode resultNode;
    FieldDataSession session;
    FileCoder coder;

    public CMnetErrorFlagsCallback(FieldDataSession session, CoreNode node){
        this.node = node;
        this.session = session;
        resultNode = null;
        coder = FileCoder.getCoder();
    }

    /**
     * resultNode selects the file-decoding path; the two-argument constructor leaves it null and
     * uses the raw memory path.
     */
    public CMnetErrorFlagsCallback(FieldDataSession session, CoreNode resultNode, CoreNode node){
        this.node = node;
        this.session = session;
        this.resultNode = resultNode;
        coder = FileCoder.getCoder();
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if (trace.verbose){
            trace.info("CMnetErrorFlagsCallback result = "+originalRequest);
        }
        try {
            // If the session is gone, checkHealth throws ZombieException, which is caught below so
            // the callback ends quietly.
            node.getSession().checkHealth();
            if (!originalRequest.failed()){
                FileContainer container = (FileContainer)originalRequest.getArgs();
                if(resultNode != null) {//EXEC6 returns file which needs Coder to decode
                    Buffer buffer = container.getBuffer();

                    AccessSpecifierImpl access = (AccessSpecifierImpl)resultNode.getAccess();
                    int size = access.getSize();
                    Encoding encoding = access.getEncodingAsEnum();
                    int bytesRead = container.getBytesRead();
                    // A short or long read is decoded with the byte count actually received, not
                    // the configured size, so the coder does not run past the data.
                    if(bytesRead != size) {
                        if(trace.general)
                            trace.error("WARNING: bytes read not equal to size requested using size of "+bytesRead);
                        size = bytesRead;
                    }
                    resultNode.setTimestamp((int)(CJIO.currentTimeMillis()/1000));
                    try {
                        coder.readFile(resultNode, buffer, size, encoding);
                        if (trace.verbose){
                            trace.info("uploaded " + node.getFullPath());
                        }
                        //The value returned will be type string, need to extract out token for status flag
                        String value = resultNode.getValueString();
                        if (trace.general){
                            trace.info("Status for " + resultNode + " is " + value);
                        }
                        // Set the value in the node
                        ((CoreEnumeratedNode)node).setTransientValue(convertToEnumFromExec6(value));
                    } catch (CJException e) {
                        if (trace.general){
                            trace.error("Getting error flags for " + node + " using " + resultNode + " failed.", e);
                        }
                        // A decode failure is recorded on resultNode, not on node, so node keeps
                        // its earlier value.
                        FieldDataSession.setErrorOnNode(resultNode, e);
                    }
                } else {//EXEC3
                     //Want to convert the string to an int, and then have the coder put enum value in
                     try {
                         String value = decodeMemory(container.getBuffer());
                         if (trace.general){
                             trace.info("Status for " + node + " is " + value);
                         }
                         // Set the value in the node
                         ((CoreEnumeratedNode)node).setTransientValue(convertToEnumFromExec3(value));
                     } catch (CommException e) {
                         FieldDataSession.setErrorOnNode(node, e);
                     }
                    
                }
            } else {
                // A NAK is mapped to enum value 2, the same value a non-zero flag maps to in both
                // converters.
                if (isNakResponse(originalRequest)){
                    if (trace.general){
                        trace.info("Response for status was a NAK.  Assuming this device " + node + " needs downloading. ");
                    }
                    ((CoreEnumeratedNode)node).setTransientValue(2);
                } else {
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                }
            }
            // Runs on success and on every failure path, except when the session is a zombie.
            node.getSession().doTemporaryDirtyDataNotification();
        } catch (CoreDataSession.ZombieException e) {
            return;
        }
    }

    boolean isNakResponse(CJServiceRequest req){
        if (req.getResultFailure() instanceof CMnetException){
            // 0x6e0f is the CMnet reason code this class treats as a NAK.
            if (((CMnetException)req.getResultFailure()).getReason() == 0x6e0f){
                return true;
            }
        }
        return false;
    }

    /**
     * Expects text such as "0000: xx" and returns the second token. Tokens are split on ':' and '
     * ', so the address token is discarded.
     */
    private String decodeMemory(Buffer buffer) throws CommException {
        CMnetBuffer mybuf = (CMnetBuffer)buffer;
        String address = "XXXX";
        String data1 = "00";
        String addressBuffer = mybuf.decodeASCII(mybuf.getBufferSize());
        if (trace.detail){
            trace.info("Buffer as string=" + addressBuffer);
        }
        StringTokenizer toks = new StringTokenizer(addressBuffer, ": ");
        if (toks.hasMoreTokens()){
            address =  toks.nextToken();
        }
        if (toks.hasMoreTokens()){
            data1 =  toks.nextToken();
            if (trace.general){
                trace.info("Address=" + address + " data1=" + data1);
            }
            return data1;
        }
        // With fewer than two tokens there is no data byte to return, and this throws
        // CommException 101.
        throw new CommException(101,
                "Memory buffer returned does not contain expected data. Can not decode memory. <" +
                addressBuffer + ">");

    }

    /**
     * Parses the value as hex. 0 maps to 0, any value with bit 0x4 set maps to 3, and anything
     * else maps to 2. For example, "06" gives 3 and "02" gives 2.
     */
    private int convertToEnumFromExec3(String value){
        // The value is hex; bit 0x4 set indicates an Exec 3 error

        int intvalue = Integer.parseInt(value, 16);

        if(intvalue == 0)
            return 0;
        if((intvalue&0x4) != 0){
            return 3;
        }
        return 2;

    }

    /**
     * Parses the value as decimal, so a non-digit string throws NumberFormatException. A non-zero
     * value with a leading '0' maps to 4, otherwise to 2; for example, "01" gives 4 and "10" gives
     * 2.
     */
    private int convertToEnumFromExec6(String value) {
        // A non-zero value without a leading 0 means the device needs downloading
        int intvalue = Integer.parseInt(value);

        if(intvalue == 0)
            return 0;
        if(value.charAt(0) != '0')
            return 2;
        return 4;
    }
}
