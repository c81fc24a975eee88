/*
 * Receives RNet packets from the data link, keeps those addressed to this unit or the global
 * address in a synchronized list, and a maximum-priority worker thread drains that list. For each
 * request frame it reads a command code, sends a reply after that packet's delay, and notifies
 * registered listeners with any parsed actions. The silence listener is stopped while a request is
 * handled and restarted afterwards. A passive queue never transmits and skips the reset handshake.
 */
package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;
import com.callazo.green.virtualbacview.comm.BacviewRnetDataLink;
import com.callazo.green.virtualbacview.comm.GCommandOptomux;
import com.callazo.green.virtualbacview.comm.OutputStatus;
import com.callazo.green.virtualbacview.comm.TurnOutputCommandOptomux;
import com.callazo.green.virtualbacview.comm.command.action.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IncomingQueue implements BacviewRnetDataLink.PacketListener
{
	
	public enum Behavior  
	{
		Active,
		Passive
	 }
	
	private Behavior behavior = Behavior.Active;
	
	private byte bacviewId = BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS;
	
	private int rowCount = 0;
	private int columnCount = 0;
	
	private BacviewRnetDataLink dataLink;
	private List<RnetPacket> incomingQueue = Collections.synchronizedList(new ArrayList<RnetPacket>());
	private ProcessPacketThread processPacketThread = new ProcessPacketThread();
	private OutputStatus outputStatus;
	private SilenceListener silenceListener;
	private boolean resetStarted = false;
	private boolean resetCompleted = false;	
	
	/**
	 * Both flags must be set before requests reach their handlers; if 'A' arrives first,
	 * resetStarted stays false, so the next other request still gets a reset no-acknowledge.
	 */
	private boolean needToReset() {
		return !resetStarted || !resetCompleted;
	}
	
	private void noNeedToReset() {
		resetStarted = true;	// Call it started
		resetCompleted = true;	// Call it completed
	}
	
	public IncomingQueue(BacviewRnetDataLink dataLink,  OutputStatus outputStatus, SilenceListener silenceListener, byte bacviewId, int rowCount, int columnCount, Behavior behavior)
	{
		this.dataLink = dataLink;
		dataLink.setPacketListener(this);
		
		this.behavior = behavior;
		if (this.behavior == Behavior.Passive) {
			// Marking the reset as done lets a passive queue hand every request straight to its
			// handler.
			noNeedToReset();
		}
		
		processPacketThread.setPriority(Thread.MAX_PRIORITY);
		processPacketThread.start();
		this.outputStatus = outputStatus;
		this.silenceListener = silenceListener;
		
		this.bacviewId = bacviewId;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		
		this.behavior = behavior;
		
	}

	/**
	 * Shutdown the IncomingQueue by ending the process thread.
	 */
	public synchronized void stop() {
		process.stop();
	}
	
	/**
	 * Stop flag shared between stop() and the worker thread; the synchronized accessors make the
	 * write visible to that thread.
	 */
	private class Process {
		private boolean stop = false;
		public synchronized void stop() {
			stop = true;
		}
		private synchronized boolean isStopped() {
			return stop;
		}
	}
	
	private Process process = new Process();
	
	/**
	 * Only an active queue sends. The wait uses the packet's own delay, for example 1 ms for an
	 * acknowledge. If that wait is interrupted, the packet is still sent.
	 */
	private synchronized void respond(Packet packet)
	{
		if (behavior == Behavior.Active) {
			
			try
			{
				Thread.sleep(packet.getDelay());
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			dataLink.send(packet.getPacket());
			
		}
	}
	
	public interface PacketRecievedListener
	{
		public static enum PACKET_TYPE {
			Request,
			Response,
			ButtonReport,
			ButtonResponse
		}
		
		public void packetRecieved(PACKET_TYPE packetType, List<Action> commands);
	}
	
	private ArrayList<PacketRecievedListener> packetRecievedListeners = new ArrayList<PacketRecievedListener>();
	
	public void addPacketRecievedListener(PacketRecievedListener packetRecievedListener)
	{
		packetRecievedListeners.add(packetRecievedListener);
	}
	
	public void removePacketRecievedListener(PacketRecievedListener packetRecievedListener)
	{
		packetRecievedListeners.remove(packetRecievedListener);
	}
	
	/**
	 * Called from the worker thread, so listeners run on that thread in the order they were added.
	 */
	private void notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE packetType, List<Action> commands)
	{
		for(PacketRecievedListener listener  : packetRecievedListeners)
		{
			listener.packetRecieved(packetType, commands);
		}
	}
	
	/**
	 * Packets for other units are not queued and only restart listening; matching packets are
	 * appended for the worker thread.
	 */
	@Override
	public void newPacket(RnetPacket packet)
	{
		// Only queue packets addressed to this unit or to address 111
		if (packet.rnetDestination != bacviewId &&  packet.rnetDestination !=  BacviewConnectionConstants.BACVIEW_GLOBAL_ADDRESS) {
			silenceListener.startListening();
		} else {
			incomingQueue.add(packet);
		}
	}
	
	
	@Override
	public void badPacket(RnetPacket packet)
	{
		silenceListener.startListening();
	}
	
	private class ProcessPacketThread extends Thread
	{
		@Override
		public void run()
		{
			// Polls the list every 3 ms rather than blocking; an interrupted sleep just continues
			// the loop.
			while (!process.isStopped()) {
				processPacket();
				try {
					sleep(3);
				}
				catch (Exception ex) {
					// nothing to do
				}
			}
		}
		
		private void processPacket()
		{
			if (incomingQueue.size() == 0) {
				return;
			}
			
			// The single consumer always takes the head, so packets are handled in arrival order.
			RnetPacket packet = incomingQueue.remove(0);
			
			// Get data bytes and length
			byte[] packetBytes = packet.getBytes();
			if (packetBytes == null || packetBytes.length < 8) {
				silenceListener.startListening();
				return;
			}
			// The data length is a big-endian 16-bit value in bytes 5 and 6, and the data starts
			// at byte 8; bytes 0x00 and 0x0C give 12, accepted only if the packet has at least 20
			// bytes.
			int dataLength = ((packetBytes[5] & 0xFF) << 8) | (packetBytes[6] & 0xFF);
			if (dataLength < 0 || dataLength > packetBytes.length - 8) {
				silenceListener.startListening();
				return;
			}
			
			byte[] dataArray = new byte[dataLength];		
			System.arraycopy(packetBytes, 8, dataArray, 0, dataLength);
			
			// Only request frames get a reply; the other three known frame types just notify
			// listeners with no actions.
			switch (packet.frameType)
			{
			case -83:
				notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Response,null);
				break;
			case -82:
				notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.ButtonReport,null);
				break;
			case -81:
				notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.ButtonResponse,null);
				break;
			case -84:
				
				// A request with fewer than four data bytes is skipped, and listening resumes at
				// the end of the method.
				if (dataArray.length < 4) {
					break;
				}
				
				silenceListener.stopListening();	// Stop listening on the serial bus until this request is responded to
	
				// The fourth data byte holds the command code.
				byte commandCode = dataArray[3];

				// 'A' completes the reset and gets no reply.
				if (commandCode == 'A') {
					resetCompleted = true;
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request,null);
				} else if (needToReset()) {
					resetStarted = true;
					respond(new NoAcknowledge(NoAcknowledge.NO_ACKNOLEDGE_RESET, bacviewId));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request,null);
				} else if(commandCode == 'G')  // G corresponds to GCommandOptomux
				{
					GCommandOptomux optomuxPacket = new GCommandOptomux(dataArray);
					respond(new Acknowledge(bacviewId));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request, optomuxPacket.getCommandList());
				} else if (commandCode == '?') {
					respond(new AknowledgeStatus(outputStatus, bacviewId));
				} else if (commandCode == 'h') {
					TurnOutputCommandOptomux turnOutputCommandOptomux = new  TurnOutputCommandOptomux(dataArray, outputStatus);
					respond(new Acknowledge(bacviewId));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request, turnOutputCommandOptomux.getCommandList());
				} else if (commandCode == 'l') {
					TurnOutputCommandOptomux turnOutputCommandOptomux = new  TurnOutputCommandOptomux(dataArray, outputStatus);
					respond(new Acknowledge(bacviewId));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request, turnOutputCommandOptomux.getCommandList());
				} else if (commandCode == 'F') {
					// 'F' answers with the identity reply, which carries the configured row and
					// column counts.
					respond(new AcknowledgeId(bacviewId, rowCount, columnCount));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request, null);
				} else {
					respond(new Acknowledge(bacviewId));
					notifyPacketRecievedListeners(PacketRecievedListener.PACKET_TYPE.Request, null);
				}
	
				break;
			}
			// Reached for every packet that passed the length checks, including unknown frame
			// types and skipped requests, so listening resumes only after any reply has been sent.
			silenceListener.startListening();
	}
  }
}
