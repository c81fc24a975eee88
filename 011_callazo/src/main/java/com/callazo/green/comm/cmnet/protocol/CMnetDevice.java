package com.callazo.green.comm.cmnet.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the connection to an individual workstation.  Can use this object for peer to peer
 * and tie a device to a particular network gateway.
 */
public class CMnetDevice
{
	private int stationNumber;
	private CMnetAddressBook book;
	private Map transactionMap; // active transactions, keyed by address
    private CMnetAppLayer myAppLayer;

	/**
	 * Constructor.
	 */
	public CMnetDevice(int stationNumber)
	{
		this.stationNumber = stationNumber;
		book = new CMnetAddressBook();
		transactionMap = new HashMap();
	}

    public void setAppLayer(CMnetAppLayer appLayer)
    {
        this.myAppLayer = appLayer;
    }

    public void cleanUp()
    {
        clearAddressBook();
    }

	/**
	 * Returns this device's name in the format used by a cmnet packet
	 */
	public String getName()
	{
		// Packet name is "ws" plus the station number, e.g. station 12 is "ws12".
		return ("ws" + stationNumber);
	}

	public int getStation()
	{
		return stationNumber;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Station: " + stationNumber);
		return buf.toString();
	}

	public void addBinding(int site, int gateway, String lgnetid, byte[] address)
			throws CMnetException
	{
		book.addBinding(site, gateway, lgnetid, address);
		// Register the transaction associated with this binding
		CMnetAddress baddress = book.getBinding(site, gateway).getAddress();
		// Uses the app layer set by setAppLayer; if none has been set, the handler gets null.
		TransactionHandler th = new TransactionHandler(myAppLayer, baddress);
		// A second binding whose handler has the same key replaces the earlier handler.
		transactionMap.put(th.getKey(), th);
	}

	public TransactionHandler findMyTransaction(CMnetAddress address)
	{
		// Lookup relies on CMnetAddress equals/hashCode matching the keys stored from
		// TransactionHandler.getKey.
		if (transactionMap.containsKey(address))
			return (TransactionHandler) transactionMap.get(address);
		return null;
	}

	public CMnetAddressBinding getBinding(int site, int gateway) throws CMnetException
	{
		return book.getBinding(site, gateway);
	}

    public CMnetAddressBinding getBinding(int gateway, CMnetAddress addr) throws CMnetException
    {
        return book.getBinding(addr, gateway);
    }

	public List enumAddressBook()
	{
		return book.enumAddressBook();
	}

	// Clears address book and active transactions
    public void clearAddressBook()
    {
        book.clearAddressBook();
		// Handlers are dropped with their bindings so none outlives its address.
		transactionMap.clear();
    }

}
