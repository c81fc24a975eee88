/*
 * Describes one segment of a file upload or download: its offset, size and start within the owning
 * file container. After processing it holds either the response buffer or a failure, with a
 * checked CommException and an unchecked RuntimeException stored in separate fields that stay null
 * until set. The constructor is protected, so only this package or subclasses create instances.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetFileSegmentRequestResponse
{
    private int offset;
    private int segmentSize;
    private int segmentStart;
    private BACnetFileContainer bfc;
    private CommException commExcp;
    private RuntimeException rtExcp;
    private ASNBuffer responseBuffer;
    private FileOperation operation;

    public enum FileOperation {upload, download}

    protected BACnetFileSegmentRequestResponse(FileOperation operation, int offset, int segmentSize, int segmentStart, BACnetFileContainer bfc)
    {
        this.offset = offset;
        this.segmentSize = segmentSize;
        this.segmentStart = segmentStart;
        this.commExcp = null;
        this.bfc = bfc;

        this.operation = operation;
    }

    public CommException getCommExcp()
    {
        return commExcp;
    }

    public void setCommExcp(CommException commExcp)
    {
        this.commExcp = commExcp;
    }

    public RuntimeException getRtExcp()
    {
        return rtExcp;
    }

    public void setRtExcp(RuntimeException rtExcp)
    {
        this.rtExcp = rtExcp;
    }

    public void setResponseBuffer(ASNBuffer responseBuffer)
    {
        this.responseBuffer = responseBuffer;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getSegmentSize()
    {
        return segmentSize;
    }

    public int getSegmentStart()
    {
        return segmentStart;
    }

    public BACnetFileContainer getBfc()
    {
        return bfc;
    }

    public ASNBuffer getResponseBuffer()
    {
        return responseBuffer;
    }

    public FileOperation getOperation()
    {
        return operation;
    }
}
