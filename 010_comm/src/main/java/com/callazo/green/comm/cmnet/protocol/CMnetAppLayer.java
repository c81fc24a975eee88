/*
 * Application layer for CMnet that sends through the TransactionHandler the device holds for each
 * destination. A confirmed send marks the packet pending, sends it and polls that handler's
 * response queue until a reply from the destination arrives or the timeout passes. A wait packet
 * restarts the timer. Event packets handed up by the handler are cloned and posted asynchronously
 * to the server service. init must run before any send, because it supplies the protocol and net
 * layer.
 */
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
import com.callazo.green.serviceframework.Service;

import java.util.concurrent.TimeUnit;

public class CMnetAppLayer extends AppLayer
{
    /**
     * The CJTrace facility, used for logging debug information for this class.
     *
     */
    private static final CJTrace trace = new CJTrace(CMnetAppLayer.class);

    CMnetNetLayer myNetLayer;
    CMnetProtocol myProtocol;

    public void init(CMnetProtocol protocol)
    {
        myProtocol = protocol;
        myNetLayer = protocol.getNetLayer();
        super.init();
    }

    @Override
    public void close()
    {
        // The net layer is closed before the base layer, then its reference is dropped.
        myNetLayer.close();
        super.close();
        myNetLayer = null;
    }

	public void sendUnconfirmed(Packet p)
    {
        // The packet is counted even when no device exists and nothing is sent.
        myProtocol.getStatGroup().unconfOut();
        CMnetDevice device = myProtocol.getDevice();
        if (device == null)
        {
            return;
        }
        TransactionHandler th = device.findMyTransaction((CMnetAddress) p.getDestinationAddress());
        // The false flag sends the packet without asking for a reply.
        th.send(myNetLayer, (CMnetPacket) p, false);
    }

	public Packet sendConfirmed(Packet p)
    {
        CMnetPacket cp = (CMnetPacket) p;
        clearResponseQueue();

        myProtocol.getStatGroup().confOut();
        CMnetDevice device = myProtocol.getDevice();
        if (device == null)
        {
            // With no device, null is returned, the same as on a timeout.
            return null;
        }
        TransactionHandler th = device.findMyTransaction(cp.getDestinationAddress());
        if (th == null)
        {
            throw new CJRuntimeException("Could not find transaction handler for "+cp.getDestinationAddress());
        }

        // Set before sending so that a reply arriving right away is checked against this packet by
        // the handler.
        th.setPendingPacket(cp);

        th.send(myNetLayer, cp, true);

        CommTimer t = new CommTimer();
        int timeout = getWaitTimeout();
        while (t.elapsed() < timeout)
        {
            CMnetPacket receivedP = null;
            try
            {
                // Waiting in 1-second slices lets the timeout be rechecked; an interrupt is
                // ignored and the loop goes on.
                receivedP = (CMnetPacket) th.responseQueue.poll(1000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
            }
            // in case it is from the wrong device
            if ((receivedP != null) && receivedP.getSourceAddress().equals(cp.getDestinationAddress()))
            {
                if (receivedP.isWaitPacket())
                {
                    if (trace.verbose)
                    {
                        trace.info("Reset timer because wait received.");
                    }
                    // Each wait restarts the full timeout window, so a long multi-part reply can
                    // take longer than the timeout in total.
                    t.clear();
                    continue;
                }
                if (trace.detail)
                {
                    trace.info("Response found for: " + cp.toString());
                }
                if (trace.detail)
                {
                    trace.info("Response was: " + receivedP.toString());
                }
                // The recorded time runs from the last timer reset, not from the send.
                myProtocol.getStatGroup().responses(t.elapsed());
                th.resetPending();
                return receivedP;
            }
            else
            {
                myProtocol.getStatGroup().confInDrop();
            }

        } // while there is time to keep checking

        if (trace.general)
        {
            trace.error("No Response found. Timeout occurred waiting for response.");
        }

        // Clears the pending state so a late reply is no longer treated as an answer to this
        // packet.
        th.resetPending();
        return null;
    }

    private int getWaitTimeout()
    {
        return myProtocol.getTimeout().getValue();
    }

    /**
     * Reached from the transaction handler for event packets; the request wraps a clone of the
     * packet.
     */
    protected void processEventNotification(CMnetPacket p)
    {
        if (trace.detail)
        {
            trace.info("processEventNotification");
        }

        myProtocol.getStatGroup().updateBroadcast();

        Service service = myProtocol.getServerService();
        if (service != null)
        {
            CMnetPacket rp = (CMnetPacket) p.clone();
            try
            {
                CMnetServerServiceRequest sr = new CMnetServerServiceRequest(101,20,rp,null);
                service.putAsyncRequest(sr);
            }
            catch (CJServiceException e)
            {
                // A rejected request is only traced; a missing service is reported below as a
                // fatal error.
                if (trace.general)
                {
                    trace.error("Incoming event was not sent to CMnet server service because it is not running.  If this happens during startup/shutdown it is not considered an error.");
                }
            }
        }
        else
        {
            CommEnvironment.fatalError("CMnet Server service is not running.  Check for errors on connection startup or "+
                                        "errors indicating why the server service shutdown abnormally.");
        }
    }
}
