package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.common.comm.MediaType;

/**
 * A CMnetAddress is composed of a String lgNetId and a byte[] MacAddress.
 */

public class CMnetAddress extends Address {
	
	private String lgNetId;
	
	//=======================================
	//   Constructors
	//=======================================
	
	/**
	 * Constructor for an CMnetAddress.
	 */
	public CMnetAddress()
	{
		// The empty netId keeps equals and toString from failing on null in this constructor.
		lgNetId = "";
	}
	
	/**
	 * Another Useful Constructor for CMnetAddress.
	 * 
	 * @param netId  String identifying the network
	 * @param mac  full byte[] mac address iPaddr:port
	 */
	public CMnetAddress(
		String netId,
		byte[] mac)
	{
		super(mac, null);
		lgNetId= netId;
	}
	
	public CMnetAddress(
			String netId,
			byte[] mac,
			byte[] subnetMask)
		{
			super(mac, subnetMask);
			lgNetId= netId;
		}
	
	//=======================================
	//    Public Getters and Setters
	//=======================================
	/**
	 * Get netId
	 */
	public final String getNetId()
	{
		return lgNetId;
	}

	/**
	 * Set netid
	 */
	public final void setNetId(String netId)
	{
		lgNetId = netId;
	}
	
	/**
	 * Do this CMnetAddress equal the one passed in as an argument.
	 * <p>
	 * Compare lgID and the byte array.
	 * 
	 * @return boolean indicating whether this address is equal to another one
	 */
	public boolean equals (Object obj)
	{
		// The netId comparison ignores case; addresses of other types skip it and go straight to
		// the base comparison.
		if (obj instanceof CMnetAddress)
		{
			CMnetAddress that = (CMnetAddress) obj;
			// Throws NullPointerException if this address was built with a null netId.
			if (! lgNetId.equalsIgnoreCase(that.getNetId()) )
			{
				return false;
			}
		}
		return super.equals(obj);
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		if (lgNetId.length() == 0)
			s.append("No netId Used. ");
		else
			s.append(lgNetId + ": ");

		// One-byte addresses are shown as CMnet addresses; longer ones as BACnet/IP address and
		// port.
		if (getMacAddress().length == 1) //single byte address
			s.append(super.toString(MediaType.CMNET));
		else
			s.append(super.toString(MediaType.BACNET_IP));

		return s.toString();
	}
}
