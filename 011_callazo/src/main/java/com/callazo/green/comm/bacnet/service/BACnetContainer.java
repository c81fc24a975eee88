/*
 * Base holder for a BACnet request: device and object ids as ints, with -1 meaning unset, or a MAC
 * address in place of the device id, plus an action, an ASN.1 value type and a data buffer.
 * toString decodes the buffer according to that type. Equality and hashing use the two ids and the
 * buffer only.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJContainer;
import com.callazo.green.common.CJTrace;

public class BACnetContainer extends CJContainer {
	private static final CJTrace trace = new CJTrace(BACnetContainer.class);

	private Buffer buffer = null;
	/**
	 * -1 until setAction is called.
	 */
	private int action = -1;
    private boolean useMacAddress = false;      // normal comm by devid or mac address
	/**
	 * Set only from a "mac:" or "MAC:" device string, trimmed and without the prefix.
	 */
	private String macAddress;

	private int devid = -1;
	private int objid = -1;
    private int type = -1;                      // ASN.1 value type

	public BACnetContainer()
    {
    }

	public BACnetContainer( String sdevid, String sobjid)
	{
		this.setDevid(sdevid);
		this.setObjid(sobjid);
	}

    public boolean isUseMacAddress() {
        return useMacAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Buffer getBuffer()
	{
		return buffer;
	}

	public int getAction()
	{
		return action;
	}

	public int getDevid()
	{
		return devid;
	}

	public int getObjid()
	{
		return objid;
	}

    public String getDevidAsString()
	{
		return BACnet.intToString(devid);
	}

    public String getObjidAsString()
	{
		return BACnet.intToString(objid);
	}

    public int getType()
    {
        return type;
    }

    public void setType(int nodeType)
    {
        this.type = nodeType;
    }

    public void setAction(int action)
	{
		this.action = action;
	}

	public void setDevid(int devid)
	{
		this.devid = devid;
	}

	/**
	 * A null or empty string sets devid to -1. A "mac:" or "MAC:" prefix turns on MAC addressing
	 * and leaves devid unchanged; nothing here turns MAC addressing off again. Any other text is
	 * parsed with BACnet.stringToInt.
	 */
	public void setDevid(String dev)
	{
		if (dev == null || dev.length() == 0)
			this.devid = -1;
        else if (dev.startsWith("mac:") || dev.startsWith("MAC:")) {
            // For "mac: 0a0b" the stored address is "0a0b".
            useMacAddress = true;
            macAddress = dev.substring(4);
            macAddress = macAddress.trim();
        }
        else
            this.devid = BACnet.stringToInt(dev);
	}

	public void setObjid(int objid)
	{
		this.objid = objid;
	}

	public void setObjid(String obj)
	{
		if (obj == null || obj.length() == 0)
			this.objid = -1;
		else
			this.objid = BACnet.stringToInt(obj);
	}

	public void setBuffer(Buffer buffer)
	{
		this.buffer = buffer;
	}

    /**
     * Each id that is set is split into its object type and instance through the BACnet helpers;
     * an id of -1 prints as UNKNOWN.
     */
    public String whoIs()
    {
        StringBuffer strbuffer = new StringBuffer();
        if (this.devid != -1)
            strbuffer.append("Devid = " + BACnet.getObjidType(devid) + ":" + BACnet.getObjidInstance(devid));
        else
            strbuffer.append("Devid = UNKNOWN");
        strbuffer.append(" ");
        if (this.objid != -1)
            strbuffer.append("Objid = " + BACnet.getObjidType(objid) + ":" + BACnet.getObjidInstance(objid));
        else
            strbuffer.append("Objid = UNKNOWN");
        return strbuffer.toString();
    }

    /**
     * The stored buffer must be an ASNBuffer because of the cast below. Type codes 4, 5, 8 and 9
     * use the unsigned, real, character string and enumerated decoders; any other type gives a hex
     * dump. A decoding CommException is ignored, so the result stays empty.
     */
    public String toString()
	{
        String valuestr = "";
        ASNBuffer result = (ASNBuffer) getBuffer();
        if (result != null)
        {
            try {
                switch (type)
                {
                    case 4:
                        int nvalue = result.decodeUnsigned(-1);
                        valuestr = Integer.toString(nvalue);
                        break;
                    case 5:
                        float fvalue = result.decodeReal(-1);
                        valuestr = Float.toString(fvalue);
                        break;
                    case 8:
                        String svalue = result.decodeCharacterString(-1);
                        valuestr = svalue;
                        break;
                    case 9:
                        int evalue = result.decodeEnumerated(-1);
                        valuestr = Integer.toString(evalue);
                        break;

                    // Bytes print as unpadded hex, each followed by a space, so bytes 0x0A and
                    // 0xFF give "a ff ".
                    default:
                    {
                        byte[] data = result.getData();
                        for (int i = 0; i < data.length; i++) {
                            valuestr += Integer.toHexString(data[i] & 0xFF) + " ";
                        }
                        break;
                    }
                }
            } catch (CommException ex)
            {
            }
        }
        if (trace.detail)
        {
            trace.info(valuestr);
        }
        return valuestr;
	}

	/**
	 * Equal when the device and object ids match and either both buffers are null or the buffers
	 * are equal; a null buffer on only one side is unequal. The MAC address, action and type are
	 * not compared.
	 */
	public boolean equals(Object that)
	{
        BACnetContainer bc = (BACnetContainer) that;
        if (this.getDevid() == bc.getDevid() && this.getObjid() == bc.getObjid())
        {
            if(this.buffer == null && bc.buffer == null)
                return true;
            if(this.buffer != null && bc.buffer != null)
                return this.buffer.equals(bc.buffer);
        }
        return false;
	}

	/**
	 * Combines the same three fields that equals compares, so two equal containers get the same
	 * hash as long as equal buffers hash alike.
	 */
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + devid;
		result = 37 * result + objid;
		result = 37 * result + (buffer == null ? 0 : buffer.hashCode());
		return result;
	}
}
