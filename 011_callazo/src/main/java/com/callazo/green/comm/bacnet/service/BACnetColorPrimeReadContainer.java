/*
 * Holds a buffer, a service number and a confirmed flag for one target device; confirmed is true
 * unless given otherwise. Equality and hashing add the service number to the base container's ids
 * and buffer.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;

public class BACnetColorPrimeReadContainer extends BACnetContainer
{
	int serviceNumber;
	boolean confirmed = true;

	public BACnetColorPrimeReadContainer(String sdevid, int serviceNumber, Buffer buffer, boolean confirmed)
	{
		// The device id string is used for both the device id and the object id.
		super(sdevid, sdevid);
		this.serviceNumber = serviceNumber;
		this.confirmed = confirmed;
		super.setBuffer(buffer);
	}

	public BACnetColorPrimeReadContainer(String sdevid, int serviceNumber, Buffer buffer)
	{
		this(sdevid, serviceNumber, buffer, true);
	}

	public int getServiceNumber()
	{
		return serviceNumber;
	}

	public String toString()
	{
		return super.toString() + " ServiceNumber=" + serviceNumber;
	}

	public boolean equals(Object that)
	{
		// Any other type, a plain BACnetContainer too, is not equal.
		if (!(that instanceof BACnetColorPrimeReadContainer))
			return false;
		if (super.equals(that) == false)
			return false;
		BACnetColorPrimeReadContainer bc = (BACnetColorPrimeReadContainer) that;
		return this.serviceNumber == bc.serviceNumber;
	}

	public int hashCode()
	{
		int result = super.hashCode();
		result = 37 * result + serviceNumber;
		return result;
	}
}
