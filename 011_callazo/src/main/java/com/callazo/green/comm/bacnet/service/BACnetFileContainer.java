/*
 * Carries a file transfer request, holding an offset, a size, file metadata, segment size limits
 * and an optional connection session. addBuffer gathers incoming segments into one buffer sized to
 * the file and tracks the first start, the bytes received and the end-of-file flag. Each container
 * has its own concurrency settings object unless setConcurrencySettings replaces it.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.FileContainer;
import com.callazo.green.comm.IConnectionSession;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTimeStamp;

public class BACnetFileContainer extends BACnetContainer implements FileContainer
{
    /**
     * With MAXAPDUSIZE at -1 the default maxSegmentSize is -1 - 22 = -23 until one of the setters
     * gives a real size.
     */
    final static int MAXAPDUSIZE = -1;
    final static int STREAMACCESS_HEADER = 22;

    BACnetFileConcurrencyContainer concurrencySettings = new BACnetFileConcurrencyContainer();
    int offset = -1;
    int size = -1;
    String name = "";
    String description = null;
    CJTimeStamp fileTime = null;
    int maxAPDUSize = -1;
    int maxSegmentSize = MAXAPDUSIZE - STREAMACCESS_HEADER;
    IConnectionSession connectSession;

    boolean endOfFile = false;
    int start = -1;
    int bytesRead = -1;
    int count = -1;
    String info = "";

    public BACnetFileContainer()
    {
        super();
    }

    public BACnetFileContainer(String deviceId, String objectId, int offset, int size, IConnectionSession connSession)
    {
        super(deviceId, objectId);
        this.offset = offset;
        this.size = size;
        this.connectSession = connSession;
    }

    public BACnetFileContainer(String deviceId, String objectId, int offset, int size)
    {
        this(deviceId, objectId, offset, size, null);
    }

    /**
     * Leaves 22 bytes for the stream access header: a size of 480 gives segments of 458.
     */
    public void setMaxAPDUSize(int size)
    {
        maxAPDUSize = size;
        maxSegmentSize = maxAPDUSize - STREAMACCESS_HEADER;
    }

    /**
     * Overrides the derived value directly, and a later setMaxAPDUSize call derives it again.
     */
    public void setMaxSegmentSize(int size)
    {
        this.maxSegmentSize = size;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String desc)
    {
        this.description = desc;
    }

    public void setFileTime(CJTimeStamp timeStamp)
    {
        this.fileTime = timeStamp;
    }

    protected void setEndOfFile(boolean state)
    {
        endOfFile = state;
    }

    private void setStart(int start)
    {
        this.start = start;
    }

    private void setBytesRead(int size)
    {
        this.bytesRead = size;
    }

    public int getSize()
    {
        return size;
    }

    public int getOffset()
    {
        return offset;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public CJTimeStamp getFileTime()
    {
        return fileTime;
    }

    public int getMaxSegmentSize()
    {
        return maxSegmentSize;
    }

    public IConnectionSession getConnectSession()
    {
        return connectSession;
    }

    public int getCount()
    {
        return count;
    }

    public int getStart()
    {
        return start;
    }

    public int getBytesRead()
    {
        return bytesRead;
    }

    public boolean isEndOfFile()
    {
        return endOfFile;
    }

    /**
     * Synchronized on this container so that segments arriving together do not interleave. The
     * first call allocates a buffer of getSize() bytes, so the size must be set beforehand, and
     * records that call's start as the container's start. Example: a 1000-byte file arriving as
     * 458 bytes at 0, 458 at 458 and 84 at 916 with the end-of-file flag ends with 1000 bytes read
     * and end of file set.
     */
    public void addBuffer(ASNBuffer buffer, int size, boolean endOfFile, int start) throws CommException
    {
        synchronized (this)
        {
            // Only the first segment creates the buffer and sets start and bytesRead; later
            // segments reuse them.
            if (this.getBuffer() == null)
            {
                ASNBuffer newBuffer = new ASNBuffer(this.getSize());
                this.setBuffer(newBuffer);
                this.setStart(start);
                this.setBytesRead(0);
            }

            // The endOfFile flag is recorded once the segment that carries it has been written.
            getBuffer().writeBytes(buffer.readBytes(size), 0, size, start); //write out
            // Counts bytes written, not bytes requested; the flag below only moves to true and
            // never back.
            setBytesRead(getBytesRead() + size);
            if (endOfFile)
                setEndOfFile(true);
        }
    }

    public String getInfo()
    {
        return this.info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    /**
     * Prints the ids, offset and size only and does not decode the buffer as the base class does.
     */
    public String toString()
    {
        return "File Container: devid=" + BACnet.intToString(getDevid())
                + ",objid=" + BACnet.intToString(getObjid())
                + ",offset=" + offset + ",size=" + size;
    }

    public boolean equals(Object that)
    {
        // Offset and size are compared along with the base ids and buffer. A non-file container
        // is not equal.
        if (!(that instanceof BACnetFileContainer))
            return false;
        BACnetFileContainer bf = (BACnetFileContainer) that;
        if (!super.equals(bf))
            return false;
        return (this.getOffset() == bf.getOffset()) && (this.getSize() == bf.getSize());
    }

    /**
     * Returns the shared settings object, so changes made through it apply to this container.
     */
    public BACnetFileConcurrencyContainer getConcurrencySettings()
    {
        return concurrencySettings;
    }

    public void setConcurrencySettings(BACnetFileConcurrencyContainer concurrencySettings)
    {
        this.concurrencySettings = concurrencySettings;
    }
}
