package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.NetLayer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * Sits between the data link and application layers: incoming packets are acked, filtered and
 * handed on, and outgoing ones go straight to the data link.
 */
public class CcnNetLayer 
    extends NetLayer 
{

    private static final CJTrace trace = new CJTrace(CcnNetLayer.class);
    
    private CcnDataLink myDataLink;
    private CcnAppLayer myAppLayer;
    private CcnProtocol myProtocol;
    
    /**
     * Wires this layer to the data link and application layers of the given protocol.
     */
    protected void init( CcnProtocol protocol )
    {
    	this.myDataLink = protocol.getDataLink();
    	this.myAppLayer = protocol.getAppLayer();
    	this.myProtocol = protocol;
    	super.init();
    }

    @Override
    public void start(String name) 
    {
    	super.start(name);
    }
    
    /**
     * Stops <code>NetLayer</code> from running.
     */
    @Override
    public void close()
    {
    	// The data link is closed before the base layer and then dropped; any later call that
    	// reaches the data link fails with NullPointerException.
    	myDataLink.close();
        super.close();
        myDataLink=null;
    }
        
    /**
     * Gets the message from the receive queue of the data link layer
     * and processes it as an incoming request.
     */
    @Override
    protected void checkReceiveQueue()
    {
        // Waits up to 1000 on the data link queue; a null result just means nothing arrived in
        // that time.
        final Packet p = myDataLink.checkQueue(1000);
        if (p==null){
            return; //no message for us
        } else {
            if (p instanceof CcnPacket){
                processIncomingMessage((CcnPacket)p);
            } else {
                if(trace.on) trace.error("Incoming packet is not of type CcnPacket. "+p);
            }
        }
    }

    // Sends message on to the Data Link Layer
	@Override
    protected void processOutgoingMessage(Packet p)
	{
		myDataLink.send(p);
	}

	
    /**
     * Called when a packet has been received
     * Analyzes message format and determines if handshake is necessary
     */
    private void processIncomingMessage(CcnPacket p) 
    {
    		
    	try {

            // Destination addresses above 0xF0 count as broadcasts here and in the checks below.
            if (p.getDestAddr() > 0xf0)
    			myProtocol.getStatGroup().updateBroadcast();

    		byte ack=p.peekByte();

    		// Codes 6 and 21 are handled as requests for the application layer after the sender
    		// checks below.
    		if (ack==6 || ack==21){
    			//  acknowledgement received:
    			
    			//		Ignore it if not destined to this controller
    			if (p.getDestAddr()!=myDataLink.getMyElementNumber()){
    				return; 
    			}
    			
    			// 		No need to respond to incoming requests
    			//		sent from myself on the local bus (241)
    			if (p.getSourceBus()==241 && p.getSourceAddr()==241){
    				return;
    			}
    			
                //          Deny unknown sender(s) on foreign buses
    			if (p.getSourceBus()!=0){
        			// The denial still falls through to giveToAppLayer, so the packet is delivered
        			// either way.
        			myDataLink.sendAck( p, (byte)2, 0x40 );
                } else { 
        			//		Deny unknown sender (not defined in ROUTETAB)
                    CcnAddressBinding cab = myProtocol.getAddressBinding((byte) p.getSourceAddr(),0);
        			if (cab==null) {
            			myDataLink.sendAck( p, (byte)2, 0x40 );
        			}
                }
                giveToAppLayer(p);
                
            } else if (ack==12){
    			// A packet addressed both to this element and as a broadcast cannot happen, since
    			// the own element number is compared separately, so at most one ack is sent here.
    			if(p.getDestAddr()==myDataLink.getMyElementNumber()){ // ping
    				myDataLink.sendAck(p, (byte)0x06, 0 );
    			}
    			if (p.getDestAddr() > 0xf0) { // MUST ACK broadcasts
    				myDataLink.sendAck(p, (byte)0x06, 0 );
    			}
    			
    			processNetworkLayerMessage(p);
    			
    		} else if(ack==30){
        		//	All messages sent to this controller already passed:
        		if (p.getDestAddr() > 0xf0) {
    				//	it is a broadcast message
    				//	RS type messages must be ACKed in broadcast mode
    				myDataLink.sendAck( p, (byte)0x06, 1 );
    			}
            }
    		
    	} catch (CommException e) {
    		CommEnvironment.writeCcnDebugError("Network Layer could not process incoming message. ", e);
		}
    }

    
    private void processNetworkLayerMessage(CcnPacket p)
    {
    	CcnBuffer resultbuf=(CcnBuffer)p.getBuffer();
        try {

        	// Keep statistics
            myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());

            
        	byte ack=resultbuf.readByte();
            if (ack==12){
                int i=1;//offset
                // Block 0xFF of table 1603 is used as a template to test whether the incoming
                // write is the ROUTETAB block.
                CcnBlock block=CcnClientHelper.getBlock( 0xFF, CcnTableType.ROUTE_TABLE );
                block.setBuffer( resultbuf );
                if ((block.getBlockNumber()&0xFF)==0xFF
                		&& "ROUTETAB".equals(block.getTableName())) {
                	// Old bindings are dropped before the new table is read, so entries absent
                	// from the new table disappear.
                	myProtocol.cleanAddressBindings();
		            if(trace.on) trace.info("ROUTETAB received. Use detail mode to view each entry.");
		            // Entries are six bytes each and numbered from 1; numbering stops below 0xF0
		            // because higher addresses are broadcasts.
		            while(resultbuf.hasMore() && i<0xF0) { // sets in the address binding hashtable
	    	            byte[] mac=resultbuf.readBytes( 6 );
	    	            CcnAddressBinding addrBinding=new CcnAddressBinding((byte)i,mac);
	    	            // An entry whose first byte is zero is taken as empty and gets no binding,
	    	            // but its number is still used up.
	    	            if (mac[0]!=0) { // put in binding if not empty
	    	            	myProtocol.addAddressBinding(addrBinding);
	    		            if(trace.detail){
	    		    			trace.info("Element " 
	    		    					+(i)+": "
	    		    					+(0xff&mac[0])+"."
	    		    					+(0xff&mac[1])+"."
	    		    					+(0xff&mac[2])+"."
	    		    					+(0xff&mac[3])
	    		    					+":0x"
	    		    					+CJIO.toHex(mac[4],2)
	    		    					+CJIO.toHex(mac[5],2)
	    		    			);
	    		            }

	    	            }
	    	            i++;
		            }
		            // Listeners are notified even when the table had no usable entries.
		            notifyListeners(StackListener.ROUTE_TABLE, null); // notify ROUTETAB change
                } else {
                	if(trace.on) trace.info("Incoming write table ignored. "
                			+"(TableName:Number.block)="
                			+block.getTableName()+":"
                			+block.getTableNumber()+"."
                			+block.getBlockNumber()
                	);
                }
            } else {
            	if(trace.on) trace.info("Ignoring incoming request of type :"+CJIO.toHex(ack,1));
            	CommEnvironment.writeCcnDebugError(
            			"Ignoring incoming request of type :"+CJIO.toHex(ack,1), null);
            }
        } catch (CommException e) {
    		CommEnvironment.writeCcnDebugError("Incoming request caused error:", e);
        }
    }

	private void giveToAppLayer(CcnPacket p)
    {
        myAppLayer.processReceived(p);
    }

}
