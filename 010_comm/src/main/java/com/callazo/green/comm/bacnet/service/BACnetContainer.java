/*
 * Holds the target and result of a single BACnet property access: a device id (or a raw MAC
 * address), an object id, an action, a value type and the response Buffer. toString decodes the
 * buffer according to the type code. equals and hashCode both use only devid, objid and buffer.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CJContainer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;

public class BACnetContainer extends CJContainer {

    private static final CJTrace trace = new CJTrace(BACnetContainer.class);

    private Buffer buffer = null;
    /**
     * -1 means "not set" for action, devid, objid and type. whoIs and the string setters rely on
     * that.
     */
    private int action = -1;
    private boolean useMacAddress = false;
    private String macAddress;
    private int devid = -1;
    private int objid = -1;
    private int type = -1;

    public BACnetContainer() {
    }

    public BACnetContainer(String sdevid, String sobjid) {
        setDevid(sdevid);
        setObjid(sobjid);
    }


    public boolean isUseMacAddress() {
        return useMacAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Buffer getBuffer() {return buffer;}
    public int getAction() {return action;}
    public int getDevid() {return devid;}
    public int getObjid() {return objid;}
    public String getDevidAsString() {return BACnet.intToString(devid);}
    public String getObjidAsString() {return BACnet.intToString(objid);}
    public int getType() {return type;}

    public void setType(int nodeType) {type = nodeType;}
    public void setAction(int action) {this.action = action;}
    public void setDevid(int devid) {this.devid = devid;}
    /**
     * Null or empty text gives -1. A "mac:" or "MAC:" prefix stores the trimmed rest as macAddress
     * and leaves devid unchanged. For example, "MAC: abc" gives macAddress "abc".
     */
    public void setDevid(String dev) {
        if ((dev == null) || (dev.length() == 0)) {
            devid = -1;
        } else if (dev.startsWith("mac:") || dev.startsWith("MAC:")) {
            useMacAddress = true;
            macAddress = dev.substring(4);
            macAddress = macAddress.trim();
        } else {
            devid = BACnet.stringToInt(dev);
        }
    }
    public void setObjid(int objid) {this.objid = objid;}
    public void setObjid(String obj) {
        if ((obj == null) || (obj.length() == 0)) {
            objid = -1;
        } else {
            objid = BACnet.stringToInt(obj);
        }
    }

    public void setBuffer(Buffer buffer) {this.buffer = buffer;}

    /**
     * Each id is shown as type:instance using BACnet's split helpers, or as UNKNOWN when it is -1.
     */
    public String whoIs() {
        StringBuffer strbuffer = new StringBuffer();
        if (this.devid != -1) {
            strbuffer.append("Devid = " + BACnet.getObjidType(devid) + ":" + BACnet.getObjidInstance(devid));
        } else {
            strbuffer.append("Devid = UNKNOWN");
        }
        strbuffer.append(" ");
        if (this.objid != -1) {
            strbuffer.append("Objid = " + BACnet.getObjidType(objid) + ":" + BACnet.getObjidInstance(objid));
        } else {
            strbuffer.append("Objid = UNKNOWN");
        }
        return strbuffer.toString();
    }

    /**
     * Returns an empty string when there is no buffer. If decoding throws CommException, the
     * exception is ignored and the string built so far (empty for the typed cases) is returned.
     */
    public String toString() {
        String valuestr = "";
        ASNBuffer result = (ASNBuffer)getBuffer();

        if (result != null) {
            try {
                // type codes: 4 unsigned, 9 enumerated, 5 real, 8 character string
                switch (type) {
                    case     4:                   int nvalue = result.decodeUnsigned(-1);
                                                  valuestr = Integer.toString(nvalue); break;
                    case     9:                   int evalue = result.decodeEnumerated(-1);
                                                  valuestr = Integer.toString(evalue); break;
                    case     5:                   float fvalue = result.decodeReal(-1);
                                                  valuestr = Float.toString(fvalue); break;
                    case     8:                   String svalue = result.decodeCharacterString(-1);
                                                  valuestr = svalue; break;
                    // Types without a decoder are shown as a hex dump. Masking with 0xFF makes a
                    // byte of -1 print as "ff" instead of a sign-extended value.
                    default:                      byte[] data = result.getData();
                                                  for (int i=0; i<data.length; i++) {
                                                      valuestr = valuestr + Integer.toHexString(data[i] & 0xFF) + " ";
                                                  }
                                                  break;
                }
            } catch (CommException fe) {
            }
        }
        if (trace.detail) {
            trace.info(valuestr);
        }
        return valuestr;
    }

    /**
     * Two containers are equal when devid and objid match and both buffers are null, or both are
     * non-null and equal. Action, type and MAC settings are ignored.
     */
    public boolean equals(Object that){
        BACnetContainer bc = (BACnetContainer) that;
        if (this.getDevid() == bc.getDevid() && this.getObjid() == bc.getObjid()){
            if (buffer == null && bc.buffer == null){
                return true;
            } else if (buffer!= null && bc.buffer != null){
                return buffer.equals(bc.buffer);

            }
        }
        return false;
    }

    /**
     * Combines the same three fields that equals uses, so equal containers hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + devid;
        result = 37 * result + objid;
        result = 37 * result + (buffer == null ? 0 : buffer.hashCode());
        return result;
    }

}
