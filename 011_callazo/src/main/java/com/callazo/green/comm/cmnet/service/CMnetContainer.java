package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.common.CJContainer;

/**
 *  Base class for ServicesFramework containers.
 *  This base contains information common for all the containers
 */
public class CMnetContainer extends CJContainer {

    private int           site = -1;
    private int           gateway = -1;
    private int           module = -1;
    /**
     * The value 0 is stored as is, while getAddress prints it as 15.
     */
    private int           fb = -1;            // CMnet 0 point references become 15.  Note this conversion have
                                              // to handled in the translator.  The 15 that is correct is used here.
    private int           offset = -1;
    private int           size = -1;

    private Buffer        buffer;

    public CMnetContainer() {
     }

    public CMnetContainer(int site, int gateway, int module, int fb, int offset, int size) {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.fb = fb;
        this.offset = offset;
        this.size = size;
    }

     public int getSite() { return site; }

    public int getGateway() { return gateway; }

    public int getModule() { return module; }
    
    public int getFb() { return fb; }
    
    public int getOffset() { return offset; }
    
    public int getSize() { return size; }


    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer=buffer;
    }

    public String toString() {
        String valuestr = "";
        // offset and size are printed even when they are -1, while getAddress leaves unset parts
        // out.
        valuestr = "Address: " + getAddress() + " offset=" + offset + " size=" + size;
        return valuestr;
    }

    /**
     * Returns the address as "(site,gateway,module,fb)", leaving out
     * unset parts and showing fb 0 as 15.
     * @return the address string
     */
    public String getAddress() {
        StringBuffer tmp = new StringBuffer();
        tmp.append("(");
        // A value of -1 means unset and prints as an empty slot; e.g. site 1 and gateway 2 with
        // nothing else gives "(1,2,,)".
        if (site != -1) {
            tmp.append(site);
        }
        tmp.append(",");
        if (gateway != -1) {
            tmp.append(gateway);
        }
        tmp.append(",");
        if (module !=-1 ) {
            tmp.append(module);
        }
        tmp.append(",");
        if (fb != -1 ) {
            if (fb == 0) {
                tmp.append("15");
            } else {
                tmp.append(fb);
            }
        }

        tmp.append(")");        

        return tmp.toString();
    }

     /**
      * Equality covers the six address fields and ignores the buffer. Passing null or a
      * non-CMnetContainer throws instead of returning false. hashCode is not overridden to match.
      */
     public boolean equals(Object thatObject) {


        CMnetContainer that = (CMnetContainer)thatObject;

        return (this.site == that.site && this.gateway == that.gateway && this.module == that.module &&
             this.fb == that.fb && this.offset == that.offset && this.size == that.size);
    }

}
