package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.AppLayer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.service.CMnetServerServiceRequest;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

/**
 * Interface between CMnet Server and lower layers
 */
public class CMnetAppLayer extends AppLayer {
	
	private static final CJTrace trace = new CJTrace(CMnetAppLayer.class);
	
	CMnetNetLayer myNetLayer;
	
	CMnetProtocol myProtocol;
	
	/**
	 * init() is used to establish any relationship to anyone's resources
	 * or services.
	 * 
	 * This is not to be confused with start() which begins activity on the connection
	 * @param theProtocol 
	 */
	public void init(CMnetProtocol theProtocol)
	{
		myProtocol = theProtocol;

		myNetLayer = theProtocol.getNetLayer();
		super.init();
	}

	/**
	 * Close everything down now.
	 */
	public void close() {
		// Calling close twice throws NullPointerException, since the net layer is nulled below.
		myNetLayer.close();
		
		super.close();
		myNetLayer = null;	
	}

	public void sendUnconfirmed(Packet packet)
	{
		myProtocol.getStatGroup().unconfOut();	//cmnet record keeping
		
		CMnetDevice device = myProtocol.getDevice();
		if (device == null)
			return;

		// The transaction handler is not checked for null here, unlike sendConfirmed.
		TransactionHandler th = device.findMyTransaction( (CMnetAddress)packet.getDestinationAddress() );

		th.send(myNetLayer, (CMnetPacket) packet, false);
	}

	public Packet sendConfirmed(Packet packet)
	{
		CMnetPacket cp = (CMnetPacket) packet;
		
		// Old responses are cleared first so a late reply to an earlier request is not taken as
		// this one's answer.
		clearResponseQueue();
		myProtocol.getStatGroup().confOut();	//cmnet record keeping
		CMnetDevice device = myProtocol.getDevice();
		if (device == null)
			return null;
		
		TransactionHandler th = device.findMyTransaction( cp.getDestinationAddress() );
		
		if (th == null) {
			throw new CJRuntimeException(
					"Could not find transaction handler for "+
					cp.getDestinationAddress());
		}

		// The pending packet must be set before sending so the reply can be matched to this
		// request.
		th.setPendingPacket(cp);		//needed every time for outgoing packets.

		th.send(myNetLayer, cp,true);
		
		//setup timer
		CommTimer t = new CommTimer();
		
		// Timeout is re-read on each call, so a change to the named value takes effect on the next
		// request.
		int timeout = getWaitTimeout();

		//no real results unless somebody answers.
		while (t.elapsed() < timeout)
		{
			//try and get a response from the q
			CMnetPacket receivedP = (CMnetPacket)th.responseQueue.get(1000);
			
			//make sure this packet is for me
			if(receivedP != null && receivedP.getSourceAddress().equals(cp.getDestinationAddress()))
			{
				//check for wait type packet
				if(receivedP.isWaitPacket())
				{
					if (trace.verbose)
						trace.info("Reset timer because wait received.");
					
					// A wait packet restarts the full timeout, so a peer that keeps sending waits
					// can hold this call indefinitely.
					t.clear();
				}
				else
				{
					if (trace.detail)
						trace.info("Response found for: " + cp.toString());
					if (trace.detail)
						trace.info("Response was: " + receivedP.toString());
					
					//record response stats
					myProtocol.getStatGroup().responses(t.elapsed());
					
					//The transaction is over
					th.resetPending();
					
					//hand back the result
					return receivedP;
				}
			}
			else
			{
				// Empty polls and replies from other sources are both counted as dropped.
				myProtocol.getStatGroup().confInDrop();
			}
		}

		if (trace.general)
			trace.error("No Response found. Timeout occurred waiting for response.");

		// The pending packet is cleared on timeout too, so the handler is free for the next
		// request.
		th.resetPending();
		
		return null; //null indicates a timeout
	}
	
	/**
	 * Time to wait for a confirmed response.
	 */
	private int getWaitTimeout()
	{
	 	return myProtocol.getTimeout().getValue();
	}

	/**
	 * Hands an incoming event notification to the CMnet server service.
	 */
	protected void processEventNotification(CMnetPacket packet)
	{
		if (trace.detail)
			trace.info("processEventNotification");

		myProtocol.getStatGroup().updateBroadcast();

		Service service = myProtocol.getServerService();

		if (service != null)
		{
			// The packet is cloned before being queued so the server service gets its own copy.
			CMnetPacket rp = (CMnetPacket) packet.clone();
			
			try
			{
				// request type 101, action 20: process event notification
				CMnetServerServiceRequest sr = new CMnetServerServiceRequest(101, 
															 CJServiceRequest.PRIORITY_NORMAL, 
															 rp, 
															 null);
				service.putAsyncRequest(sr);
			}
			//not going to do any thing here if it's a CJServiceException
			catch (CJServiceException e)
			{
				if (trace.general)
					trace.error("Incoming event was not sent to CMnet server service because it is not running.  If this happens during startup/shutdown it is not considered an error.");
			}
		}
		else
		{
			// A missing server service is treated as fatal, unlike a service that refuses the
			// request during startup or shutdown.
			CommEnvironment.fatalError("CMnet Server service is not running.  Check for errors on connection startup or errors indicating why the server service shutdown abnormally.");
		}
	}
}
