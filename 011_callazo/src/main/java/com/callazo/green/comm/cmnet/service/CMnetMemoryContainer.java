/*
 * Describes a memory download to one module: the S19 file name, its source path and an optional
 * connection session. It also holds a slot where a caller can park an exception for later
 * retrieval. Block, offset and length are fixed to zero.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.IConnectionSession;
import com.callazo.green.common.CJException;

public class CMnetMemoryContainer extends CMnetContainer {

    String s19FileName,sourcePath;
    CJException prevExcep;
    IConnectionSession connectSession;

    public CMnetMemoryContainer(int site, int gateway, int module, String fileName, String source, IConnectionSession connSession) {
        super(site, gateway, module, 0,0,0);

        this.s19FileName=fileName;
        this.sourcePath=source;
        this.connectSession = connSession;
    }

    public void setException(CJException prevExcep){
        this.prevExcep = prevExcep;
    }

    public CJException getException(){
        return this.prevExcep;
    }

    public String getSource(){
        return this.sourcePath;
    }

    public String getFileName(){
        return this.s19FileName;
    }

    public IConnectionSession getConnectSession(){
        return connectSession;
    }

    /**
     * Source path and file name are appended with no separator between them.
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();

        buf.append(super.toString());
        buf.append(" ");
        buf.append(sourcePath);
        buf.append(s19FileName);

        return buf.toString();
    }

}
