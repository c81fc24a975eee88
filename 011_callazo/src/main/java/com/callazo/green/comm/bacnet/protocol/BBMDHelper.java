package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BBMDHelper {
	
	private static final CJTrace trace = new CJTrace(BBMDHelper.class);
	public static final int BBMDItemSize = 10;
	private BACnetProtocol myProtocol;
	/**
	 * Every table entry written by encode carries this all-ones mask.
	 */
	static byte[] bbmdMask = {(byte) 255, (byte) 255, (byte) 255, (byte) 255}; 
	
	public BBMDHelper(BACnetProtocol p)
	{
		myProtocol = p;
	}
	
	/*
	 * BBMDTable wants IP and Mask
	 */
	public static void encode(Buffer buffer, Address thisAddress)
		throws CommException
	{
		// One entry is 6 bytes of MAC address (IP address plus port for BACnet/IP) and 4 bytes of
		// mask, which is BBMDItemSize of 10.
		buffer.writeBytes(thisAddress.getMacAddress(), 0, 6);
		buffer.writeBytes(bbmdMask, 0, 4);
	}
	
	private Address decode(Buffer buffer)
		throws CommException
	{
		Address bbmd = new BACnetAddress();
		byte[] temp = new byte[6];
		for (int i=0; i<6; i++)
			temp[i] = buffer.readByte();
		bbmd.setMacAddress(temp);
		// Room for 6 bytes, but only the first 4 are read from the entry; the last 2 stay zero.
		byte[] mask = new byte[6];
		for (int i=0; i<4; i++)
			mask[i] = buffer.readByte();
		bbmd.setSubnet(mask);
		return bbmd;
	}

	/***
	 * Writes the encoded BBMD table to each address in the list.
	 * The buffer can be built with createEncodedBBMDTable.
	 * 
	 * @param addressList
	 * @param encodedBuffer
	 */
	public void writeBBMDTable(List addressList, Buffer encodedBuffer)
		throws CommException
	{
		Iterator iter = addressList.iterator();
		while (iter.hasNext())
		{
			Address bbmd = (Address)iter.next();
			if (trace.verbose)
				trace.info("Writing table to " + bbmd);
			((BACnetDataLinkIP)myProtocol.getDataLink()).writeBBMDTable(bbmd, encodedBuffer);
		}
			
	}

	public void writeBBMDTableToAddress(Address toAddress, Buffer encodedBuffer)
		throws CommException
	{
		if (trace.verbose)
			trace.info("Writing table to " + toAddress.toString(MediaType.BACNET_IP));
		((BACnetDataLinkIP)myProtocol.getDataLink()).writeBBMDTable(toAddress, encodedBuffer);
			
	}
	
	public List readBBMDTable(Address toAddress)
		throws CommException 
	{
		Buffer buffer = ((BACnetDataLinkIP)myProtocol.getDataLink()).readBBMDTable(toAddress);
		// Stays null when the reply holds no entries, so callers must check for null rather than
		// an empty list.
		List myList = null;
		if (buffer.hasMore())
			myList = new ArrayList();
		// Reads 10 byte entries until the buffer is used up; trailing bytes shorter than one entry
		// make decode fail.
		while (buffer.hasMore())
		{
			Address bbmd = decode(buffer);
			myList.add(bbmd);
			if (trace.verbose)
				trace.info("bbmdAddress=" + bbmd.toString(MediaType.BACNET_IP));
		}
		return myList;
	}

	/**
	 * In order to register as a Foreign device, besides needing the BBMD address to send this to, we also need to
	 * provide a registration time
	 * 
	 * @param bbmdAddress
	 * @param timeout
	 * @throws CommException
	 */
	public void registerAsForeignDevice(Address bbmdAddress, int timeout)
		throws CommException
	{
		((BACnetDataLinkIP)myProtocol.getDataLink()).registerForeignDevice(bbmdAddress, timeout);
	}

	public void deleteForeignDevice(Address bbmdAddress)
		throws CommException
	{
		((BACnetDataLinkIP)myProtocol.getDataLink()).deleteForeignDeviceTableEntry(bbmdAddress);
	}
	

	/**
	 * This device will read the foreign device table for the specified device
	 * 
	 * @param fromAddress
	 * @throws CommException
	 */
	public List readForeignDeviceTable(Address fromAddress)
		throws CommException
	{
		Buffer buffer = ((BACnetDataLinkIP)myProtocol.getDataLink()).readForeignDeviceTable(fromAddress);
		// Null, not an empty list, when the table has no entries.
		List myList = null;
		if (buffer.hasMore())
			myList = new ArrayList();
		while (buffer.hasMore())
		{
			// Entries are read with the same 10 byte layout as a BBMD table entry.
			Address bbmd = decode(buffer);
			myList.add(bbmd);
			if (trace.verbose)
				trace.info("FD Address=" + bbmd.toString(MediaType.BACNET_IP));
		}
		return myList;
	}
	
	public Buffer createEncodedBBMDTable(List addressList)
		throws CommException
	{
		// Sized exactly for the entries, for example 3 addresses give 30 bytes.
		Buffer buffer = new Buffer(BBMDItemSize * addressList.size());
		Iterator iter = addressList.iterator();
		while (iter.hasNext())
		{
			Address bbmd = (Address)iter.next();
			encode(buffer, bbmd);
		}
		return buffer;
	}
	
}
