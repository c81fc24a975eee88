/*
 * Tracks BACnet transactions between the network layer below and the application layer above.
 * Outgoing confirmed requests get a client worker, and incoming confirmed requests get a server
 * worker. Each worker is keyed by peer address and invoke id and runs on a shared fixed thread
 * pool. processReceived parses the APCI of each incoming packet. It sends requests to the
 * application layer directly (unconfirmed) or through server workers, and sends responses to the
 * matching client worker. init must run before any traffic, because it supplies the protocol and
 * net layer that every path uses.
 */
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

public class BACnetTSMLayer
{
    private final static CJTrace trace = new CJTrace(BACnetTSMLayer.class);

    private BACnetNetLayer myNetLayer;
    private BACnetProtocol myProtocol;

    /**
     * Client workers are keyed by destination address and the invoke id sent; server workers are
     * keyed by source address and the invoke id received. Concurrent maps let pool threads and
     * receiving threads look up, iterate and remove at the same time without
     * ConcurrentModificationException.
     */
    private Map outstandingClientTSMs = new ConcurrentHashMap();
    private Map outstandingServerTSMs = new ConcurrentHashMap();

    // create and manage private thread-pool for TSM workers
    private final static int NTHREADS = CJProduct.getIntProperty("bacnet.tsmthreads", 10);
    /**
     * Pool size comes from the bacnet.tsmthreads property (default 10); every startTransaction
     * call is given this executor.
     */
    private final ExecutorService exec = Executors.newFixedThreadPool(NTHREADS);

    /**
     * Last invoke id handed out; only getNextInvokeID advances it, and it is synchronized.
     */
    private int globalInvokeID = 0;
    /**
     * When set to 1, every invoke id that is rejected as busy is logged, and so is the id finally
     * chosen after a skip.
     */
    private static int diagnose =
        CJProduct.getIntProperty("diagnose.invokeid", 0);

    public BACnetTSMLayer()
    {
    }


    public void init(BACnetProtocol protocol)
    {
        myProtocol = protocol;
        myNetLayer = protocol.getNetLayer();
    }

    /**
     * shutdown stops the pool from accepting new tasks, but tasks already submitted keep running.
     */
    public void close()
    {
        myNetLayer.close();
        myNetLayer = null;

        // shutdown any outstanding workers?
        exec.shutdown();
    }

    /**
     * Get Unused global InvokeID.
     * Keeps searching until an id that is not outstanding is found.
     */
    public synchronized byte getNextInvokeID(int min, int max)
    {
        // Each pass advances the id and clamps it into [min, max], wrapping past max back to min:
        // with min 0, max 255 and a last id of 255, the next candidate is 256, which becomes 0.
        // startedWith detects a full lap; an error is reported each time the search returns to it,
        // and the loop continues.
        int startedWith = globalInvokeID;
        boolean wrap = false;
        while (true)
        {
            globalInvokeID++;
            if (globalInvokeID < min)
                globalInvokeID = min;
            if (globalInvokeID > max)
                globalInvokeID = min;
            if (!isOutstanding(globalInvokeID))
            { // if not in outstanding tsm list???
                if (wrap && diagnose == 1)
                    CJProduct.logFault("Using id: " + globalInvokeID);
                // Ids above 127 become negative bytes here, which is why callers mask with 0xff
                // when printing.
                return (byte) globalInvokeID;
            }
            if (diagnose == 1)
                CJProduct.logFault("Can't use id: " + globalInvokeID + " Trying again.");
            wrap = true;
            if (startedWith == globalInvokeID)
            {
                String msg = "Could not find available invoke id.  Current id is: " + startedWith;
                CommEnvironment.writeBACnetDebugError(msg, null);
                trace.error(msg);
            }
        }
    }

    /**
     * Only client transactions are checked, and the address is ignored, so an id in use toward any
     * destination is skipped for all destinations.
     */
    private boolean isOutstanding(int invokeID)
    {
        Set keys = new HashSet(outstandingClientTSMs.keySet());
        for (Iterator it = keys.iterator(); it.hasNext(); )
        {
            BACnetPacket.PacketKey key = (BACnetPacket.PacketKey) it.next();
            // The comparison is done as bytes, so a requested id of 200 matches a stored key byte
            // of -56.
            if (key.invokeID == (byte) invokeID)
                return true;
        }
        return false;
    }

    public void cancelTSM(BACnetPacket pkt, boolean server)
    {
        // A cancelled worker is also removed from its map, so later packets with that key no
        // longer find it.
        TSM_Worker w = findOutstandingTSM(pkt, server);
        if (w != null)
        {
            w.cancel();
            unregisterWorker(w);
        }
    }

    public TSM_Worker.WorkerStates showTSMState(BACnetPacket pkt, boolean server)
    {
        TSM_Worker w = findOutstandingTSM(pkt, server);
        if (w != null)
        {
            // Returns null when no worker matches the packet's key.
            return w.getWorkerState();
        }
        return null;
    }

    public String showOutstandingTSMs()
    {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Clients:\n");
        Collection<BACnetPacket.PacketKey> keys = outstandingClientTSMs.keySet();
        for (BACnetPacket.PacketKey w : keys)
        {
            TSM_Worker worker = (TSM_Worker) outstandingClientTSMs.get(w);
            strbuf.append(w.toString() + ":" + worker.getName() + "\n");
        }
        strbuf.append("Servers:\n");
        Collection<BACnetPacket.PacketKey> keys2 = outstandingServerTSMs.keySet();
        for (BACnetPacket.PacketKey w : keys2)
        {
            TSM_Worker worker = (TSM_Worker) outstandingServerTSMs.get(w);
            strbuf.append(w.toString() + ":" + worker.getName() + "\n");
        }
        return strbuf.toString();
    }

    /**
     * Iterates the live value views; removing entries during the loop is allowed because
     * concurrent map iterators are weakly consistent.
     */
    public void shutdownAllTSMs()
    {
        Collection<TSM_Worker> values = outstandingClientTSMs.values();
        for (TSM_Worker w : values)
        {
            w.cancel();
            unregisterWorker(w);
        }
        values = outstandingServerTSMs.values();
        for (TSM_Worker w : values)
        {
            w.cancel();
            unregisterWorker(w);
        }
    }

    protected BACnetPacket send_request(BACnetPacket p, byte APCI_Type)
        throws CommException
    {
        if (trace.detail)
            trace.info("send_request: InvokeID=" + p.getInvokeID() +
                " PDU=" + APCI_Type);

        // handle unconfirmed (PDU type 16)
        if (APCI_Type == 16)
        {
            // PDU type 16 (unconfirmed) needs no worker: the APCI is built on a clone rather than
            // on p, the clone is sent, and no reply is awaited.
            p.setPDUType(APCI_Type);
            // make a copy before constructing
            BACnetPacket copy = (BACnetPacket) p.clone();
            copy.constructAPCI();    // construct APCI
            myNetLayer.send(copy, false);
            return null;    // for unconfirmed return null
        }
        else
        {
            // The worker is registered inside createClientWorker before startTransaction runs, so
            // a reply that arrives quickly can already be matched by findOutstandingTSM. The
            // result is whatever the worker's transaction returns.
            TSM_Worker tsmworker = null;
            tsmworker = createClientWorker(p, APCI_Type);
            BACnetPacket preturn = tsmworker.startTransaction(exec);
            return preturn;
        }
    }

    protected void confirmed_indication(BACnetPacket p)
        throws CommException
    {
        if (trace.detail)
            trace.info("confirmed_indication: ");

        // Confirmed and unconfirmed indications both end in the same receive_request call on the
        // application layer.
        myProtocol.getAppLayer().receive_request(p);
    }

    protected void unconfirmed_indication(BACnetPacket p)
        throws CommException
    {
        if (trace.detail)
            trace.info("unconfirmed_indication: ");

        myProtocol.getAppLayer().receive_request(p);
    }

    protected void send_response(BACnetPacket p, byte APCI_Type)
    {
        if (trace.detail)
            trace.info("send_response: InvokeID=" + (p.receivedInvokeID & 0xff) +
                " PDU=" + APCI_Type);

        // Finds the server worker that owns the original request. If none exists, the response is
        // logged and dropped rather than sent.
        TSM_Worker tsmworker = findOutstandingTSM(p, true);
        if (tsmworker != null)
        {
            tsmworker.sendResponse(p, APCI_Type);
        }
        else
        {
            trace.info("send_response: TSM_WorkerClient not found for InvokeID=" +
                (p.getInvokeID() & 0xff) +
                " PDU=" + APCI_Type +
                " Message dropped.");
        }
    }

    public void processReceived(Packet genericPacket)
    {
        BACnetPacket p = (BACnetPacket) genericPacket;
        if (trace.detail)
            trace.info("processReceived: parsing APCI");

        try
        {
            // Any CommException from parsing or dispatch is caught below and logged. It is not
            // rethrown, so the caller can keep receiving.
            p.parseIncomingAPCI();
            if (trace.detail)
                trace.info("processReceived: InvokeID=" + (p.getReceivedInvokeID() & 0xff));

            if (p.isIncomingRequest())
            {
                if (trace.general)
                    trace.info("Incoming Server Request: PDUType=" + p.receivedPduType);
                // 16 is the unconfirmed request PDU type
                if (p.receivedPduType == 16)
                    unconfirmed_indication(p);
                else
                    SERVER_indication(p);
            }
            else
            {
                if (trace.detail)
                    trace.info("Incoming Client Response: PDUType=" + p.receivedPduType);
                CONF_SERV_confirm(p);
            }
        }
        catch (CommException e)
        {
            if (trace.general)
                trace.error("Received unknown packet type from module " +
                    p.getSourceAddress() + ".  Reason: " + e.getReason(), e);
            e.logError("Unexpected data from module " + p.getSourceAddress() +
                ".  Failure Reason: bad packet type: " + e.getReason());
        }
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    private void SERVER_indication(BACnetPacket p)
        throws CommException
    {
        // we have received an incoming packet, check for TSM
        if (trace.detail)
            trace.info("SERVER_indication: Received incoming packet checking for TSM Worker.");

        // check for outstanding server indication packet
        TSM_Worker t = findOutstandingTSM(p, true);

        // if not found, create a server worker and add the task
        if (t == null)
        {
            if (trace.detail)
                trace.info("SERVER_indication: Creating new TSM Worker.");
            // The first packet for a source and invoke id starts a new server worker. A later
            // packet with the same key is handed to the existing worker rather than starting a
            // second one.
            t = createServerWorker(p, p.receivedPduType);
            t.startTransaction(exec);
        }
        else
        {
            if (trace.detail)
                trace.info("SERVER_indication: Found existing worker, notifying.");

            // notify worker a response has been received
            t.receiveResponse(p);
        }
    }

    @SuppressWarnings({"EmptyCatchBlock"})
    private void CONF_SERV_confirm(BACnetPacket p)
        throws CommException
    {
        // The lookup key is the source address plus the received invoke id, mirroring registration
        // under destination address plus sent id, so a reply must come from the address the
        // request was sent to.
        TSM_Worker t = findOutstandingTSM(p, false);
        if (t == null)
        {
            try
            {
                if (trace.general)
                    trace.error("Incoming msg without matching request. Source=" +
                        p.getSourceAddress().toString() + " " + (p.getReceivedInvokeID() & 0xff));
                // stats
                myProtocol.getStatGroup().confInDrop();
            }
            finally
            {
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

    private TSM_Worker createClientWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);
        TSM_Worker tsmworker = new TSM_WorkerClient(myProtocol, pkt);
        registerWorker(pkt, tsmworker, false);
        return tsmworker;
    }

    private TSM_Worker createServerWorker(BACnetPacket pkt, byte APCI_Type)
    {
        pkt.setPDUType(APCI_Type);
        TSM_Worker tsmworker = new TSM_WorkerServer(myProtocol, pkt);
        registerWorker(pkt, tsmworker, true);
        return tsmworker;
    }

    /**
     * The key depends on direction: a server worker uses the request's sender and received id, and
     * a client worker uses the target and the id being sent. A duplicate client key replaces the
     * old worker, and the replacement is logged as an error.
     */
    private void registerWorker(BACnetPacket pkt, TSM_Worker worker, boolean server)
    {
        BACnetPacket.PacketKey key = null;
        if (server)
        {
            // check received invoke id
            key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
            outstandingServerTSMs.put(key, worker);
        }
        else
        {
            // check outgoing invoke id
            key = new BACnetPacket.PacketKey(pkt.getDestinationAddress(), pkt.getInvokeID());
            if (trace.verbose)
                trace.info("Register Invoke id: " + (pkt.getInvokeID() & 0xff));
            TSM_Worker t = (TSM_Worker) outstandingClientTSMs.put(key, worker);
            if (t != null)
                trace.error("*** Register replaced: " + t);
        }
    }

    /**
     * The worker supplies its own key, and isClient selects which map it is removed from; a null
     * worker is ignored.
     */
    protected void unregisterWorker(TSM_Worker worker)
    {
        if (worker == null)
            return;

        // get the key
        BACnetPacket.PacketKey key = worker.getWorkerKey();
        if (trace.verbose)
            trace.info("Unregister Invoke id: " + (key.invokeID & 0xff));

        if (worker.isClient())
        {
            outstandingClientTSMs.remove(key);
        }
        else
        {
            TSM_Worker removed = (TSM_Worker) outstandingServerTSMs.remove(key);
        }
    }

    private TSM_Worker findOutstandingTSM(BACnetPacket pkt, boolean server)
    {
        BACnetPacket.PacketKey key = null;
        if (server)
        {
            // For a server lookup, an incoming request is keyed by its sender and received id,
            // while an outgoing response is keyed by its destination and invoke id; both resolve
            // to the same key under which the request was registered.
            if (pkt.isIncomingRequest())
                key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
            else
                key = new BACnetPacket.PacketKey(pkt.getDestinationAddress(), pkt.getInvokeID());
            TSM_Worker t = (TSM_Worker) outstandingServerTSMs.get(key);
            if (t == null && trace.detail)
            {
                trace.info("TSM not found for: Key=" + key);
                trace.info("Server TreeMap TSM: " + outstandingServerTSMs.toString());
            }
            return t;
        }
        else
        {
            key = new BACnetPacket.PacketKey(pkt.getSourceAddress(), pkt.getReceivedInvokeID());
            TSM_Worker t = (TSM_Worker) outstandingClientTSMs.get(key);
            if (t == null && trace.detail)
            {
                trace.info("TSM not found for: Key=" + key);
                trace.info("Client TreeMap TSM: " + outstandingClientTSMs.toString());
            }
            return t;
        }
    }
}
