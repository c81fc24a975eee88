package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CMnetStatGroup;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.cmnet.protocol.CMnetAppLayer;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetNetLayer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.comm.cmnet.service.CMnetServiceAdapter;
import com.callazo.green.common.service.CJService;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/** 
 * This class is the entry point for consumers of the CMnet protocol and devices supporting
 * the CMnet protocol.
 */
public class CMnetProtocol
{
	/** Common trace object shared by CMnetProtocol objects. **/
	private static final CJTrace trace = new CJTrace(CMnetProtocol.class);

	/**
	 * Protocol states: running, frozen, or stopped.
	 */
	public static final short RUNNING  = 0;
	public static final short LOCKEDUP = 1;
	public static final short STOPPED  = 2 ;

	//=======================================
	//    Members
	//=======================================

	private CMnetAppLayer myAppLayer;
	private CMnetNetLayer myNetLayer;
	private CMnetDataLink myDataLink;
	private CMnetDevice myDevice;
	private CJNamedIntValue timeout;
	private CJNamedIntValue retries;
	private CJNamedIntValue nackTimeout;
	private String myServerServiceName;
	private CJService myServerCJService;

	private CMnetStatGroup cmnetObservable = new CMnetStatGroup("CMnet Protocol");

	public CMnetStatGroup getStatGroup()
	{
		return cmnetObservable;
	}

	//====================================================================================
	//  Constructor
	//====================================================================================

	public CMnetProtocol(CJNamedIntValue timeout, CJNamedIntValue retries, CJNamedIntValue nackTimeout)
	{
		this.retries = retries;
		this.timeout = timeout;
		this.nackTimeout = nackTimeout;
	}

	/** Get the underlying device of this protocol. **/
	public CMnetDevice getDevice()
	{
		return myDevice;
	}

	/** Get the underlying application layer of this protocol. **/
	public CMnetAppLayer getAppLayer()
	{
		return myAppLayer;
	}

	/** Get the underlying network layer of this protocol. **/
	public CMnetNetLayer getNetLayer()
	{
		return myNetLayer;
	}

	public CMnetDataLink getDataLink()
	{
		return myDataLink;
	}

	public Service getServerService()
	{
		Service service = ServiceManager.lookup(myServerServiceName);
		return service == null ? CMnetServiceAdapter.asService(myServerCJService) : service;
	}

	public CJNamedIntValue getTimeout()   { return timeout; }
	public CJNamedIntValue getRetries()   { return retries; }
	public CJNamedIntValue getNackTimeout() { return nackTimeout; }

	/**
	 * The same with a server service of the older CJService framework, such as the core's CMnet
	 * server service; it takes the events when no serviceframework service has its name.
	 */
	public synchronized void start(String connectionName, CMnetDataLink theDataLink, CJService serverService, int stationNumber)
		throws CommException
	{
		if (myDevice == null)
			myServerCJService = serverService;
		start(connectionName, theDataLink, serverService == null ? null : serverService.getServiceName(), stationNumber);
	}

	/**
	 * Returns at once if already started, because a non-null device marks a started protocol; a
	 * second call keeps the first data link and server name.
	 */
	public synchronized void start(String connectionName, CMnetDataLink theDataLink, String serverName, int stationNumber)
		throws CommException
	{
		if (myDevice != null) //
			return;			//already started

		myServerServiceName = serverName;

		myDataLink = theDataLink;

		// The data link is initialized and started before the layers are built, so the net layer
		// can start on a running link; the device is built only then, so a start that fails here
		// can be tried again.
		myDataLink.init();		//init the data link
		myDataLink.start(connectionName);	//open up the network

		myDevice = new CMnetDevice(stationNumber);		//Build Device

		myAppLayer = new CMnetAppLayer();	//init appLayer
		myNetLayer = new CMnetNetLayer();	//init netLayer

		// The app layer is initialized before the net layer is created by init, and it reads
		// getNetLayer() here, so this order supplies it the net layer object built on the line
		// above.
		myAppLayer.init(this);		//Needs CMnetProtocol
		myNetLayer.init(this);		//Needs CMnetProtocol

		myNetLayer.start(connectionName);	//open up the network

		// The device gets its app layer only after both layers are started, so it cannot route
		// through a half-built stack.
		myDevice.setAppLayer(myAppLayer);	//last of links

	}

	/**
	 * Nice string about this protocol including the address
	 */
	public String toString()
	{
		// Throws NullPointerException before start() or after stop(), since the data link or
		// device is then null.
		return myDataLink.toString() + " " + myDevice.toString();
	}

	/** Try to shut down immediately.
	 */
	public synchronized void stop()
	{
		// Stop is safe to call twice: the device is nulled, so the second call only closes the
		// stat group again.
		if (myDevice != null)
		{
			if (getAppLayer() != null)
			{
				getAppLayer().close();
			}

			myDevice.cleanUp();

			myDevice = null;

		}

		// The stat group is closed even when the protocol was never started.
		cmnetObservable.close();

	}

	/** Determine whether this device is currently running. **/
	public boolean isRunning()
	{
		// Running means both the data link and the net layer exist and report alive; the device
		// being set is not checked.
		return myDataLink != null && myDataLink.isAlive() && myNetLayer != null && myNetLayer.isAlive();
	}

	/**
	 * Return the data link and CMnet stat groups.
	 */
	public java.util.List getStatistics()
	{
		List stats = new ArrayList(1);
		
		// The cast assumes every data link passed to start() extends BaseDataLink; any other
		// implementation throws ClassCastException here.
		BaseDataLink baseDataLink = (BaseDataLink)myDataLink;
		IStatGroup dataLinkObserver = baseDataLink.getStatGroup();
		if (dataLinkObserver != null)
			stats.add(dataLinkObserver);

		stats.add(cmnetObservable);

		return stats;
	}

	/**
	 * Create address bindings from properties.
	 *
	 * @param  p -  properties in settings format.
	 *
	 * @param device - CMnet Device which will hold these bindings
	 */
	public static void establishBindings(Properties p, CMnetDevice device)
	{
		String binding;

		List addressItems = new ArrayList();

		// Property names are collected first and parsed afterwards; any name starting with
		// "CMnet.Address" counts, so "CMnet.Address1" and "CMnet.AddressX" both match.
		Enumeration en = p.propertyNames();

		while (en.hasMoreElements())
		{
			String property = (String) en.nextElement();
			if (property.startsWith("CMnet.Address"))
			{
				addressItems.add(property);
			}
		}

		Iterator iter = addressItems.iterator();
		while (iter.hasNext())
		{
			String property = (String) iter.next();
			binding = p.getProperty(property);

			// A binding that fails to parse is logged and skipped, so one bad entry does not stop
			// the rest from loading.
			try
			{
				// 47806 is the default port when the binding gives none
				CMnetAddressBindingParser address = new CMnetAddressBindingParser(binding, 47806);
				device.addBinding( address.site, address.gateway, address.lgnetid, address.mac);
 			}
 			catch (CJException e)
 			{
 				String msg = "Address Binding specified by user is incorrect (cannot parse).  Binding: " + binding;
 				if (trace.general)
 					trace.error(msg, e);
 			}
		}
	}

	/**
	 * Helper class for parsing an address binding
	 */
	static class CMnetAddressBindingParser
	{
		String original;
		int site;
		int gateway;
		String lgnetid = "";
		byte[] mac;
		int defaultPort;

		public CMnetAddressBindingParser(String toParse, int defaultPort)
			throws CJException
		{
			original = toParse;
			this.defaultPort = defaultPort;
			fromString();
		}

		private void fromString()
			throws CJException
		{
			try
			{
				StringTokenizer addressTok = new StringTokenizer(original, ",");

				//Site
				String siteString = addressTok.nextToken();
				siteString = siteString.trim();
				// A missing field or non-numeric site throws a runtime exception, which the
				// generic catch below turns into a CJException.
				site = Integer.valueOf(siteString).intValue();

				//Gateway
				String gatewayString = addressTok.nextToken();
				gatewayString = gatewayString.trim();
				gateway = Integer.valueOf(gatewayString).intValue();

				// Mac Address
				String macPortString = addressTok.nextToken();
				macPortString = macPortString.trim();
				StringTokenizer macTok = new StringTokenizer(macPortString, ":");
				String macString  = macTok.nextToken();
				macString = macString.trim();

				/* if mac tokenizer has another token the string included a port */
				if (macTok.hasMoreTokens())
				{
					String macPort = macTok.nextToken();
					macString = macString + ":" + macPort;
				}

				mac = CJCommUtility.parseMacAddressString( macString, MediaType.BACNET_IP, defaultPort);
				/* lgnetid is optional */
				if(addressTok.hasMoreTokens())
					lgnetid = addressTok.nextToken();

			}
 			catch (CJException e)
 			{
 				String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<site>,<gateway>,<address>[,<lgnetid>]'.";
				if (trace.general)
					trace.error(msg + e);
 				e.addInfo(msg);
 				throw e;
 			}

 			catch (Exception ex)
 			{
 				String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<site>,<gateway>,<address>[,<lgnetid>]'.";
				if (trace.general)
					trace.error(msg + ex);
 				throw new CJException(msg);
 			}
		}

	}

}
