/*
 * Carries the address of a CMnet file transfer plus the options for whoever performs it. The
 * options are a segment size defaulting to 0xFF (255), a write-end flag defaulting to true, a
 * check-status flag defaulting to false and an optional connection session; only the setters
 * change them after construction.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.FileContainer;
import com.callazo.green.comm.IConnectionSession;

public class CMnetFileContainer extends CMnetContainer implements FileContainer {

    private int segmentSize = 0xFF;
    private boolean writeEnd = true;
    private boolean checkStatus = false;
    private IConnectionSession connectSession;


    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public CMnetFileContainer(int site, int gateway, int module, int fb, int offset, int length, IConnectionSession connSession) {
        super(site, gateway, module, fb, offset, length);
        this.connectSession = connSession;
    }
    /**
     * Builds the container without a connection session, so getConnectSession returns null.
     */
    public CMnetFileContainer(int site, int gateway, int module, int fb, int offset, int length) {
        this(site, gateway, module, fb, offset, length, null);
    }

    /**
     * Reports the size of the attached buffer, or 0 while no buffer has been attached.
     */
    public int getBytesRead() {
        return getBuffer()==null ? 0 : getBuffer().getBufferSize();
    }

    public boolean getWriteEnd(){
        return this.writeEnd;
    }

    public boolean getCheckStatus(){
        return this.checkStatus;
    }

    public IConnectionSession getConnectSession(){
        return connectSession;
    }

    public void setWriteEnd(boolean value) {
        writeEnd = value;
    }

    public void setCheckStatus(boolean value) {
        checkStatus = value;
    }
}
