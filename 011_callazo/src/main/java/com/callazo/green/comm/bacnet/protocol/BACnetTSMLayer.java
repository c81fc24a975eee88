package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transaction state machine layer: keeps one worker per outstanding confirmed transaction, client
 * side keyed by destination address and our invoke id, server side keyed by source address and the
 * peer's invoke id.
 */
public class BACnetTSMLayer
{
	private static final CJTrace trace = new CJTrace(BACnetTSMLayer.class);
    private BACnetNetLayer myNetLayer;
    private BACnetProtocol myProtocol;

    /**
     * Client keys are built from the destination address on register but looked up by the source
     * address of the response, so both must name the same peer.
     */
    private Map outstandingClientTSMs = new ConcurrentHashMap();

    private Map outstandingServerTSMs = new ConcurrentHashMap();
    private static final int NTHREADS = CJProduct.getIntProperty("bacnet.tsmthreads", 10);

    private final ExecutorService exec = Executors.newFixedThreadPool(NTHREADS);

    /**
     * Shared by every caller of getNextInvokeID, which is synchronized; the next value always
     * starts from the last one handed out.
     */
    private int globalInvokeID = 0;

    private static int diagnose = CJProduct.getIntProperty("diagnose.invokeid", 0);  // Use this to print the attempts to get an invoke id until success.


    /**
    * Initialize this Layer
    *
    * @param protocol
    */
    public void init(BACnetProtocol protocol)
    {
        this.myProtocol = protocol;
        this.myNetLayer = protocol.getNetLayer();
    }


    /**
    * Shutdown this Layer
    */
    public void close()
    {
    	myNetLayer.close();
        myNetLayer = null;
        exec.shutdown();
    }
    
    
    /**
    * Returns the next invoke id between min and max that is not
    * used by an outstanding client transaction.
    */
    public synchronized byte getNextInvokeID(int min, int max)
    {
        // If every id in min..max is outstanding, the loop comes back to this value, logs an error
        // and keeps searching until some transaction finishes.
        int startedWith = globalInvokeID;
        boolean wrap = false;
        for (;;)
        {
            globalInvokeID++;
            // Values below min, and anything past max, restart at min, so with min=0 and max=255
            // the sequence runs 254, 255, 0, 1.
            if (globalInvokeID < min)
                globalInvokeID = min;
            if (globalInvokeID > max)
                globalInvokeID = min;
            if (!isOutstanding(globalInvokeID))
                break;
            else
            {
                if (diagnose == 1)
                    CJProduct.logFault("Can't use id: " + globalInvokeID + " Trying again.");

                wrap = true;

                if (startedWith == globalInvokeID)
                {
                    final String msg = "Could not find available invoke id.  Current id is: " + startedWith;
                    CommEnvironment.writeBACnetDebugError(msg, null);
                    trace.error(msg);
                }
            }
        }

        if (wrap && diagnose == 1)
            CJProduct.logFault("Using id: " + globalInvokeID);


        // Only the low 8 bits are kept, so 200 becomes the byte -56; isOutstanding compares with
        // the same cast.
        return (byte) globalInvokeID;
    }


    private boolean isOutstanding(int invokeID)
    {
        // Copy the keys to a set and search the copy.
        final Set n = new HashSet(outstandingClientTSMs.keySet());
        for (Iterator iterator = n.iterator(); iterator.hasNext();)
        {
            BACnetPacket.PacketKey key = (BACnetPacket.PacketKey) iterator.next();

            // Matches on invoke id alone, for any destination, so an id is not reused while any
            // peer still holds it.
            if (key.invokeID == (byte) invokeID)
                return true;
        }

        return false;
    }


    /**
    * Cancels and unregisters the TSM matching the packet, if any.
    */
    public void cancelTSM(BACnetPacket pkt, boolean server)
    {
        final TSM_Worker w = findOutstandingTSM(pkt, server);
        if (w != null)
        {
            w.cancel();
            unregisterWorker(w);
        }
    }


    public TSM_Worker.WorkerStates showTSMState(BACnetPacket pkt, boolean server)
    {
        final TSM_Worker w = findOutstandingTSM(pkt, server);
        if (w != null)
            return w.getWorkerState();

        return null;
    }


    public String showOutstandingTSMs()
    {
        final StringBuffer strbuf = new StringBuffer();

        strbuf.append("Clients:\n");
        for (Iterator iterator = outstandingClientTSMs.keySet().iterator(); iterator.hasNext();)
        {
            final BACnetPacket.PacketKey w = (BACnetPacket.PacketKey) iterator.next();
            final TSM_Worker worker = (TSM_Worker) outstandingClientTSMs.get(w);

            strbuf.append(w.toString() + ":" + worker.getName() + "\n");
        }

        strbuf.append("Servers:\n");
        for (Iterator iterator = outstandingServerTSMs.keySet().iterator(); iterator.hasNext();)
        {
            final BACnetPacket.PacketKey w = (BACnetPacket.PacketKey) iterator.next();
            final TSM_Worker worker = (TSM_Worker) outstandingServerTSMs.get(w);

            strbuf.append(w.toString() + ":" + worker.getName() + "\n");

        }

        return strbuf.toString();
    }


    public void shutdownAllTSMs()
    {
        Collection values = outstandingClientTSMs.values();
        for (Iterator iterator = values.iterator(); iterator.hasNext();)
        {
            TSM_Worker w = (TSM_Worker) iterator.next();
            w.cancel();
            unregisterWorker(w);
        }

        values = outstandingServerTSMs.values();
        for (Iterator iterator = values.iterator(); iterator.hasNext();)
        {
            TSM_Worker w = (TSM_Worker) iterator.next();
            w.cancel();
            unregisterWorker(w);
        }
    }



    /**
    * A Confirmed request or an unconfirmed
    * request received from the upper application layer.
    * Unconfirmed requests are sent directly with no reply.
    * Confirmed requests get a client worker that runs the transaction.
    */
    protected BACnetPacket send_request(BACnetPacket p, byte APCI_Type)
        throws CommException
    {
    	if (trace.detail)
    		trace.info("send_request: InvokeID=" + p.getInvokeID() + " PDU=" + APCI_Type);
    	
    	// PDU type 16 is handled as unconfirmed: a clone with the APCI built is sent and no worker
    	// is created, so the caller's packet keeps no APCI encoding.
    	if (APCI_Type == 16)
    	{
    		p.setPDUType(APCI_Type);
    		final BACnetPacket copy = (BACnetPacket)p.clone();
    		copy.constructAPCI();
    		myNetLayer.send(copy, false);
    		return null;  // no reply
    	}

        //place in TSM queue....

        TSM_Worker tsmworker = null;
        try
        {
            // The worker is registered before the transaction starts, so a fast reply can already
            // find it by key.
            tsmworker = createClientWorker(p, APCI_Type);
            // Blocks until the worker's transaction ends and returns its result packet.
            BACnetPacket preturn = tsmworker.startTransaction(exec);
            return preturn;
        }
        catch (Throwable e)
        {
            throw e;
        }
    }


    /**
    * We have received a BACnet confirmed request.
    * pass it to the app layer.
    *
    * @param p
    */
    protected void confirmed_indication(BACnetPacket p) throws CommException
    {
        if (trace.detail) trace.info("confirmed_indication: ");
        myProtocol.getAppLayer().receive_request(p);
    }


    /**
    * We have received a BACnet unconfirmed request.
    * pass it to the app layer.
    *
    * @param p
    */
    protected void unconfirmed_indication(BACnetPacket p) throws CommException
    {
        if (trace.detail) trace.info("unconfirmed_indication: ");
        myProtocol.getAppLayer().receive_request(p);
    }


    /**
    * Route response from the app layer back to the server.
    *
    * @param p packet with payload.
    *
    */
    protected void send_response(BACnetPacket p, byte APCI_Type)
    {
        if (trace.detail)
        	trace.info("send_response: InvokeID=" + (p.receivedInvokeID&0xFF) + " PDU=" + APCI_Type);

        // Looked up as a server worker: for an outgoing packet the key is the destination address
        // and invoke id, which must equal the peer address and received invoke id the worker was
        // registered under.
        final TSM_Worker tsmworker = findOutstandingTSM(p, true);

        if (tsmworker != null)
            tsmworker.sendResponse(p, APCI_Type);
        else
        {
            trace.info("send_response: TSM_WorkerClient not found for InvokeID=" + (p.getInvokeID()&0xFF) + " PDU=" + APCI_Type + " Message dropped.");
        }
    }


    /**
    * Process an incoming packet.
    * Unconfirmed requests go to the app layer, other requests
    * go to a server worker, and responses go to the matching
    * client worker.
    */
    public void processReceived(Packet genericPacket)
    {
        BACnetPacket p = (BACnetPacket) genericPacket;

        if (trace.detail)
        	trace.info("processReceived: parsing APCI");
        
        try {
			p.parseIncomingAPCI(); // Set pdu type

            if (trace.detail)
            	trace.info("processReceived: InvokeID=" + (p.getReceivedInvokeID()&0xFF));
			
			boolean isReq = p.isIncomingRequest();
            if (isReq)
            {
                if (trace.general)
                	trace.info("Incoming Server Request: PDUType=" + p.receivedPduType);
                // Incoming PDU type 16 skips the server workers and goes straight to the app
                // layer.
                if (p.receivedPduType == 16)
                {
                	unconfirmed_indication(p);
                }
                else
                {
                	SERVER_indication(p);
                }
            }
            else//confirm Server --> Client response 
            {
                if (trace.detail)
                	trace.info("Incoming Client Response: PDUType=" + p.receivedPduType);
            	CONF_SERV_confirm(p);
            }
        }
        catch (CommException e)
        {
        	if (trace.general)
        		trace.error("Received unknown packet type from module " + p.getSourceAddress() +
        			".  Reason: " + e.getReason(), e);
            e.logError("Unexpected data from module " + p.getSourceAddress() + 
    			".  Failure Reason: bad packet type: " + e.getReason());
        }
    }



    /**
    * We've received something on the server side.
    * This could be a
    *
    *  -Request from the client
    *  -A segAck from the client.
    */
    private void SERVER_indication(BACnetPacket p) throws CommException
    {
        //1. If none exists create a server worker
        //2. otherwise, forward to worker.
        if (trace.detail)
        	trace.info("SERVER_indication: Received incoming packet checking for TSM Worker.");
        
        TSM_Worker t = findOutstandingTSM(p, true);

        if (t == null)
        {
            if (trace.detail)
            	trace.info("SERVER_indication: Creating new TSM Worker.");
            // The first packet from a new source address and invoke id pair starts a new server
            // transaction; later packets with the same pair go to that worker.
            t = createServerWorker(p, p.receivedPduType);
            t.startTransaction(exec);
        }
        else
        {
            if (trace.detail)
            	trace.info("SERVER_indication: Found existing worker, notifying.");
            t.receiveResponse(p);  // this could be a subsequent request or a segAck
        }
    }


    /**
    * We got a response to a client request.
    *
    * @param p
    */
    private void CONF_SERV_confirm(BACnetPacket p) throws CommException
    {
        TSM_Worker t = findOutstandingTSM(p, false);
        if (t == null)
        {
            try
            {
                if (trace.general)
                	trace.error("Incoming msg without matching request. Source=" + p.getSourceAddress().toString() + " " + (p.getReceivedInvokeID()&0xFF));
                myProtocol.getStatGroup().confInDrop();
            }
            finally
            {
                // t is null on this path, so unregisterWorker returns at once.
                unregisterWorker(t);
            }
        }
        else
        {
            if (trace.detail)
            	trace.info("Incoming message matched with outgoing request: " + p.receivedPduType);
            t.receiveResponse(p);
        }
    }



    /**
    * Create and register a new client TSM worker
    * for an outgoing request.
    */
    private TSM_Worker createClientWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);
        TSM_Worker tsmworker = new TSM_WorkerClient(myProtocol, pkt);
        registerWorker(pkt, tsmworker, false);
        return tsmworker;
    }


    /**
    * Create and register a new server TSM worker
    * for an incoming request.
    */
    private TSM_Worker createServerWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);
        TSM_Worker tsmworker = new TSM_WorkerServer(myProtocol, pkt);
        registerWorker(pkt, tsmworker, true);
        return tsmworker;
    }


    private void registerWorker(BACnetPacket pkt, TSM_Worker worker, boolean server)
    {
        BACnetPacket.PacketKey key = null;

        if (server)
        {
            key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
            outstandingServerTSMs.put(key, worker);
        }
        else
        {
            key = new BACnetPacket.PacketKey(pkt.getDestinationAddress(), pkt.getInvokeID());
            if (trace.verbose)
            	trace.info("Register Invoke id: " + (pkt.getInvokeID()&0xFF));
            // A second registration with the same destination and invoke id replaces the earlier
            // worker, which can then no longer be found by responses.
            TSM_Worker t = (TSM_Worker) outstandingClientTSMs.put(key, worker);
            if (t != null)
            	trace.error("*** Register replaced: " + t);
        }

    }


    /**
    * Used by the worker to unregister itself.
    */
    protected void unregisterWorker(TSM_Worker worker)
    {
        if (worker == null)
            return;

        BACnetPacket.PacketKey key = worker.getWorkerKey();

        if (trace.verbose)
        	trace.info("Unregister Invoke id: " + (key.invokeID&0xFF));

        if (worker.isClient())
            outstandingClientTSMs.remove(key);
        else
        {
            // Workers pick their map by isClient, so a worker unregisters from the map it was put
            // in only if that flag matches how it was created.
            TSM_Worker w = (TSM_Worker) outstandingServerTSMs.remove(key);
        }
    }


    private TSM_Worker findOutstandingTSM(BACnetPacket pkt, boolean server)
    {
        BACnetPacket.PacketKey key = null;

        if (server)
        {
            // Incoming requests are keyed by where they came from; outgoing packets by where they
            // go, to line up with the key registerWorker used.
            if (pkt.isIncomingRequest())
                key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
            else
                key = new BACnetPacket.PacketKey(pkt.getDestinationAddress(), pkt.getInvokeID());

            TSM_Worker t = (TSM_Worker) outstandingServerTSMs.get(key);
            if ((t == null) && (trace.detail))
            {
                trace.info("TSM not found for: Key=" + key);
                trace.info("Server TreeMap TSM: " + outstandingServerTSMs.toString());
            }
            return t;
        }

        // Responses to our requests come from the peer we sent to, so the source address and the
        // invoke id echoed back form the key.
        key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
        TSM_Worker t = (TSM_Worker) outstandingClientTSMs.get(key);
        if ((t == null) && (trace.detail))
        {
            trace.info("TSM not found for: Key=" + key);
            trace.info("Client TreeMap TSM: " + outstandingClientTSMs.toString());
        }

        return t;
    }


}
