package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.comm.MediaType;

import java.net.InetAddress;

public class BACnetDataLinkIP extends DataLinkIP implements BACnetDataLink
{
	private static final CJTrace trace = new CJTrace(BACnetDataLinkIP.class);
	
	// Information needed to manage Foreign Device (FD) Registration
	private Address fdRegistration = null; 
	private int BVLCretries;
	private int BVLCtimeout;
	private int savedFDTimeout;
	
	/**
	 * Timed event that repeats foreign device registration every savedFDTimeout. After no response
	 * it still reschedules. Any other CommException does not reschedule, so the event stops.
	 */
	private TimedEvent registerFDRunnable = new TimedEvent() {
		public void run() {
			if (fdRegistration != null) {
				int interval = savedFDTimeout;
				try {
					reregisterForeignDevice(fdRegistration, interval);
					reschedule(interval); // schedule the next registration
				} catch (CommNoResponseException ex) {
					// TODO: Handle the case of no response.
					reschedule(interval);
					
				} catch (CommException e) {
					final String msg = "Could not register as FD to address " + fdRegistration.toString(MediaType.BACNET_IP);
					if (trace.general) trace.error(msg, e);
					CommEnvironment.writeBACnetDebugError(msg + " Error: " + e.getMessage(), e);
					e.logError("Foreign Device registration failed for " + 
							fdRegistration.toString(MediaType.BACNET_IP) + ".  Timed event will be stopped");
				}
			}
		}

		public String getName()
		{
			return "Register with Foreign Device " + fdRegistration.toString(MediaType.BACNET_IP);
		}
	};
	
    /**
     * Constructor.
     * 
     * @param port				Specifies the IP port number that should be used.
     * @param localAddress		Specifies the local IP address that the controller 
     * 							should be bound to.
     */
	public BACnetDataLinkIP(int port, Address localAddress) {  
		super(port, localAddress);
	}
	
	@Override
	protected Packet createPacket(byte[] buffer, int len) {
		return new BACnetPacket(buffer, len);
	}

	/////////////////////
	/// Incoming Packets
	/////////////////////
	private boolean isMyTypePacket(Packet genericPacket) {
		BACnetPacket p = (BACnetPacket)genericPacket;
		try {
			// 0x81 is the BVLL type for BACnet/IP. Reading it consumes the byte, so process()
			// continues at the function byte.
			if (p.readByte() == (byte) 0x81) {
				return true;
			} else {
				if (trace.detail) trace.info("First byte does not equal 0x81");
				return false;
			}
		} catch (CommException e) {
			return false;
		}
	}
	
	private IDLNotify myNotification = null;

	/**
	 * BVLC exchanges are serialized on this lock, so a second registerWaiting call cannot
	 * replace a waiter that is still active.
	 */
	private final Object bvlcLock = new Object();

	/**
	 * Registers the object that must be notified when
	 * an acknowledge is returned from the module.
	 *  
	 */
	private void registerWaiting(IDLNotify notifyObject)
	{
		myNotification = notifyObject;
	}
	
	@Override
	protected void process(Packet p) {
		if (!isMyTypePacket(p)) {
			return;
		}

        try {
        	byte type = p.readByte();
        	((BACnetPacket)p).setBVLCType(type);
        	byte size1 = p.readByte();
        	byte size2 = p.readByte();
        	int size = size1 + (size2>>8);
        	
        	// add input info
        	DLObservable.addIn(p.getBuffer().getBufferSize());
        	
        	switch (type) {
        		case BACnet.BVLC_RESULT:
        		case BACnet.BVLC_READ_BROADCAST_DISTRIBUTION_TABLE_ACK:  // Read-BDT-Ack
        		case BACnet.BVLC_READ_FOREIGN_DEVICE_TABLE_ACK:  // Read-FDT-Ack
        			if (trace.verbose) trace.info("BVLC ACK or RESULT");
        			if (myNotification != null) {
        				// Results are stored before notify so the woken sender sees the packet.
        				// Clearing myNotification means only the first ack reaches a waiter; later
        				// acks are dropped until a new request registers.
        				synchronized(myNotification) {
	        				myNotification.setResults(p);
	        				myNotification.notify();
	        				myNotification = null;
        				}
        			}
        			break;
        		case BACnet.BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE: // Write-BDT
        		case BACnet.BVLC_READ_BROADCAST_DISTRIBUTION_TABLE: // Read-BDT
        		case BACnet.BVLC_REGISTER_FOREIGN_DEVICE: // RegisterForeignDevice
        		case BACnet.BVLC_READ_FOREIGN_DEVICE_TABLE: // Read-FDT
        		case BACnet.BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY: // DeleteForeignDeviceTableEntry
        		case BACnet.BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK: // Distribute-Broadcast-To-Network
        			// We are obligated to return an error here.
        			sendBVLCNak(p);
        			break;
        		case BACnet.BVLC_FORWARDED_NPDU: // Forwarded-NPDU
        			// adjust sender Address to be original address.
        			byte[] address = p.getBuffer().readBytes(6);
        			BACnetAddress newAddress = new BACnetAddress(0, address);
        			p.setSourceAddress(newAddress);
        			super.process(p);
        			break;
        		case BACnet.BVLC_ORIGINAL_UNICAST_NPDU: // Original-Unicast-NPDU
        		case BACnet.BVLC_ORIGINAL_BROADCAST_NPDU: // Original-Broadcast-NPDU
        			super.process(p);
        			break;
        	}
        } catch (CommException e) {
        	System.out.println("TEMP: Error occurred while processing DL message. " + e);
        }	
	}

	/////////////////////
	/// Outgoing Packets
	/////////////////////
	private void addDataLinkInfoToPacket(BACnetPacket p) {
		// Header bytes are written last-to-first so the frame starts 0x81, function, length high,
		// length low. The length includes the 4 header bytes: a 20-byte payload gives 24, written
		// as 0x00 0x18.
		int size = p.getPacketSize();
		
		// add size of header
		size += 4;

		p.writeHeaderByte((byte) size);	      // size
		p.writeHeaderByte((byte) (size >> 8));  // size
		p.writeHeaderByte(p.getBVLCType()); 	 // BVLC function
		p.writeHeaderByte((byte) 0x81);	     // BVLL type
	}
	

	@Override
	public void start(String name, BACnetProtocol protocol)
	{
		// Kind of ugly but get the timeout and retry values out of
		// the protocol.
		this.BVLCretries = protocol.getClientRetries();
		this.BVLCtimeout = protocol.getConfirmedRequestTimeout();
		super.start(name);
	}
	
	
	@Override
	public boolean isHalfRouter() {
		return false;
	}
	
	@Override
	public void send(BACnetPacket p) {
		DLObservable.addOut(p.getBuffer().getBufferSize());

		// When registered as a foreign device, an Original-Broadcast-NPDU (0x0B) is sent to the
		// BBMD as a unicast Distribute-Broadcast-To-Network (0x09) instead. The caller's packet p
		// is also relabelled 0x09, before the clone is taken.
		if ((this.fdRegistration != null)
				&& (p.getBVLCType() == BACnet.BVLC_ORIGINAL_BROADCAST_NPDU)) {
			p.setBVLCType((byte)BACnet.BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK);
			BACnetPacket newPacket = (BACnetPacket)p.clone();
			newPacket.setDLDestinationAddress(this.fdRegistration);
			addDataLinkInfoToPacket(newPacket);
			super.send(newPacket);		
		} else {
			addDataLinkInfoToPacket(p);
			super.send(p);
		}
	}

	@Override
	public Address convertInetAddressToAddress(InetAddress ia, byte[] subnetMask, int port)
	{
		// BACnet/IP MAC is the 4-byte IPv4 address followed by the port, high byte first; port
		// 47808 (0xBAC0) gives 0xBA 0xC0.
		byte[] mac = new byte[6];
		System.arraycopy(ia.getAddress(), 0, mac, 0, 4);
		mac[4] = (byte) ((port>>8) & 0xFF);	// port high byte
		mac[5] = (byte)  (port & 0xFF);		// port low byte
		return new BACnetAddress(0, mac, subnetMask);
	}
	
	////////////////////////
	//    BVLC Messages 
	////////////////////////
	Buffer readBBMDTable(Address toAddress) throws CommException {
		BACnetPacket packet = BACnetPacket.createDLPacket();

		packet.setDLDestinationAddress(toAddress);
		
		// set up for the read-bdt message
		packet.setBVLCType((byte)BACnet.BVLC_READ_BROADCAST_DISTRIBUTION_TABLE);
		
		return sendBVLCMessageAndWaitWithRetries(packet);
	}

	void writeBBMDTable(Address toAddress, Buffer buffer) throws CommException {
		BACnetPacket packet = BACnetPacket.createDLPacket(buffer.getBufferSize()+10);
		
		packet.setDLDestinationAddress(toAddress);
		
		// set up for the write-bdt message
		packet.setBVLCType((byte)BACnet.BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE);
		
		packet.putBuffer(buffer);
		
		sendBVLCMessageAndWaitWithRetries(packet);
	}

	/**
	 * A NAK (BACnetClientException) propagates. Any other CommException, including no response, is
	 * ignored and the periodic re-registration is still scheduled. Only the first call schedules
	 * the event; later calls just update savedFDTimeout.
	 */
	void registerForeignDevice(Address addr, int timeout) throws CommException {

		try {
			savedFDTimeout = timeout;
			reregisterForeignDevice(addr, timeout);
		} catch (BACnetClientException ex) {
			ex.addInfo("Foreign Device registration failed for " + 
					addr.toString(MediaType.BACNET_IP) + 
					".  Registration timed event will not continue to run.");
			throw ex;
		} catch (CommException e) {}
		
		// Only the first time, save the remote (BBMD) address for later use
		if (fdRegistration == null) {
			fdRegistration = (Address)addr.clone();
			
			registerFDRunnable.schedule(timeout/1000);
		}		
	}
	
	private void reregisterForeignDevice(Address addr, int timeout) throws CommException {

		BACnetPacket packet = BACnetPacket.createDLPacket();

		// set up for the FDR message
		packet.setBVLCType((byte)BACnet.BVLC_REGISTER_FOREIGN_DEVICE);  
		
		// Set the address
		packet.setDLDestinationAddress(addr);
		
		// add timetolive data
		packet.writeByte((byte)(timeout>>8));
		packet.writeByte((byte)timeout);

		sendBVLCMessageAndWaitWithRetries(packet);
	}
	
	Buffer readForeignDeviceTable(Address addr) throws CommException {
		BACnetPacket packet = BACnetPacket.createDLPacket();
		
		// set up for the read fdt message
		packet.setBVLCType((byte)BACnet.BVLC_READ_FOREIGN_DEVICE_TABLE);  
		
		packet.setDLDestinationAddress(addr);
		
		return sendBVLCMessageAndWaitWithRetries(packet);
	}
	
	void deleteForeignDeviceTableEntry(Address addr) throws CommException {

		// Does nothing unless registered. The event is unscheduled first so it cannot re-register
		// after the delete. The remembered BBMD is cleared even if the delete request fails.
		if (fdRegistration != null) {
			// Unschedule the reregister runnable
			registerFDRunnable.unschedule();
			
			// Build the buffer that fills in the ip address and port
			Buffer buffer = new Buffer(6);
			byte[] mac = getAddress().getMacAddress();
			
			buffer.writeBytes(mac, 0, 6);

			BACnetPacket packet = BACnetPacket.createDLPacket();

			// set up for the delete-fdt-entry message
			packet.setBVLCType((byte)BACnet.BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY);
		
			// Set the address
			packet.setDLDestinationAddress(addr);
			
			packet.putBuffer(buffer);

			try {
				sendBVLCMessageAndWaitWithRetries(packet);
			} catch (CommException e) {
				if (trace.general) trace.error("Could not remove as FD device " + addr.toString(MediaType.BACNET_IP));
			}		
			
			// Remove the remembered address
			fdRegistration = null;
		}		
	}
	
	private void sendBVLCNak(Packet packet) throws CommException {
		BACnetPacket newpacket = BACnetPacket.createDLPacket();
		newpacket.setDLDestinationAddress(packet.getSourceAddress());
		
		newpacket.setBVLCType((byte) BACnet.BVLC_RESULT);
		
		// send two byte error code
		newpacket.writeByte((byte) 0x00); // first byte
		switch(((BACnetPacket) packet).getBVLCType()) {
			case BACnet.BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE: newpacket.writeByte((byte)0x10); break;
			case BACnet.BVLC_READ_BROADCAST_DISTRIBUTION_TABLE: newpacket.writeByte((byte)0x20); break;
			case BACnet.BVLC_REGISTER_FOREIGN_DEVICE: newpacket.writeByte((byte)0x30); break;
			case BACnet.BVLC_READ_FOREIGN_DEVICE_TABLE: newpacket.writeByte((byte)0x40); break;
			case BACnet.BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY: newpacket.writeByte((byte)0x50); break;
			case BACnet.BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK: newpacket.writeByte((byte)0x60); break;
		}
		
		send(newpacket);
	}
	
	//////////////////////////////////////////////////
	// Helper classes and methods for BVLC messages
	//////////////////////////////////////////////////
	private Buffer sendBVLCMessageAndWaitWithRetries(BACnetPacket packet) 
			throws CommNoResponseException, BACnetClientException {
		BVLCMessageNotify myAck = new BVLCMessageNotify();

		// Locking myAck before registering and sending means the receive thread cannot call notify
		// before this thread is waiting. Otherwise a fast ack could be missed.
		synchronized(bvlcLock) {
		synchronized(myAck) {
			registerWaiting(myAck);
			
			
			for (int i = 0; i < BVLCretries; i++) {
				// Each attempt sends a clone because send() writes the BVLC header into the packet
				// it is given. Resending the same object would stack headers.
				send((BACnetPacket)packet.clone());

				try {
					// wait can also return on timeout or interrupt, so the loop checks
					// myAck.packet rather than assuming a reply arrived.
					myAck.wait(BVLCtimeout);
				} catch (java.lang.InterruptedException e) {}

				if (myAck.packet != null) {
					break;
				}
			} //  end loop for each retry
		
			if (myAck.packet == null) {
				throw new CommNoResponseException("Module failed to respond to BVLC message after " + BVLCretries + " " +
						"attempts in " + BVLCtimeout + " millis. ");
			}

			// Check if result message is ACK or NAK
			if (myAck.isNak()) {
				final String msg = "Response from module was NAK with code=0x" + Integer.toHexString(myAck.getErrorCode()) + ".";
				if (trace.detail) trace.info(msg);
				throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, msg);
			}
		
			// must be an ACK, return response data
			return myAck.packet.getBuffer();
		}
		}
	}
	
	class BVLCMessageNotify implements IDLNotify {
		BACnetPacket packet = null;
		int errorCode = 0;
		
		@Override
		public void setResults(Object result) {
			this.packet = (BACnetPacket)result;
		}

		public int getErrorCode() {
			return this.errorCode;
		}
		
		/**
		 * Only a BVLC-Result (type 0) with a nonzero result code counts as a NAK. Read-BDT-Ack and
		 * Read-FDT-Ack are always ACKs.
		 */
		public boolean isNak() {
			try {
				if (packet.getBVLCType() != BACnet.BVLC_RESULT) {
					return false;
				}

				byte result1 = packet.getBuffer().readByte();
				byte result2 = packet.getBuffer().readByte();
				// Result code is two bytes, high byte first.
				int result = (result1<<8) + result2;
				
				if (result == 0) {
					return false;
				}
				
				errorCode = result;
				
				if (trace.detail) {
					trace.info("BVLC request failed.  Result=" + result);
				}
			} catch (CommException e) {
				errorCode = 99;
				if (trace.general) {
					trace.error("BAD BVLC Message reply " + e);
				}

			}

			return true;
		}
		
	}

	@Override
	public void DL_CONNECT_request() {
		// Not used for IP
	}
	
	@Override
	public void DL_DISCONNECT_request() {
		// Not used for IP
	}

}
