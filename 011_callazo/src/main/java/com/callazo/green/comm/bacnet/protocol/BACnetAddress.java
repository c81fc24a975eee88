package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.common.comm.MediaType;

/**
 * A MAC address qualified by a BACnet network number; 0 prints as local and 0xffff as global.
 */
public class BACnetAddress extends Address
{

	public static final byte MAX_MAC_ADDRESS = 18;
	int net;

	public BACnetAddress()
	{
		net = 0;
	}

	public BACnetAddress(int net, byte[] mac)
	{
		super(mac, null);
		this.net = net;
	}

	public BACnetAddress(int net, byte[] mac, byte[] subnetMask)
	{
		super(mac, subnetMask);
		this.net = net;
	}

	/**
	 * Network numbers are compared only when both sides are BACnetAddress; any other object falls
	 * through to the base comparison.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof BACnetAddress)
		{
			BACnetAddress that = (BACnetAddress) o;
			if (net != that.net)
				return false;
		}
		// otherwise the base address decides
		if (super.equals(o))
			return true;

		return false;
	}

	public int hashCode()
	{
		int result = super.hashCode();
		// Mixes in the network so equal MACs on different networks usually hash apart.
		result = 31 * result + net;
		return result;
	}

	public String toString(MediaType type)
	{
		StringBuffer s = new StringBuffer();
		s.append(toNetworkString(net));
		s.append(super.toString(type));
		return s.toString();
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(toNetworkString(net));
		s.append(super.toString());
		return s.toString();
	}

	/**
	 * Prefix only, e.g. net 5 gives "5:" ahead of the base address text.
	 */
	private String toNetworkString(int net)
	{
		StringBuffer s = new StringBuffer();
		if (net == 0)
			s.append("local:");
		else if (net == 0xffff)	//65535, global
			s.append("global:");
		else
			s.append(net + ":");

		return s.toString();
	}


	/**
	 * Returns the network number for this BACnet address.  It is the calling application's responsibility to
	 * understand the meaning of this network number.
	 *
	 * @return the network number
	 */
	public final int getNetwork()
	{
		return net;
	}

	/**
	 * Sets the network number for this BACnet address.
	 *
	 * @param network the new network number.
	 */
	public final void setNetwork(int network)
	{
		this.net = network;
	}
}
