/*
 * Implements confirmed request and response for CCN. sendConfirmed sends a packet through the net
 * layer taken in init, then polls the inherited response queue that processReceived fills. It
 * stops when a reply arrives from the addressed bus and element with the same pid, or when the
 * protocol's timeout passes. init must run before any send, and close releases the net layer.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.AppLayer;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJTrace;

/**
 * This class is an implementation of the application layer for the CCN Protocol.
 */
public class CcnAppLayer extends AppLayer
{
    private static final CJTrace trace = new CJTrace(CcnAppLayer.class);

    CcnNetLayer myNetLayer;
    CcnProtocol myProtocol;

    protected void init(CcnProtocol protocol)
    {
        // The net layer comes from the protocol, so the protocol must already hold one.
        myNetLayer = protocol.getNetLayer();
        myProtocol = protocol;
        super.init();
    }

    public void close()
    {
        // The net layer is closed before the base layer, then dropped.
        myNetLayer.close();
        super.close();
        myNetLayer = null;
    }

    /**
     * Queues a received packet addressed to this device for the pending request.
     *
     * @param p the received packet that will be processed.
     */
    protected void processReceived(CcnPacket p)
    {
        // Packets are only queued here. sendPacket decides whether each one answers the pending
        // request.
        responseQueue.offer(p);
    }

    public Packet sendConfirmed(Packet genericPacket)
    {
        CcnPacket p = (CcnPacket) genericPacket;
        CcnPacket p_out = null;

        myProtocol.getStatGroup().confOut();
        // The original buffer is copied once, and each try installs a fresh clone so it starts
        // from the same content.
        Buffer b = (Buffer) p.getBuffer().clone();

        // A null result, which means a reply with the wrong pid, leads to another try. After four
        // tries the result is still null.
        for (int i = 0; i < 4; i++) // Try up to 4 times
        {
            try
            {
                p.setBuffer((CcnBuffer) b.clone());
                p_out = (CcnPacket) sendPacket(p, p.destAddr, p.destBus, p.pid);
                if (p_out != null)
                {
                    return p_out;
                }
            } catch (NoResponseFoundException e1)
            {
                if (trace.detail)
                {
                    trace.error(e1.getMessage(), e1);
                }
                // A timeout ends all tries at once and returns null, with no further tries.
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
        // Polls until the protocol's confirmed request timeout has elapsed on this timer.
        while (t.elapsed() < timeout)
        {
            CcnPacket p2 = (CcnPacket) checkResponseQueue();
            if (p2 != null)
            {
                // validate the address and pid of the packet, do basic error checks.
                if (p2.sourceAddr == destAddr && p2.sourceBus == destBus)
                {
                    // A reply from the right device with a different pid returns null at once,
                    // which makes sendConfirmed retry.
                    if (p2.pid == pid)
                    {
                        myProtocol.getStatGroup().responses(t.elapsed());
                        return p2;
                    }
                    else
                    {
                        if (trace.detail)
                        {
                            trace.info("Incorrect response: Request pid = " + pid + " Reply pid = " + p2.pid);
                        }
                        return null;
                    }
                }
                else
                {
                    // received a pack addressed to someone else or unsolicited...
                    if (trace.detail)
                    {
                        trace.info("Response without a question.  Throwing it away.");
                    }
                    if (trace.detail)
                    {
                        trace.info("received: source=" + p2.sourceBus + ":" + p2.sourceAddr + " destination=" + destBus + ":" + destAddr + " Received Pid=" + p2.pid + " sent=" + pid);
                    }
                    // Packets from other sources are counted as dropped, and polling continues
                    // until the timeout.
                    myProtocol.getStatGroup().confInDrop();
                }
            }
        } // end timer loop

        // Thrown only when the timeout passes with no packet from the addressed device.
        throw new NoResponseFoundException("No response from device at (" + destBus + "," + destAddr + ")");
    }

}
