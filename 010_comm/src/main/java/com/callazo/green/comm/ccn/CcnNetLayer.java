package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.NetLayer;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Network Layer for a CCN protocol stack.
 * This implementation does little more than pass messages between the data link and application
 *  layers.
 */
public class CcnNetLayer extends NetLayer
{
 	private static final CJTrace trace = new CJTrace(CcnNetLayer.class);

    private CcnDataLink myDataLink;
    private CcnAppLayer myAppLayer;
    private CcnProtocol myProtocol;

    /**
     * initilizes this netlayer by getting a reference to the data link and app layer.
     * @param protocol The initialized Protocol
     */
    protected void init(CcnProtocol protocol)
    {
        myDataLink = protocol.getDataLink();
        myAppLayer = protocol.getAppLayer();
        myProtocol = protocol;
        super.init();
    }

    /**
     * starts this protocol
     * @param name the name of this protocol
     */
    @Override
	public void start(String name)
    {
        super.start(name);
    }

    /**
     * Closes this instance of the Protocol and all resources.
     */
    @Override
	public void close()
    {
        myDataLink.close();
        super.close();
        myDataLink = null;
    }

    /**
     * Checks the receive queue for an incoming message. If a message is found,
     * it is processed.
     */
    @Override
	protected void checkReceiveQueue()
    {
        // Waits up to 1000 on the data link queue, so each call returns even when no packet
        // arrives.
        Packet p = myDataLink.checkQueue(1000);
        if(p != null)
        {
            if (p instanceof CcnPacket)
            {
                processIncomingMessage((CcnPacket)p);
            }
            else if(trace.on)
            {
                //Make sure packet is of type CcnPacket before processing
                trace.error("Incoming packet is not of type CcnPacket. " + p);
            }

        }

    }

    /**
     * Given the packet, process the message on the network.
     * @param p the packet to send
     */
    @Override
	protected void processOutgoingMessage(Packet p)
    {
        myDataLink.send(p);
    }

    /**
     * Process an incoming message
     * @param p the packet that is received
     */
    private void processIncomingMessage(CcnPacket p)
    {
        try
        {
           int destAddr = p.getDestAddr();

           int myElementNumber = myDataLink.getMyElementNumber();

            //Count broadcasts
            if(destAddr > 240)
            {
                myProtocol.getStatGroup().updateBroadcast();
            }

            byte ack = p.peekByte();

            switch(ack)
            {
                case 6:
                case 21:
                    //First, check if message is meant for this ccn address.
                    if(destAddr != myElementNumber)
                        return;

					//ignore requests from broadcast sources
					if (CcnClientHelper.isBroadCast(p.getSourceBus(), p.getSourceAddr() ) )
					{
						break;
					}

                    //Next, check if this came from a gateway
                    if(p.getSourceBus() != 0)
                    {
                        myDataLink.sendAck(p, (byte)2, 0x40);
                    }
                    else
                    {
                        CcnAddressBinding cab = myProtocol.getBindingTable().getBinding(
                            (byte)p.getSourceAddr());

                        if(cab == null)
                        {
                            //Send NAK for silent busy
                            myDataLink.sendAck(p, (byte)2, 0x40);
                        }
                    }

                    giveToAppLayer(p);
                    break;
                case 12:
                    // Code 12 is acknowledged when addressed to this element or broadcast, and
                    // processNetworkLayerMessage runs in every case.
                    if(destAddr == myElementNumber)
                    {
                        myDataLink.sendAck(p, (byte)6, 0);
                    }
                    if(destAddr > 240)
                    {
                        myDataLink.sendAck(p, (byte)6, 0);
                    }
                    processNetworkLayerMessage(p);
                    break;
                case 30:
                    //If the desc address is a broadcast, respond.
                    if(destAddr > 240)
                    {
                        myDataLink.sendAck(p, (byte)6, 1);
                    }
                    break;
            }

        }
        catch (CommException e)
        {
        	CommEnvironment.writeCcnDebugError("Network Layer could not process incoming message. ", e);
        }
    }

    /**
     * Handles table writes addressed to the network layer, such as the routing table from a gateway.
     * @param p the packet received on the ccn network.
     */
    private void processNetworkLayerMessage(CcnPacket p)
    {
        CcnBuffer resultbuf = (CcnBuffer)p.getBuffer();
        try
        {
            myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());
            byte ack = resultbuf.readByte();
            if( ack == 12)
            {
                // Entries take 6 bytes each, and counter runs 1 to 239, so the element number
                // equals the entry position; entries whose first byte is zero are left out, but
                // the counter still advances.
                int routingSize = 240;
               CcnBlock block = CcnClientHelper.getBlock(255, 1603);
               block.setBuffer(resultbuf);

               if( ((block.getBlockNumber() & 0x00ff) == 255) && "ROUTETAB".equals(block.getTableName()))
               {
                        int counter = 1;
                        CcnAddressBindingMap bindingTable = myProtocol.getBindingTable();
                        List<CcnAddressBinding> list = new ArrayList<CcnAddressBinding>();
						if (trace.on)
							trace.info("ROUTETAB received. Use detail mode to view each entry.");
                        while(resultbuf.hasMore() && counter < routingSize)
                        {


                            byte[] mac = resultbuf.readBytes(6);

                            CcnAddressBinding addrBinding = new CcnAddressBinding( (byte)counter,
                                                    new Address(mac, null));
                            if(mac[0] != 0)
							{
								list.add(addrBinding);

								if (trace.detail)
									trace.info("Element " + counter + ": " + ((char)mac[0] & 0xff) + "." + ((char)mac[1] & 0xff) + "." + ((char)mac[2] & 0xff) + "." + ((char)mac[3] & 0xff) + ":0x" + CJIO.toHex(mac[4], 2) + CJIO.toHex(mac[5], 2));
							}
                            counter++;
                        }
                        // The gateway list replaces the routing bindings, then listeners are told
                        // with code 6.
                        bindingTable.setRoutingTableFromGateway(list);
                        notifyListeners(6, null);
               }
               else
               {
                        if(trace.on)
                            trace.info("Incoming write table ignored. (TableName:Number.block)=" +
                                block.getTableName() + ":" + block.getTableNumber() + "." + block.getBlockNumber());

               }
            }
            else
            {
                if(trace.on)
                    trace.info("Ignoring incoming request of type :" + CJIO.toHex(ack, 1));
                CommEnvironment.writeCcnDebugError("Ignoring incoming request of type :" + CJIO.toHex(ack, 1), null);
            }
        }
        catch (CommException e)
        {
            CommEnvironment.writeCcnDebugError("Incoming request caused error:", e);
        }
    }

    /**
     * Gives a message to the application layer.
     * @param p the packet that was received and is valid for this node
     */
    private void giveToAppLayer(CcnPacket p)
    {
        myAppLayer.processReceived(p);
    }

}
