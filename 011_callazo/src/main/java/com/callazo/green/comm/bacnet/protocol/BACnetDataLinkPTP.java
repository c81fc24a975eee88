package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommTrace;
import com.callazo.green.comm.DataLinkSerial;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.common.trace.SystemOutTraceListener;

import java.util.Iterator;
import java.util.List;

import gnu.io.SerialPort;

public class BACnetDataLinkPTP extends DataLinkSerial implements BACnetDataLink {
	private static final CJTrace trace = new CJTrace(BACnetDataLinkPTP.class);
	
	RingBuffer ringBuffer = new RingBuffer(2048);
	public static String TRIGGER = "BACnet\r";
	
	BACnetAddress myAddress = null;
	BACnetAddress dummyAddress = new BACnetAddress(0, new byte[1]);
	
	// Used for client side connection only to connect to a specific device
	private String connectPassword;

	// Our own name
	private String name;
	
	
	private PTPHelper ptpHelper = null;
	
	// Set when a read ended with an escape byte whose data byte is still to come
	private boolean escapePending = false;
	
	/**
	 * Constructor without a serial port.
	 * @param addr	the address of this data link
	 */
	public BACnetDataLinkPTP(BACnetAddress addr) {  
		// No serial port here. start() must run before close(), send() or connect requests, since
		// ptpHelper stays null until then.
		super((gnu.io.SerialPort)null);
		myAddress = addr;
	}

	/**
	 * Constructor for the client side connection
	 * @param port		the serial port to use
	 * @param addr		the address of this data link
	 * @param password	the password used when connecting
	 */
	public BACnetDataLinkPTP(SerialPort port, BACnetAddress addr, String password) {
		super(port);
		myAddress = addr;
		connectPassword = password;
	}

	@Override
	public boolean isAlive() {
		return true;
	}
	
	@Override
	public Address getAddress() {
		return myAddress;
	}
	 
	@Override
	public void close()
	{
		super.close();
		
		// Stop the PTP helper
		ptpHelper.stop();
	}
	
	@Override
	public void start(String name, BACnetProtocol protocol)
	{
		super.start(name);
		
		this.name = name;
		ptpHelper = new PTPHelper(this, connectPassword);
		ptpHelper.start();
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	protected Packet createPacket(byte[] buffer, int len) 
	{
		throw new UnsupportedOperationException("");
	}

	private PTPPacket createPacket() throws RingBufferException 
	{
		PTPPacket packet = PTPPacket.loadPacketHeader(ringBuffer);
		
		if (!packet.isReceivedHeaderValid())
		{
			if (trace.verbose) trace.info(">>> Invalid header in packet. <<<<");
			return null;
		}
		
		if (packet.dataLength == 0)
		{
			packet.complete = true;
			return packet;
		}
	
		// A full frame needs dataLength data bytes plus two more after them; dataLength 10 needs
		// 12 available.
		if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2)
		{
			packet.loadPacketData(ringBuffer);
			
				if (packet.isReceivedDataValid())
			{
				packet.complete = true;
			} else {
				if (trace.verbose) trace.info(">>>> Invalid data in packet. <<<<");
				return null;
			}		
			
		}
		else
		{
			if (trace.verbose) trace.info("Found valid header but not enough data ... read again.");
			// If we found a packet header but not enough data
			// then set the read position to reread that header again.
			ringBuffer.resetReadLocation(6);
			return null;
		}		
	
		return packet;
	}
	
	@Override
	public boolean isHalfRouter() {
		return true;
	}
	
	private void processBytes()
	{
		// 6 bytes is the minimum needed for a header, including the 0x55 0xFF preamble.
		while (ringBuffer.numberBytesAvailable() >= 6) {
			
			PTPPacket packet;

			// While not connected, incoming bytes are scanned for TRIGGER. Once it is found, the
			// connection state machine is told and the remaining bytes wait for the next read.
			if (!this.ptpHelper.csm.isConnected())
			{
				if (trace.detail) trace.info("Not Connected - check for TRIGGER");
				try{
					if (isOpenerFound()) {
						ptpHelper.csm.incomingConnect();
						return;
					}
				} catch (RingBufferException e) {
					CJProduct.logFault("Exception in ring buffer", e);
					return;
				}
			}

			if (trace.verbose) trace.info("Check packet for 55FF");
			try {
				if (isMyTypePacket()) {
					
					try {
						packet = createPacket();

						if (packet != null)
						{
							if (CommTrace.isDetail())
							{
								String msg = "IN(PTP): ";
								CommTrace.info(msg, packet);
							}

							this.ptpHelper.csm.doConnectionStateMachine(packet);
							continue;
						}

					} catch (RingBufferException e) {
						CJProduct.logFault("Exception in ring buffer", e);
					}
					// no complete packet yet, wait for more data
					return;
				} else {
					// Any byte that does not begin a preamble has been consumed, so looping
					// resynchronises on the next byte.
					continue;
				}
			} catch (RingBufferException e) {
				CJProduct.logFault("Exception in ring buffer", e);
				return;
			}
		}
	}
	
	@Override
	protected void assembleData(byte[] readBuffer, int numBytes) {
		// Unescapes serial bytes: 0x10 marks that the next byte has its high bit cleared, so 0x10
		// 0x90 becomes 0x10. XON (0x11) and XOFF (0x13) are dropped.
		byte[] newbuffer = new byte[numBytes];

		// get rid of escape bytes and put results in straight buffer for debugging.
		int newCount = 0;
		for (int i = 0; i < numBytes; i++) {
			
			byte ch = readBuffer[i];
			
			if (escapePending) {
				// escaped byte carried over from the previous read
				escapePending = false;
				newbuffer[newCount] = (byte) ((byte)0x7F & ch);
			} else if (ch == (byte)0x10) {
				if (i + 1 >= numBytes) {
					// escaped byte follows in the next read
					escapePending = true;
					break;
				}
				// escaped byte, advance to next byte and use.
				i++;
				ch = readBuffer[i];
				// now strip high bit and write the byte
				newbuffer[newCount] = (byte) ((byte)0x7F & ch);				
			} else if (ch == (byte)0x11 || ch == (byte)0x13){
				// throw these characters away.
				continue;
			} else {
				newbuffer[newCount] = ch;
			}
			newCount++;
		}
		
		if (CommTrace.isVerbose())
		{
			CommTrace.info("IN(RAW): ", newbuffer);
		}

		try {
			ringBuffer.add(newbuffer, newCount);
		} catch (RingBufferException e) {
			CJProduct.logFault("Failed to add bytes to ring buffer. ", e);
		}	
		processBytes();
	}

	@Override
	protected void process(Packet p) {
		DLObservable.addIn(p.getData().length);
		// data from the one peer of the link comes from its link address, as the connection events do
		if (p.getSourceAddress() == null) p.setSourceAddress(dummyAddress);
		super.process(p);
	}
	
	private boolean isMyTypePacket()  throws RingBufferException {
		if (ringBuffer.getByte() != (byte) 0x55) {
			return false;
		};

		if ( (ringBuffer.getByte() & 0xFF) != 0xFF) {
			// Rewinds one byte so a second byte that is itself 0x55 can start the next preamble
			// check, as in 0x55 0x55 0xFF.
			ringBuffer.resetReadLocation(1);
			return false;
		};

		return true;
	}
	
	private boolean isOpenerFound() throws RingBufferException {
		if ( ringBuffer.numberBytesAvailable() >= TRIGGER.length() )
		{
			if (trace.verbose) trace.info("Looking for TRIGGER");
			if ( ringBuffer.getByte() != (byte)'B')
			{
				ringBuffer.resetReadLocation(1); // throw out the bad byte.
				return false;
			}

			if (trace.verbose) trace.info("Found 'B', looking for more...");

			for ( int i = 1; i < TRIGGER.length(); i++ )
			{
				int ch = ringBuffer.getByte();

				if ( ch != TRIGGER.charAt(i))
				{
					// Rewinds the i bytes read after 'B' so they are scanned again as possible
					// trigger starts.
					ringBuffer.resetReadLocation(i);
					if (trace.verbose) trace.info("Trigger not found because \"" + TRIGGER.charAt(i) + "\" not found." );
					return false;
				}			
			}
			
			if (trace.verbose) trace.info("TRIGGER Found.");
			return true;
		}
		return false;
	}


	
	//////////////////
	// Outgoing Messages
	//////////////////
	@Override
	public void send(BACnetPacket p) {

		// add output info
		DLObservable.addOut(p.getBuffer().getBufferSize());

		this.ptpHelper.transmit(new PTPPacket(p.getData(), p.getBuffer().getBufferSize()));
	}
	
	@Override
	public void DL_CONNECT_request()
	{
    	if (this.ptpHelper.csm.isConnected()) {
    		// TODO - figure out what to do here.
    		return;
    	} else {   		
    		ptpHelper.csm.requestConnect(this.connectPassword);
    	}
	}

	@Override
	public void DL_DISCONNECT_request()
	{
		if (ptpHelper.csm.isConnected())
		{
			ptpHelper.csm.requestDisconnect();
		}
	}

	private BACnetPacket createDummyPacket()
	{
        byte[] bs = new byte[10];
        return new BACnetPacket(bs, 10);
	}
	
	/**
	 * Connection events reach the upper layer as 10-byte dummy packets on receiveQueue. Packet
	 * types are 4 to 7 and the source is always dummyAddress.
	 */
	public void DL_CONNECT_indication() {
		Packet p = createDummyPacket();
		p.setPacketType(Packet.PACKET_TYPE_CONNECT_INDICATION);
		if (trace.verbose) trace.info("DL_CONNECT_INDICATION");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}
	
	public void DL_CONNECT_confirm() {
		Packet p = createDummyPacket();
		p.setPacketType(Packet.PACKET_TYPE_CONNECT_CONFIRM);
		if (trace.verbose) trace.info("DL_CONNECT_CONFIRM");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}
	
	public void DL_DISCONNECT_indication() {
		Packet p = createDummyPacket();
		p.setPacketType(Packet.PACKET_TYPE_DISCONNECT_INDICATION);
		if (trace.verbose) trace.info("DL_DISCONNECT_INDICATION");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}
	
	public void DL_DISCONNECT_confirm() {
		Packet p = createDummyPacket();
		p.setPacketType(Packet.PACKET_TYPE_DISCONNECT_CONFIRM);
		if (trace.verbose) trace.info("DL_DISCONNECT_CONFIRM");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}

	public static void main(String[] args)
	{
		SerialPort serialPort = null;
		CJTrace.addListener(new SystemOutTraceListener());    // print internal logging info to System.out
		CJTrace.setDefaults(CJTrace.DETAIL, null);
		CommTrace.setLevel(CJTrace.DETAIL);
		try
		{
			int deviceInstance = 481699;
			int localNetworkNumber = 889;
			byte[] myMac = new byte[1];
			myMac[0] = 1;
			BACnetAddress myAddress = new BACnetAddress(localNetworkNumber, myMac);

			// Connect to Serial Port
			String portName = System.getProperty("comm.port", "COM1");
			int baudRate = 38400;
			int numDataBits = 8;
			int numStopBits = 1;
			int parity = SerialPort.PARITY_NONE;

			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate,
			                                                    numDataBits, numStopBits, parity);

			BACnetDataLinkPTP dataLink = new BACnetDataLinkPTP(serialPort, myAddress, "abcd");
			BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", BACnetProtocol.DEFAULT_CONFIRMED_REQUEST_TIMEOUT),
			                                             new CJNamedIntValue("retries", 4));
			BACnetDevice device = new BACnetDeviceSpec(deviceInstance, "dev" + deviceInstance, 24, new AddressBindingTable(localNetworkNumber, null));
			protocol.start(device, "BACnetProtocol", dataLink, null, deviceInstance, localNetworkNumber, true);

			// Wait a second and then try sending Establish Connection to Network message
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException ie)
			{
			}
			protocol.getNetLayer().sendEstablishConnectionToNetwork(myAddress, 0xBC23);

			// Wait 4 secconds and try to display address bindings
			try
			{
				Thread.sleep(4000);
			} catch (InterruptedException ie)
			{
			}
			List addrBindings = protocol.getDevice().getAddressBindings();
			System.out.println("Show Address Bindings:");
			Iterator iter = addrBindings.iterator();
			while (iter.hasNext())
			{
				BACnetAddressBinding addrb = (BACnetAddressBinding)iter.next();
				System.out.println(addrb);
			}

			List netBindings = protocol.getDevice().getNetworkBindings();
			System.out.println("Show Network Bindings:");
			iter = netBindings.iterator();
			while (iter.hasNext())
			{
				BACnetRouterAddress addrb = (BACnetRouterAddress)iter.next();
				System.out.println(addrb);
			}
			protocol.getNetLayer().sendDisconnectConnectionToNetwork(myAddress, 0xBC23);
			try
			{
				Thread.sleep(4000);
			} catch (InterruptedException ie)
			{
			}

			if (protocol != null)
				protocol.stop();
			protocol = null;
			if (serialPort != null)
				serialPort.close();
			serialPort = null;
		} catch (CJException ex)
		{
			ex.printStackTrace();
		}
		System.exit(100);
	}

}
