package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Indexed by a key constructed from site and gateway.
 * 
 * A Lookup look in the HashMap and then returns the corresponding
 * CMnetAddressBinding.
 * <br>
 * An exception is thrown when lookups don't work
 * 
 * @see com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding
 */

public class CMnetAddressBook {
	private static final CJTrace trace = new CJTrace(CMnetAddressBook.class);
	private HashMap addressMap;

	private class InstanceKey {
		private int hashCode;
		private Integer site;
		private Integer gateway;
		
		public InstanceKey(int site, int gateway) {
			this.site = new Integer(site);
			this.gateway = new Integer(gateway);

			// Summing the two hashes makes (1,2) and (2,1) share a hash; equals still tells them
			// apart.
			hashCode = this.site.hashCode() + this.gateway.hashCode();
		}
		
		public int hashCode() {
			return hashCode;
		}

		/**
		 * Only ever compared with other InstanceKeys; any other type would throw
		 * ClassCastException.
		 */
		public boolean equals(Object that) { 
			if (this == that) return true;

			return (site.equals(((InstanceKey)that).site))
					&& (gateway.equals(((InstanceKey)that).gateway));
		}

		public String toString() {
			return "("+site+","+gateway+")";
		}
	}
	
	/**
	 * Create a CMnetAddressBook object
	 */
	public CMnetAddressBook()
	{
		addressMap = new HashMap();
	}
	
	/**
	 * Create a new CMnetAddressBinding object.
	 */
	private CMnetAddressBinding createBinding(int site, int gateway, String lgnetid, byte[] ipAddress)
	{
		CMnetAddress address = new CMnetAddress(lgnetid, ipAddress);
		return createBinding(site, gateway, address);
	}

	/**
	 * Create a new CMnetAddressBinding object.
	 */
	private CMnetAddressBinding createBinding(int site, int gateway, CMnetAddress addr)
	{
		CMnetAddressBinding addressBinding = new CMnetAddressBinding(site, gateway, addr);

		if (trace.detail)
			trace.info("New Address Binding: "+ addressBinding);
				
		return addressBinding;
	}	

	/**
	 * Add a new address binding into the address book, replacing any binding
	 * for the same site and gateway.
	 * 
	 * @param address Byte[] mac address.
	 */
	 public synchronized void addBinding(int site, int gateway, String lgnetid, byte[] address)
	 	throws CMnetException
	 {
     CMnetAddressBinding binding = createBinding(site, gateway, lgnetid, address);

		 if (trace.general)
 			trace.info("Adding binding: " + binding);

     InstanceKey key = new InstanceKey(binding.getSite(), binding.getGateway());

     if (trace.detail)
    	 trace.info("Putting in CMnetAddressBook. key = "+key+", value = "+binding);

     // Put replaces an earlier binding with the same site and gateway.
     addressMap.put(key, binding);
	}

	/**
     * get an address binding by site/gateway
		 *
     * @throws CMnetException if the address is not found in the addressMap
     */
	
	public synchronized CMnetAddressBinding getBinding(int site, int gateway)
		throws CMnetException
	{
    InstanceKey key = new InstanceKey(site, gateway);

    CMnetAddressBinding binding = (CMnetAddressBinding) addressMap.get(key);

    if (trace.detail)
    	trace.info("Found in CMnetAddressBook. key = "+key+", value = "+binding);

		if (binding == null)
		{
			// Error code 28168 is shared with the address lookup below.
			throw new CMnetException("Binding was not found for (" + site + "," + gateway + ")", CMnetException.ERROR_ADDRESS_NOT_FOUND);
		}
		else
		{
			return binding;
		}
	}	

	/**
	 * get an address binding by address and gateway.  Expensive call because it searches the entire table.
	 *
	 * @throws CMnetException if the address is not found in the addressMap
	 */
	public synchronized CMnetAddressBinding getBinding(CMnetAddress address, int gateway)
		throws CMnetException
	{
		// Linear scan; if several bindings match, which one is returned depends on HashMap
		// iteration order.
		Iterator iter = addressMap.values().iterator();
		while (iter.hasNext())
		{
			CMnetAddressBinding binding = (CMnetAddressBinding) iter.next();
			if ((binding.getGateway() == gateway) && (binding.getAddress().equals(address)))
			{
				return binding;
			}
		}
		throw new CMnetException("Binding not found in map for "+ address + 
				" gateway:" + gateway, CMnetException.ERROR_ADDRESS_NOT_FOUND);
	}

	/**
	 * Returns the bindings of the book as strings.
	 */
	public synchronized List enumAddressBook() {
		Map.Entry entry;
		List myList = new ArrayList(addressMap.size());
	
		Iterator iter = addressMap.entrySet().iterator();
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();				
			myList.add("" + entry.getValue());
		}
		return myList;
	}

	/**
	 * Deletes the contents of the book.
	 */
	public synchronized void clearAddressBook()
	{
		addressMap.clear();
	}
}
