/*
 * Holds one CMnet data location: an address of site, gateway, module and fb, plus an offset and
 * size, with an optional Buffer for its data. Every int field starts at -1, which getAddress
 * treats as unset and leaves blank. equals compares the six ints and ignores the buffer, and
 * toString builds on getAddress.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CJContainer;

public class CMnetContainer extends CJContainer
{

    public CMnetContainer()
    {
    }

    public CMnetContainer(int site, int gateway, int module, int fb, int offset, int size)
    {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.fb = fb;
        this.offset = offset;
        this.size = size;
    }

    public int getSite()
    {
        return site;
    }

    public int getGateway()
    {
        return gateway;
    }

    public int getModule()
    {
        return module;
    }

    public int getFb()
    {
        return fb;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getSize()
    {
        return size;
    }
    public Buffer getBuffer()
    {
        return buffer;
    }

    public void setBuffer(Buffer buffer)
    {
        this.buffer = buffer;
    }

    public String toString()
    {
        String valuestr = "";
        valuestr = "Address: " + this.getAddress()
                + " offset=" + offset
                + " size=" + size;
        return valuestr;
    }

    public String getAddress()
    {
        // Each part is appended only when set, but every comma is kept, so site 3 with the rest
        // unset gives "(3,,,)".
        StringBuffer	tmp	= new StringBuffer();
        tmp.append("(");
        if (site != -1) tmp.append(site);
        tmp.append(",");
        if (gateway != -1) tmp.append(gateway);
        tmp.append(",");
        if (module != -1) tmp.append(module);
        tmp.append(",");
        if (fb != -1) {
            // An fb of 0 is printed as 15, while any other set value is printed as is.
            if (fb == 0) tmp.append("15");
            else tmp.append(fb);
        }
        tmp.append(")");
        return tmp.toString();
    }

    public boolean equals(Object thatObject)
    {
        CMnetContainer that = (CMnetContainer) thatObject;
        // Two containers with the same location but different buffers compare equal.
        return this.site == that.site && this.gateway == that.gateway &&
                this.module == that.module && this.fb == that.fb &&
                this.offset == that.offset && this.size == that.size;
    }

    private int site = -1;
    private int gateway = -1;
    private int module = -1;
    private int fb = -1;
    private int offset = -1;
    private int size = -1;
    private Buffer buffer;
}
