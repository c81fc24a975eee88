/*
 * Implements a BACnet point-to-point data link over a serial port. assembleData removes escapes
 * and flow-control characters from each read, appends the bytes to a ring buffer and calls
 * processBytes to cut out complete frames. Until connected, the scan looks for the TRIGGER text
 * and starts an incoming connection. Frames that begin 0x55 0xFF are parsed and handed to the
 * connection state machine inside PTPHelper. Outgoing packets also go through the helper, and
 * connect or disconnect events reach upper layers as dummy packets on receiveQueue; start creates
 * the helper, so it must run before close, send or any connect or disconnect request.
 */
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
import java.util.Map;
import java.util.TreeMap;

import javax.comm.SerialPort;

////////////////////////////////////////////////////////////////////////////
//
// This is the PTP Point-to-Point specific data link layer for a BACnet
// serial connection.
//
////////////////////////////////////////////////////////////////////////////

public class BACnetDataLinkPTP extends DataLinkSerial implements BACnetDataLink
{
	private static final CJTrace trace = new CJTrace(BACnetDataLinkPTP.class);

	/**
	 * Keeps unescaped bytes between reads, so a frame split over several reads is completed later.
	 * Its capacity is 2048 bytes.
	 */
	RingBuffer ringBuffer = new RingBuffer(2048);
	/**
	 * Matched byte by byte in isOpenerFound while no connection exists.
	 */
	public static String TRIGGER = "BACnet\r";
	BACnetAddress myAddress = null;
	/**
	 * Source address given to every connect and disconnect dummy packet: network 0 with a one-byte
	 * zero MAC.
	 */
	BACnetAddress dummyAddress = new BACnetAddress(0, new byte[1]);
	private String connectPassword;
	private String name;

	private PTPHelper ptpHelper = null;

	// set when a read ends with an escape byte whose data byte follows in the next read
	private boolean escapePending = false;

	/**
	 * Passes no serial port to the base link and leaves the password null.
	 */
	public BACnetDataLinkPTP(BACnetAddress addr)
	{
		super(null);
		myAddress = addr;
	}

	public BACnetDataLinkPTP(SerialPort port, BACnetAddress addr, String password)
	{
		super(port);
		myAddress = addr;
		this.connectPassword = password;

	}

	public Address getAddress()
	{
		return myAddress;
	}

	/**
	 * Needs start to have run, because ptpHelper is created there.
	 */
	public void close()
	{
		super.close();
		ptpHelper.stop();
	}

	public void start(String name, BACnetProtocol protocol)
	{
		super.start(name);
		this.name = name;
		ptpHelper = new PTPHelper(this, connectPassword);
		ptpHelper.start();
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Never used for framing here: frames are built from the ring buffer by the no-argument
	 * createPacket instead.
	 */
	protected Packet createPacket(byte[] buffer, int len)
	{
		throw new UnsupportedOperationException("");
	}

	/**
	 * Called right after isMyTypePacket has consumed the 0x55 0xFF preamble. Returns a complete
	 * packet, or null when the header or data is invalid or the data has not fully arrived.
	 */
	private PTPPacket createPacket()
			throws RingBufferException
	{
		//get the header
		PTPPacket packet = PTPPacket.loadPacketHeader(ringBuffer);
		if (packet.isReceivedHeaderValid())
		{
			//check for no data section
			if (packet.dataLength == 0)
			{
				packet.complete = true;
			}
			else
			{
				//check for entire packet size available
				if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2)
				{
					packet.loadPacketData(ringBuffer);
					if (packet.isReceivedDataValid())
					{
						packet.complete = true;
					}
					else
					{
						if (trace.verbose)
							trace.info(">>>> Invalid data in packet. <<<<");
						return null;
					}
				}
				else
				{
					if (trace.verbose)
						trace.info("Found valid header but not enough data ... read again.");
					// Rewinds six bytes, so the frame is parsed again from its start once more
					// bytes arrive.
					ringBuffer.resetReadLocation(6);
					return null;
				}
			}
		}
		else
		{
			// Bytes already read are not rewound, so scanning resumes after the invalid header.
			if (trace.verbose)
				trace.info(">>> Invalid header in packet. <<<<");
			return null;
		}
		return packet;
	}

	/**
	 * This link reports itself as a half router, unlike the IP link.
	 */
	public boolean isHalfRouter()
	{
		return true;
	}

	// Send what we have to the app layer and leave everything else
	// in the buffer
	private void processBytes()
	{
		// Runs after every read. Each pass consumes at least one byte: a byte that starts neither
		// the trigger nor a frame is skipped, so the scan slides forward. The loop stops below six
		// bytes or on an incomplete or invalid frame, leaving the rest for the next read.
		PTPPacket packet;
		// check for beginning of packet
		while (ringBuffer.numberBytesAvailable() >= 6)
		{
			// check if we need to look for the TRIGGER
			if (!ptpHelper.csm.isConnected())
			{
				if (trace.detail)
					trace.info("Not Connected - check for TRIGGER");
				try
				{
					// A matched trigger starts an incoming connection; the remaining bytes wait
					// for the next read.
					if (isOpenerFound())
					{
						ptpHelper.csm.incomingConnect();
						return;
					}
				}
				catch (RingBufferException rbe)
				{
					CJProduct.logFault("Exception in ring buffer", rbe);
					return;
				}
			}
			if (trace.verbose)
				trace.info("Check packet for 55FF");
			try
			{
				if (isMyTypePacket())
				{
					packet = createPacket();
					if (packet == null)
						return;
					if (CommTrace.isDetail())
					{
						String msg = "IN(PTP): ";
						CommTrace.info(msg, packet);
					}
					// Every complete frame goes to the connection state machine rather than
					// straight to process.
					ptpHelper.csm.doConnectionStateMachine(packet);
				}
			}
			catch (RingBufferException rbe)
			{
				CJProduct.logFault("Exception in ring buffer", rbe);
				return;
			}
		}
	}

	/**
	 * Undoes the serial framing. Byte 0x10 escapes the next byte, whose low seven bits are kept,
	 * so 0x10 0x90 becomes 0x10; bytes 0x11 and 0x13 are removed. An escape that ends a read sets
	 * escapePending, so the first byte of the next read is unescaped. The output is never longer
	 * than the input.
	 */
	protected void assembleData(byte[] readBuffer, int numBytes)
	{
    byte[] newbuffer = new byte[numBytes];
    int newCount = 0;
		for (int i = 0; i < numBytes; i++)
		{
			byte ch = readBuffer[i];
			if (escapePending)
			{
				escapePending = false;
				newbuffer[newCount++] = (byte) (ch & 0x7F);
			}
			else if (ch == 0x10)
			{
				if (i + 1 < numBytes)
				{
					ch = readBuffer[++i];
					newbuffer[newCount++] = (byte) (ch & 0x7F);
				}
				else
				{
					escapePending = true;
				}
			}
			else if ((ch == 0x11) || (ch == 0x13))
			{
				// XON/XOFF flow control characters are dropped
			}
			else
			{
				newbuffer[newCount++] = ch;
			}
		}
    if (CommTrace.isVerbose()) CommTrace.info("IN(RAW): ", newbuffer);
		try
		{
			ringBuffer.add(newbuffer, newCount);
		}
		catch (RingBufferException rbe)
		{
			// If the ring buffer cannot take the bytes, they are lost, but processBytes still
			// scans what is already buffered.
			CJProduct.logFault("Failed to add bytes to ring buffer. ", rbe);
		}
		processBytes();
	}

	/**
	 * Counts incoming traffic by data length before passing the packet to the base link.
	 */
	protected void process(Packet p)
	{
		DLObservable.addIn(p.getData().length);
		super.process(p);
	}

	/**
	 * After 0x55 followed by a byte other than 0xFF, rewinds one byte so that byte is checked
	 * again as a possible 0x55. A first byte other than 0x55 stays consumed.
	 */
	private boolean isMyTypePacket()
			throws RingBufferException
	{
		if (ringBuffer.getByte() != 0x55)
			return false;
		if ((ringBuffer.getByte() & 255) != 255)
		{
			ringBuffer.resetReadLocation(1);
			return false;
		}
		return true;
	}

	/**
	 * Needs at least seven bytes, the trigger length; with fewer, nothing is consumed. On a
	 * mismatch at position i, rewinding i bytes leaves the read position just after the leading
	 * 'B', so the scan resumes there.
	 */
	private boolean isOpenerFound()
			throws RingBufferException
	{
		if (ringBuffer.numberBytesAvailable() >= TRIGGER.length())
		{
			if (trace.verbose) trace.info("Looking for TRIGGER");
			if (ringBuffer.getByte() != 'B')
			{
				ringBuffer.resetReadLocation(1);
				return false;
			}
			if (trace.verbose) trace.info("Found 'B', looking for more...");
			for (int i = 1; i < TRIGGER.length(); i++)
			{
				if (ringBuffer.getByte() != TRIGGER.charAt(i))
				{
					ringBuffer.resetReadLocation(i);
					if (trace.verbose)
						trace.info("Trigger not found because \"" + TRIGGER.charAt(i) + "\" not found.");
					return false;
				}
			}
			if (trace.verbose) trace.info("TRIGGER Found.");
			return true;
		}
		return false;
	}

	/**
	 * Hands the data and its size to the helper as a PTPPacket. Unlike the IP link, no BVLC header
	 * is added.
	 */
	public void send(BACnetPacket p)
	{
		DLObservable.addOut(p.getBuffer().getBufferSize());
		ptpHelper.transmit(new PTPPacket(p.getData(), p.getBuffer().getBufferSize()));
	}

	/**
	 * Requests a connection only when none exists, passing the password given at construction.
	 */
	public void DL_CONNECT_request()
	{
		if (!ptpHelper.csm.isConnected())
			ptpHelper.csm.requestConnect(connectPassword);
	}

	public void DL_DISCONNECT_request()
	{
		if (ptpHelper.csm.isConnected())
			ptpHelper.csm.requestDisconnect();
	}

	// This dummy packet is necessary to forward connect and disconnect indications/confirmations
	// to upper layer classes that rely on the receiveQueue logic
	private BACnetPacket createDummyPacket()
	{
		byte[] bs = new byte[10];
		return new BACnetPacket(bs, 10);
	}

	/**
	 * Each connection event puts one ten-byte zero packet on receiveQueue, told apart only by
	 * packet type: 4 connect indication, 6 connect confirm, 5 disconnect indication, 7 disconnect
	 * confirm.
	 */
	public void DL_CONNECT_indication()
	{
		Packet p = createDummyPacket();
		p.setPacketType(4);
		if (trace.verbose) trace.info("DL_CONNECT_INDICATION");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}

	public void DL_CONNECT_confirm()
	{
		Packet p = createDummyPacket();
		p.setPacketType(6);
		if (trace.verbose) trace.info("DL_CONNECT_CONFIRM");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}

	public void DL_DISCONNECT_indication()
	{
		Packet p = createDummyPacket();
		p.setPacketType(5);
		if (trace.verbose) trace.info("DL_DISCONNECT_INDICATION");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}

	public void DL_DISCONNECT_confirm()
	{
		Packet p = createDummyPacket();
		p.setPacketType(7);
		if (trace.verbose) trace.info("DL_DISCONNECT_CONFIRM");
		p.setSourceAddress(dummyAddress);
		receiveQueue.put(p);
	}

	/**
	 * Standalone run against a serial port. It traces at detail level to standard output, starts
	 * the protocol on this link, waits one second and asks the network layer to establish a
	 * connection. It then waits four seconds, prints the address and network bindings,
	 * disconnects, waits again and stops everything.
	 */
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
			String portName = "COM1";
			int baudRate = 38400;
			int numDataBits = 8;
			int numStopBits = 1;
			int parity = SerialPort.PARITY_NONE;

			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate,
			                                                    numDataBits, numStopBits, parity);

			BACnetDataLinkPTP dataLink = new BACnetDataLinkPTP(serialPort, myAddress, "abcd");
			BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 2000),
			                                             new CJNamedIntValue("retries", 4));
			Map<String, Object> params = new TreeMap<String, Object>();
			BACnetDevice device = new BACnetDeviceSpec(deviceInstance, "dev" + deviceInstance, 24, params);
			protocol.start(device, "BACnetProtocol", dataLink, null, deviceInstance, localNetworkNumber, false, true);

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
		// Reached both after success and after a CJException is printed, so the exit status is 100
		// either way.
		System.exit(100);
	}


}
