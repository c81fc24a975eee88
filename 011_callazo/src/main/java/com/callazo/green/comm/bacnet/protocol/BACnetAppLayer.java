package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.AppLayer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;

public class BACnetAppLayer extends AppLayer
{
	private static final CJTrace trace = new CJTrace(BACnetAppLayer.class);

	private BACnetTSMLayer myTSMLayer;
	private BACnetProtocol myProtocol;
	private BACnetDevice myDevice;

	public BACnetAppLayer()
	{
	}

	/**
	 * Must run before any send; the device and TSM layer come from the protocol, and the base init
	 * runs only after they are set.
	 */
	public void init(BACnetProtocol protocol)
	{
		myProtocol = protocol;
		myDevice = protocol.getDevice();
		myTSMLayer = protocol.getTSMLayer();
		// now, call super
		super.init();
	}

	public void registerStackListener(StackListener obs)
	{
		myDevice.registerStackListener(obs);
	}

	public void unregisterStackListener(StackListener obs)
	{
		myDevice.unregisterStackListener(obs);
	}

	// closes down the applayer stack
	public void close()
	{
		// The TSM layer is closed before the base layer and then dropped; any send after close
		// throws NullPointerException.
		myTSMLayer.close();
		super.close();
		myTSMLayer = null;
	}

	public void sendUnconfirmed(Packet genericPacket)
			throws CommException
	{

		BACnetPacket p = (BACnetPacket) genericPacket;
		// really no return object required, or expected
		myProtocol.getStatGroup().unconfOut();
		// Unconfirmed sends expect no reply, so the TSM result is discarded.
		myTSMLayer.send_request(p, BACnet.UNCON_REQ_PDU);
	}

	/**
	 * Sends a request packet for a confirmed message type.
	 * It returns either the response packet, or null when the protocol
	 * is not running or the device timed out.  Other communication
	 * errors are thrown as exceptions.
	 * The interface to the application uses this simple synchronous call.
	 */
	public BACnetPacket sendConfirmed(BACnetPacket genericPacket)
			throws CommException
	{
		// shortcut comm if protocol no longer running (broken, stopped, etc)
		if (!myProtocol.isRunning())
			return null;

		BACnetPacket p = genericPacket;

		myProtocol.getStatGroup().confOut();
		CommTimer t = new CommTimer();

		// assign a fresh invoke ID to the request
		byte invokeId = myProtocol.nextInvokeID();
		p.setInvokeID(invokeId);

		BACnetPacket preturn = null;

		try
		{
			preturn = myTSMLayer.send_request(p, BACnet.CONF_REQ_PDU);
		}
		catch (BACnetException e)
		{
			// device-TIMEOUT errors are ok to ignore
			if (e.getReason() != BACnetErrorException.buildReason(BACnetErrorException.ERROR_DEVICE, BACnetErrorException.ERROR_TIMEOUT))
			{
				if (trace.general)
					trace.error("BACnetException during communication - " + e.getMessage());
				throw (e);
			}
			preturn = null;
		}
		catch (CommException e) // timeouts, etc
		{
			if (trace.general)
				trace.error("CommException during communication - " + e.getMessage());
			throw (e);
		}

		// Response time is recorded only when no exception escaped, and includes timeouts that
		// returned null.
		myProtocol.getStatGroup().responses(t.elapsed());

		return preturn;
	}

	public void confirmed_response(BACnetPacket p, int APCI_Type)
	{
		myTSMLayer.send_response(p, (byte) APCI_Type);
	}

	protected void receive_request(BACnetPacket p)
	{
		myProtocol.getServer().addPacketToProcess(p); //on internal queue w/i dev
	}


}
