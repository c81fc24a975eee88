package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;

/**
 * Lower communication layer used by the CMnet protocol to move packets
 * to and from the network.
 */
public interface CMnetDataLink {
	
	/**
	 * Sends the packet to its destination.
	 * 
	 * @param packet CMnetPacket to be sent to its destination.
	 */
	void send(CMnetPacket packet);
	
	/** 
	 * Shuts the data link down, releasing its resources.
	 */
	void close();
	
	/**
	 * @return Address of this data link
	 */
	Address getAddress();
		
	/**
	 * Checks whether incoming data is available and returns it.
	 * @param timeout Time in millis to check the queue for the packet
	 * @return the received packet
	 */
	Packet checkQueue(int timeout);
	
	/**
	 * Starts the lower network communication layer.
	 * 
	 * @param p This is the connection name
	 */ 
	void start(String p);
	
	/**
	 * Initializes the data link with the resources it needs.
	 * 
	 * @throws CommException upon initialization problems
	 */
	void init() throws CommException;
	
	/**
	 * Indicates whether or not the data link is running
	 */
	boolean isAlive();
	
	
}
