/*
 * Maps a CCN bus number to the network address that reaches it. An optional NAT address replaces
 * the regular one as the send destination. Callers use containsBus to find the binding for a bus,
 * getDestinationAddress when building packets, and getAddressString or toString for display.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;


public class CcnAddressBinding
{
    private static final CJTrace trace = new CJTrace(CcnAddressBinding.class);

    byte bus;
    
    Address address;
    Address natAddress;
 
    
	/**
	 * Wraps the MAC in a new Address with null as the second argument; no NAT address is set.
	 */
	public CcnAddressBinding(byte bus, byte[] mac) {
		address = new Address(mac, null);
		this.bus = bus;
	}

	public CcnAddressBinding(byte bus, Address address) {
		this.bus = bus;
		this.address = address;
	}

	public CcnAddressBinding(byte bus, Address address, Address natAddress) {
		this.bus = bus;
		this.address = address;
		this.natAddress = natAddress;
	}

	public byte getBus() {
		return bus;
	}
	
	public Address getAddress() {
		return address;
	}

	/**
	 * If this binding is NAT, this method will return the NAT address, otherwise the regular address will
	 * be returned.  This should be used when constructing packets to be sent to the CCN device.
	 */
	public Address getDestinationAddress() {
		return isNat() ? getNatAddress() : getAddress();
	}

	public Address getNatAddress() {
		return natAddress;
	}

	public boolean isNat() {
		return natAddress != null;
	}
	
	/**
	 * Requires the same bus and then defers to Object.equals, so two distinct binding objects
	 * compare equal only when they are the same instance.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CcnAddressBinding) {
			CcnAddressBinding that = (CcnAddressBinding) obj;
			if (bus == that.bus)
				return super.equals(that);
		}
		return false;
	}

	public int hashCode() {
		int result = 17;
		result = 37 * result + (int) bus;
		// Mixes the bus into Object's identity hash, in line with the identity-based equals.
		result = 37 * result + super.hashCode();
		return result;
	}
	
	/**
	 * The stored bus is a signed byte, so it is masked to 0 to 255 first: a bus byte of (byte)0xF0
	 * matches testBus 240.
	 */
	public boolean containsBus(int testBus) { return testBus == (this.bus & 0xFF); }
	
	public String getAddressString() throws CJException
	{
	    byte[] macAddress = address.getMacAddress();

	    // At most the first four MAC bytes go into the string: a six-byte MAC keeps bytes 0 to 3,
	    // and a two-byte MAC keeps both.
	    int length = macAddress.length > 4 ? 4 : macAddress.length;
	    byte[] result = new byte[length];
	    System.arraycopy(macAddress, 0, result, 0, length);

	    String ipAddress;
        ipAddress = CJCommUtility.createIPAddressString(result);

        return ipAddress;
	}
	
	public String getSubnetMask()
	{
	    return "255.255.255.0";
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer(10);
        // Masked so that buses above 127 print as positive numbers.
        buf.append(this.bus & 0xFF);
		buf.append("-->");
		buf.append(address.toString(MediaType.BACNET_IP));
		return buf.toString();
	}
}
