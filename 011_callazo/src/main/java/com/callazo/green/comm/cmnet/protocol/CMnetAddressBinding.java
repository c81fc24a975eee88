/*
 * Pairs a site and gateway number with the CMnetAddress they use, as stored in the address book;
 * equality compares all three fields.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.common.comm.MediaType;

/**
 * An Address Binding is used to keep track of which site and gateway use
 * which network address.  
 * @see com.callazo.green.comm.cmnet.protocol.CMnetAddressBook 
 */

public class CMnetAddressBinding 
{
	/**
	 * Stays null after the no-arg constructor until setAddress is called.
	 */
	private CMnetAddress address;
	private int site;
	private int gateway;
	
	//=======================================
	//   Constructors
	//=======================================
	public CMnetAddressBinding()
	{
	}
	
	public CMnetAddressBinding(int site, int gateway, CMnetAddress address)
	{
    this.site = site;
    this.gateway = gateway;
		this.address = address;
	}
	
	public boolean equals(CMnetAddressBinding that)
	{
		// The address comparison uses CMnetAddress.equals, which ignores case in the net id.
		return ((this.site == that.site) &&
    			  (this.gateway == that.gateway) &&
    			  (address.equals(that.address))
    			 );
	}
	
	public String toString() 
	{
		// Always formats as BACnet/IP, even for a one-byte MAC that CMnetAddress.toString would
		// show as CMNET.
		return "(Site: " + site + " Gateway: " + gateway + ") uses Address " + address.toString(MediaType.BACNET_IP);
	}
	
	public int getSite()
	{
		return site;
	}
	
	public int getGateway()
	{
		return gateway;
	}
	
	public CMnetAddress getAddress()
	{
		return address;
	}
	
	public void setSite(int site)
	{
    this.site = site;
	}
	
	public void setGateway(int gateway)
	{
    this.gateway = gateway;
	}
	
	public void setAddress(CMnetAddress addr)
	{
		address = addr;
	}
}
