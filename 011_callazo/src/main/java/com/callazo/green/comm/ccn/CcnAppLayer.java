/*
 * Sends confirmed CCN requests through the network layer and waits for the matching reply.
 * processReceived puts incoming packets on the inherited response queue. sendPacket polls that
 * queue until a reply arrives from the requested bus and address or the protocol's
 * confirmed-request timeout elapses. init must run before any send, and close releases the network
 * layer.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.AppLayer;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJTrace;

public class CcnAppLayer extends AppLayer
{ 
	private static final CJTrace trace = new CJTrace(CcnAppLayer.class);

	
	CcnNetLayer myNetLayer;
    CcnProtocol myProtocol;
    
	protected void init(CcnProtocol protocol)
	{
		myNetLayer = protocol.getNetLayer();
		myProtocol = protocol;
		super.init();
	}

	public void close()
	{
		myNetLayer.close();
		super.close();
		myNetLayer = null;
	}
	
	protected void processReceived(CcnPacket p)
	{
		responseQueue.put(p);		
	}
	public Packet sendConfirmed(Packet genericPacket){
		CcnPacket p = (CcnPacket) genericPacket;

		CcnPacket p_out = null;
		myProtocol.getStatGroup().confOut();
		
		// The buffer is cloned once up front and each attempt gets a fresh copy, so every send
		// starts from the same bytes.
		Buffer b = (Buffer) p.getBuffer().clone();
		// Up to four attempts, but only a null reply leads to another one; a timeout ends the loop
		// at once and returns null.
		for (int i = 0; i < 4; i++) {
		try {
			p.setBuffer((com.callazo.green.comm.ccn.CcnBuffer) b.clone());
			p_out = (CcnPacket) sendPacket(p, p.destAddr, p.destBus, p.pid);
			if (p_out != null) {
				return p_out;
			}
			} catch (NoResponseFoundException e) {
					if (trace.detail)
						trace.error(e.getMessage(), e);
				return p_out;
			}
		}
		return p_out;
	}
	
	private Packet sendPacket(Packet genericPacket, byte destAddr, byte destBus, byte pid) throws NoResponseFoundException
	{

		myProtocol.getStatGroup().confInDrop();
		CcnPacket p1 = (CcnPacket) genericPacket;

		myProtocol.getStatGroup().confOut();

		myNetLayer.send(p1, true);
		
		CommTimer t = new CommTimer();
		int timeout = myProtocol.getConfirmedRequestTimeout();
		
		while (t.elapsed() < timeout) {
			CcnPacket p2 = (CcnPacket) checkResponseQueue();
			if (p2==null)
				continue;

			// Replies from any other bus or address are counted as dropped and skipped, and the
			// wait goes on.
			if (p2.sourceAddr != destAddr || p2.sourceBus != destBus) {  
				if (trace.detail)
					trace.info("Response without a question.  Throwing it away.");
				if (trace.detail)
					trace.info("received: source="+p2.sourceBus+":"+p2.sourceAddr+
							" destination="+destBus+":"+destAddr+
							" Received Pid="+p2.pid+" sent="+pid);

				myProtocol.getStatGroup().confInDrop();
				continue;
			}				
			// A reply from the right device with a different pid returns null at once, which
			// sendConfirmed treats as a reason to retry.
			if (p2.pid == pid) {
				myProtocol.getStatGroup().responses(t.elapsed());
				return p2;
			}
			if (trace.detail) {
				trace.info("Incorrect response: Request pid = " + pid + " Reply pid = " + p2.pid);
			}
			return null;
		}
		// Reached only when the timeout passes without a reply from the requested device.
		throw new NoResponseFoundException("No response from device at (" +destBus  + "," + destAddr + ")");
	}
	
}
