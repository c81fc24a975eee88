package com.callazo.green.core.comm;

import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of cmnet device ids by (site,gateway,module) address.
 */
public class CMnetDeviceLookUp
{
	private final static CJTrace trace = new CJTrace(CMnetDeviceLookUp.class);

	// the (site,gateway,module) to deviceid map
	private final static HashMap deviceMap = new HashMap();

	/**
	 * Clears the cache when the database closes, so ids from a previous database are not served.
	 */
	static
	{
		// add a listener so the HashMap is cleared
		CoreDatabaseServer.addListener(new CoreDatabaseListener()
		{
			@Override
			public void databaseClose()
			{
				deviceMap.clear();
			}
		});
	}

	// do not instantiate this class
	private CMnetDeviceLookUp()
	{
	}


	/*
	 * key made of a (site,gateway,module) triple
	 */
	private static class InstanceKey
	{
		private int hashCode;

		private Integer site;
		private Integer gateway;
		private Integer module;

		public InstanceKey(int site, int gateway, int module)
		{
			super();
			// Wrapping the values lets equals delegate to Integer.equals. The hash is the plain
			// sum, so (1,2,3) and (3,2,1) share a bucket but stay unequal.
			this.site = new Integer(site);
			this.gateway = new Integer(gateway);
			this.module = new Integer(module);
			hashCode =
					this.site.hashCode() + this.gateway.hashCode() + this.module.hashCode();
		}

		@Override
		public int hashCode()
		{
			return hashCode;
		}

		@Override
		public boolean equals(Object that)
		{
			if (this == that)
				return true;

			// Casts without a type check, so comparing with a non-key throws ClassCastException.
			return site.equals(((InstanceKey)that).site) &&
					gateway.equals(((InstanceKey)that).gateway) &&
					module.equals(((InstanceKey)that).module);
		}

		@Override
		public String toString()
		{
			return "(" + site + "," + gateway + "," + module + ")";
		}
	}

	/**
	 * This method is invoked by getDeviceIdAndLookup to lookup the device in the database.
	 * the address is mapped to the device node and then to CoreHWDevice that provides
	 * access to the device id.
	 *
	 * @param site
	 * @param gateway
	 * @param module
	 * @return the device id
	 */
	private static String lookupDeviceId(int site, int gateway, int module)
			throws CMnetException
	{
		// variable to hold the return value
		String deviceid = null;

		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open();
			CoreNode device =
					CMnetBindingUtility.getDevice(session, site, gateway, module);

			/*
			 * getDeviceId may return null; in that case no exception is
			 * thrown here, the code after this try-catch will throw it.
			 */
			deviceid = ((CoreHWDevice)device).getDeviceId(false);
		}
		catch (CJException e)
		{
			// throw an CMnetException fall through to finally
			if (trace.on)
				trace.error("Could not find device for (" + site + "," + gateway + "," +
						module + ")", e);

			throw new CMnetException("Lookup for device could not be found for (" +
					site + "," + gateway + "," + module + ").",
					CMnetException.ERROR_ADDRESS_NOT_FOUND);
		}
		finally
		{
			if (session != null)
				session.close();
		}

		// Both failure paths use code 28168, so callers cannot tell a missing node from a missing
		// id.
		if (deviceid == null)
		{
			if (trace.on)
				trace.error("Could not find device for (" + site + "," + gateway + "," +
						module + ")");

			throw new CMnetException("Device id could not be found for (" + site + "," +
					gateway + "," + module + ").",
					CMnetException.ERROR_ADDRESS_NOT_FOUND);
		}
		return deviceid;
	}

	/**
	 * This method is invoked to put the device id into the HashMap,
	 * mapping the (site,gateway,module) to the deviceid.
	 *
	 * @param site
	 * @param gateway
	 * @param module
	 * @param deviceid
	 */
	private static void putDeviceId(int site, int gateway, int module, String deviceid)
	{
		InstanceKey key = new InstanceKey(site, gateway, module);
		if (trace.detail)
			trace.info(
					"Putting in CMnetDevice cache. key = " + key + ", value = " + deviceid);

		// Overwrites any earlier id for the same address.
		deviceMap.put(key, deviceid);
	}

	/**
	 * This method is invoked by getDeviceIdAndLookup
	 *
	 * @param site
	 * @param gateway
	 * @param module
	 * @return the cached device id, or null if not cached
	 */
	private static String getDeviceId(int site, int gateway, int module)
	{
		InstanceKey key = new InstanceKey(site, gateway, module);
		String deviceid = (String)deviceMap.get(key);
		if (trace.detail)
			trace.info(
					"Found in CMnetDevice cache. key = " + key + ", value = " + deviceid);

		return deviceid;
	}

	/**
	 * Add this device id to the lists of devices.
	 * In this case, overwrite any
	 * existing entries in the list without genertaing an error.
	 *
	 * @param deviceId deviceid
	 * @param site     site number.
	 * @param gateway  gateway number.
	 * @param module   module number.
	 */
	public synchronized static void addDeviceId(String deviceId, int site, int gateway, int module)
	{
		putDeviceId(site, gateway, module, deviceId);
	}

	/**
	 * Return the device id for this address, looking it up in the
	 * database if it is not cached yet.
	 *
	 * @param site
	 * @param gateway
	 * @param module
	 * @return the device id
	 */
	public synchronized static String getDeviceIdAndLookup(int site, int gateway,
														   int module)
			throws CMnetException
	{
		String deviceid = getDeviceId(site, gateway, module);

		// Null is never cached: a failed lookup throws before the put, so the next call tries the
		// database again.
		if (deviceid == null)
		{
			// lookup device ID
			deviceid = lookupDeviceId(site, gateway, module);

			// put it in Hash Map
			putDeviceId(site, gateway, module, deviceid);
		}

		return deviceid;
	}


	/**
	 * This method would empty the contents of the hashMap
	 */
	public synchronized static void reset()
	{
		if (deviceMap != null)
			deviceMap.clear();
	}

	/**
	 * Return a list of the devices currently in the hash map.
	 *
	 * @return the list of devices
	 */
	public synchronized static List enumDeviceMap()
	{
		if (deviceMap == null)
			return null;

		List myList = new ArrayList();
		Iterator iter = deviceMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			// Returns a snapshot of "key => id" strings, so later changes to the map do not affect
			// it.
			myList.add(entry.getKey() + " => " + entry.getValue());
		}

		return myList;
	}

}
