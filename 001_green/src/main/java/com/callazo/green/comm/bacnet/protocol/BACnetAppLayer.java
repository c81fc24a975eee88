/*
 * Implements the BACnet application layer over BACnetNetLayer. processReceived decodes the first
 * PDU byte of each incoming packet, sends confirmed and unconfirmed requests to the BACnetDevice,
 * and passes acks, errors, rejects and aborts to the caller waiting for them. Outbound,
 * sendConfirmed registers a PacketQueue under the destination address and invoke ID, sends, then
 * polls that queue until a matching reply arrives or the protocol timeout runs out. Failures while
 * handling a request become error, abort or reject PDUs through respondNegatively. init must run
 * first, since it fetches the device and net layer from the protocol.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.AppLayer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.PacketQueue;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

import java.util.TreeMap;

/**
        <p>This class belongs to the BACnet stack.  It is the Application Layer of this stack.</p>
*/

public class BACnetAppLayer extends AppLayer
{
    private static final CJTrace trace=new CJTrace(BACnetAppLayer.class);

    private BACnetNetLayer myNetLayer;
    private BACnetProtocol myProtocol;
    private BACnetDevice myDevice;
    /**
     * Maps a PacketKey (peer address plus invoke ID) to the PacketQueue of the caller waiting on
     * that request. All access goes through the synchronized methods below.
     */
    private TreeMap outstandingRequests=new TreeMap();

    /*
        Misc BACnet AppLayer methods related to mapping outstanding requests.
     */
    protected synchronized void registerRequest(BACnetPacket p,PacketQueue q,byte invokeID)
    {
        BACnetPacket.PacketKey key=new BACnetPacket.PacketKey(p.getDestinationAddress(),invokeID);

        outstandingRequests.put(key,q);

    }

    protected synchronized void unregisterRequest(Packet p,byte invokeID)
    {
        BACnetPacket.PacketKey key=new BACnetPacket.PacketKey(p.getDestinationAddress(),invokeID);

        if(outstandingRequests.containsKey(key))
            outstandingRequests.remove(key);
    }


    /*
        Match request to outgoing packet requiring confirmed response.
     */
    protected synchronized PacketQueue getMatchingRequest(BACnetPacket p)
    {
        // The key is built from the response's source address, so it matches a request registered
        // with that address as destination and the same invoke ID.
        BACnetPacket.PacketKey key=new BACnetPacket.PacketKey(p.getSourceAddress(),p.getReceivedInvokeID());
        PacketQueue queue;

        if(outstandingRequests.containsKey(key))
        {
            queue= (PacketQueue) outstandingRequests.get(key);
            return queue;
        }
        else
            return null;

    }

    public void init(BACnetProtocol protocol)
    {
        myProtocol=protocol;
        myDevice=protocol.getDevice();
        myNetLayer=protocol.getNetLayer();
        super.init();
    }

    public void close()
    {
        myNetLayer.close();
        super.close();
        myNetLayer=null;
    }

    public void sendUnconfirmed(Packet genericPacket)
    {
        BACnetPacket p=(BACnetPacket)genericPacket;

        // PDU type: unconfirmed service request
        p.writeHeaderByte((byte)16);
        myProtocol.getStatGroup().unconfOut();

        myNetLayer.send(p,false);

    }

    public Packet sendConfirmed(Packet genericPacket)
    {
        if(!myProtocol.isRunning())
        return null;

        BACnetPacket p=(BACnetPacket)genericPacket;
        BACnetAddress savedDestinationAddress=(BACnetAddress) p.getDestinationAddress();

        byte sentInvokeID=myProtocol.getInvokeID();

        // These are written in reverse of wire order. The final 0 becomes the first byte, which
        // decodes as a confirmed request with all flag bits clear, followed by the max APDU byte
        // and then the invoke ID.
        p.writeHeaderByte(sentInvokeID);
        p.writeHeaderByte((byte)myProtocol.getDevice().getMaxApduLengthAccepted());
        p.writeHeaderByte((byte)0);
        myProtocol.getStatGroup().confOut();

        PacketQueue waitForResponse=new PacketQueue();
        // Registration must come before send, so that a reply arriving before the wait loop starts
        // still finds its queue.
        this.registerRequest(p,waitForResponse,sentInvokeID);

        myNetLayer.send(p,true);

        CommTimer timer=new CommTimer();

        int timeout=myProtocol.getConfirmedRequestTimeout();

        // Polls in slices of up to 1000 so non-matching replies can be discarded and the timeout
        // rechecked. Null is returned if nothing matches before getConfirmedRequestTimeout
        // elapses.
        while(timer.elapsed()<timeout)
        {
            Packet pr=waitForResponse.get(1000);

            if(pr!=null)
            {
                BACnetPacket pb=(BACnetPacket)pr;

                // A reply matches when its invoke ID equals the one sent and its source equals the
                // saved destination, or at least agrees with it in the IP component.
                if(pb.receivedInvokeID==sentInvokeID && (pb.getSourceAddress().equals(savedDestinationAddress)
                ||pb.getSourceAddress().isIPComponentEqual(savedDestinationAddress)))
                {
                    myProtocol.getStatGroup().responses(timer.elapsed());
                    unregisterRequest(p,sentInvokeID);
                    return pb;
                }
                else
                {
                    if(trace.detail) trace.info("Response without a question.  Throwing it away.");
                    if(trace.detail)
                    {
                        trace.info("received: source=" + pb.getSourceAddress().toString(MediaType.UNKNOWN) +
                                " destination="+savedDestinationAddress.toString(MediaType.UNKNOWN) +
                                " Received InvokeId=" + pb.receivedInvokeID + " sent=" + sentInvokeID);
                    }
                    myProtocol.getStatGroup().confInDrop();
                            //need to handle response that does not match a request
                }

            }
        }

        // Unregistering on both exits removes the key, so a late reply finds no queue and is only
        // traced by handleResponse.
        unregisterRequest(p,sentInvokeID);

        return null;

    }

    /**
     * Entry point for the reply to a confirmed request: true sends a positive ack, false sends an
     * error PDU.
     */
    protected void confirmed_response(BACnetPacket p,boolean responseType)
    {
        this.CONF_SERV_response(p, responseType);
    }

    protected void handleResponse(BACnetPacket p)
    {
        // Hands the response to the queue of the sendConfirmed call waiting on it. Without one,
        // the packet is only traced.
        PacketQueue q=getMatchingRequest(p);

        if(q!=null)
        {
            q.put(p);
        }
        else
        {
            if(trace.detail)
                trace.info("Incoming msg without matching request. Source=" + p.getSourceAddress().toString(MediaType.UNKNOWN));
                //need to handle response that does not match a request
        }
    }


    protected void processReceived(Packet genericPacket)
    {
        BACnetPacket p=(BACnetPacket)genericPacket;

        try
        {
            byte b=p.readByte();
            // The high nibble is the PDU type and the low four bits are flags. For example, b=0x30
            // gives type 48 (complex ack) with every flag false, and b=0x02 gives type 0 with SA
            // set, which also sets receivedNAK.
            p.receivedPduType=(byte)(b & 0xf0);
            p.receivedSEG=(b&8)!=0;
            p.receivedMOR=(b&4)!=0;
            p.receivedSA=(b&2)!=0;
            p.receivedSRV=(b&1)!=0;
            p.receivedNAK=p.receivedSA;

            // abort: segmentation not supported
            if(p.receivedSEG)
                throw new BACnetException((short)25860);

            switch(p.receivedPduType)
            {
                case 0: // confirmed service request
                    // Only the low four bits are kept, giving 0 to 15. CONF_SERV_response uses
                    // this as the index into BACnet.maxResponseTranslationArray.
                    p.receivedMaxResp=(byte)(p.readByte() &0x0f);
                    p.receivedInvokeID=p.readByte();
                    this.CONF_SERV_indication(p);
                    break;
                case 64: // segment ack
                    p.receivedInvokeID=p.readByte();
                    p.receivedSequenceNo=p.readByte();
                    p.receivedWindowSize=p.readByte();
                    this.SEGMENT_ACK_indication(p);
                    break;
                case 32: // simple ack
                    p.receivedInvokeID=p.readByte();
                    this.handleResponse(p);
                    break;
                case 48: // complex ack
                    p.receivedInvokeID=p.readByte();
                    this.handleResponse(p);
                    break;
                case 80: // error
                case 96: // reject
                case 112: // abort
                    p.receivedInvokeID=p.readByte();
                    this.handleResponse(p);
                    break;
                case 16: // unconfirmed service request
                    this.UNCONF_SERV_indication(p);
                    break;
                default:
                    // ignore
            }
        }
        catch(CommException e)
        {
            if(trace.general)
                trace.error("Received unknown packet type from module " +
                        p.getSourceAddress() + ".  Reason: " + e.getReason(), e);
            e.logError("Unexpected data from module " +
                            p.getSourceAddress() + ".  Failure Reason: bad packet type: " + e.getReason());
            // Also reached when readByte fails on a short packet. The exception's reason picks the
            // kind of negative reply.
            respondNegatively(p, e.getReason());
        }
    }

    private void REJECT_response(BACnetPacket p)
    {
        // The reply goes back to the sender. With prepended headers, the wire order is 96, then
        // the invoke ID, then the reason byte already in the body.
        p.setDestinationAddress(p.getSourceAddress());
        p.writeHeaderByte(p.receivedInvokeID);
        // PDU type: reject
        p.writeHeaderByte((byte)96);
        myNetLayer.send(p,false);
    }

    private void ABORT_response(BACnetPacket p)
    {
        p.setDestinationAddress(p.getSourceAddress());
        p.writeHeaderByte(p.receivedInvokeID);
        // PDU type: abort
        p.writeHeaderByte((byte)112);
        myNetLayer.send(p,false);
    }

    private void UNCONF_SERV_indication(BACnetPacket p) throws CommException
    {
        p.receivedServiceChoice=p.readByte();
        try
        {
            myDevice.unconfirmed_indication(p,myProtocol);

        }
        catch(BACnetException e)
        {
            respondNegatively(p,e.reason);
        }
    }

    private void SEGMENT_ACK_indication(BACnetPacket p) throws CommException
    {
        // abort: segmentation not supported
        if(p.receivedSEG) throw new BACnetException((short)25860);
    }

    private void SEGMENT_ACK_request(BACnetPacket p) throws  CommException
    {
        p.writeHeaderByte(p.receivedWindowSize);
        p.writeHeaderByte(p.receivedSequenceNo);
        p.writeHeaderByte(p.receivedInvokeID);
        // PDU type: segment ack
        p.writeHeaderByte((byte)64);
        myNetLayer.send(p,false);
    }

    private void CONF_SERV_response(BACnetPacket p,boolean resultType)
    {
        byte pduType;

        // A false resultType gives error (80). Otherwise a one-byte body gives simple ack (32),
        // and anything larger gives complex ack (48).
        if(!resultType)
        {
           pduType=80; // error
        }
        else
        {
            if(p.getPacketSize()==1)
            {
                pduType=32; // simple ack
            }
            else
            {
                pduType=48; // complex ack
            }
        }

        if(p.getDestinationAddress()==null)
        {
            p.setDestinationAddress(p.getSourceAddress());
        }

        try
        {
            p.writeHeaderByte(p.receivedInvokeID);
            p.writeHeaderByte(pduType);

            // The limit is checked after both header bytes are added, so they count toward the
            // size the requester said it accepts. An oversize reply becomes an abort instead.
            if(p.getPacketSize()> BACnet.maxResponseTranslationArray[p.receivedMaxResp])
            {
                // abort: segmentation not supported
                throw new BACnetException((short)25860);

            }

            myNetLayer.send(p,false);
        }
        catch(CommException e)
        {
            if(trace.general)
                trace.error("CONF_SERV_response: responding negatively to module " +
                        p.getSourceAddress() + ".  Reason: " + e.getReason(), e);
            e.logError("Cannot support request from module " +
                            p.getSourceAddress() + ".  Failure Reason: " + e.getReason());
            respondNegatively(p, e.getReason());

        }

    }

    private void CONF_SERV_indication(BACnetPacket p) throws CommException
    {
        p.receivedServiceChoice=p.readByte();
        try
        {
            // A BACnetException from the device is answered here. Other CommExceptions go up to
            // processReceived.
            myDevice.confirmed_indication(p,myProtocol);
        }
        catch(BACnetException e)
        {
            respondNegatively(p,e.reason);
        }
    }

    protected void respondNegatively(BACnetPacket p,short reason)
    {
        p.setDestinationAddress(p.getSourceAddress());
        // The body is replaced with a fresh 100-byte ASNBuffer and the write pointers are reset,
        // so any partial response already written is discarded before the negative reply is built.
        p.setBuffer(new ASNBuffer(100));
        p.resetWritePointers();
        try
        {
            // high byte of reason is the error class
            switch(reason>>8)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    p.writeByte(p.receivedServiceChoice);
                    p.encodeError(-1,reason);
                    this.CONF_SERV_response(p,false);
                    break;
                case 101: // abort
                    p.writeByte((byte)reason);
                    this.ABORT_response(p);
                    break;
                case 102: // reject
                    p.writeByte((byte)reason);
                    this.REJECT_response(p);
                    break;
                default:
                    //ignore other errors.
            }
        }
        catch(CommException e)
        {
            String msg="Internal error occurred while attempting to respond negatively to a module.";
            if(trace.general)
                trace.error(msg, e);
            e.logError(msg);

        }



    }

}
