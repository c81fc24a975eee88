package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.virtualbacview.comm.BacviewButton;
import com.callazo.green.virtualbacview.comm.BacviewConnection;
import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;
import com.callazo.green.virtualbacview.comm.BacviewKeyMap;
import com.callazo.green.virtualbacview.comm.BacviewRnetDataLink;
import com.callazo.green.virtualbacview.comm.command.action.Action;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends queued key packets one at a time from its own thread, and treats any packet received as
 * the acknowledgement of the one in flight.
 */
public class OutgoingQueue 
implements IncomingQueue.PacketRecievedListener, 
		   BacviewConnection.ButtonEventListener{
	
	
	public OutgoingQueue(BacviewRnetDataLink dataLink, BacviewConnection bacviewConnection, 
			SilenceListener silenceListener, byte bacviewId){
		this.dataLink = dataLink;
		// The thread starts in the constructor, before silenceListener and bacviewId are assigned,
		// so it can read them while they are still unset.
		bacviewConnection.setButtonEventListener(this);
		processPacketThread.setPriority(Thread.NORM_PRIORITY);
		processPacketThread.start();
		this.silenceListener = silenceListener;
		this.bacviewId = bacviewId;
	}
	
	/**
	 * Only sets a flag; the thread exits after finishing its current packet, including any wait
	 * still in progress.
	 */
	public synchronized void stop(){
		process.stop();
	}
	
	private class Process{

		public synchronized void stop() {
			stop = true;
		}

		private synchronized boolean isStopped() {
			return stop;
		}

		private boolean stop = false;
	}
	private byte bacviewId = BacviewConnectionConstants.BACVIEW_PRIMARY_ADDRESS;
	private Process process = new Process();
	private BacviewRnetDataLink dataLink;
	private List<Packet> outgoingQueue = Collections.synchronizedList(new ArrayList<Packet>());	
	private ProcessPacketThread processPacketThread = new ProcessPacketThread();
	
	/**
	 * Milliseconds of line silence required before a send, passed to SilenceListener.
	 */
	public int REQUIRED_SILENCE = 35;
	
	private SilenceListener silenceListener;
	
	private class AcknowledgementRecieved{

		public synchronized boolean isAcknowledgementRecieved() 
		{ return isAcknowledgementRecieved; }

		public synchronized void setAcknowledgementRecieved(
				boolean isAcknowledgementRecieved) 
		{ this.isAcknowledgementRecieved = isAcknowledgementRecieved; }

		private boolean isAcknowledgementRecieved = false;
	}
	private AcknowledgementRecieved acknowledgementRecieved = new AcknowledgementRecieved();

	private class ProcessPacketThread extends Thread {
		
		public void run(){
			while(!process.isStopped()){
				processPacket();
				
				try{sleep(3);}catch(Exception e){}
			}
			
		}
		
		//pull a packet off the queue, wait for REQUIRED_SILENCE
		//then send the packet and wait for the acknowledgement
		private void processPacket(){
			if(outgoingQueue.size() == 0)
				return;

			// The packet is dequeued before any send, so it is dropped for good once all three
			// attempts fail to get an acknowledgement.
			RnetPacket packet = (outgoingQueue.remove(0)).getPacket();

			boolean packetSent = false;
			// A pass that finds the line busy or interrupted does not count, so the loop only ends
			// after three real sends, on an acknowledgement, or when the queue is stopped.
			for(int attempts = 0; attempts < 3 && !packetSent && !process.isStopped(); attempts++){
				processThreadInterrupt.setProcessThreadInterrupted(false);

				// Each loop pass waits about 1 ms (sleeping at least that long), so this gives an
				// upper bound of roughly that many passes for the wait.
				long sleepyTime = silenceListener.durationTillSilent(REQUIRED_SILENCE);

				while(!acknowledgementRecieved.isAcknowledgementRecieved()  && sleepyTime > 0){
					try{sleep(1);}catch(Exception e){}
					sleepyTime--;
				}

				//if an acknowledgement of ANY packet has been recieved, do 
				//not send the packet on the top of the queue, show have had a 
				//successful communication already
				if(silenceListener.isSilent(REQUIRED_SILENCE) && !processThreadInterrupt.isProcessThreadInterrupted()){
					// Cleared just before sending so that only a reply arriving after this send
					// can satisfy the 50 ms wait below.
					acknowledgementRecieved.setAcknowledgementRecieved(false);

					dataLink.send(packet);

					// Waits about 50 ms, one sleep of 1 ms per count, for any reply.
					int acknowledgementListenCount = 50;
					while(!acknowledgementRecieved.isAcknowledgementRecieved() && acknowledgementListenCount > 0){
						try{sleep(1);}catch(Exception e){}
						acknowledgementListenCount--;
					}

					if(acknowledgementRecieved.isAcknowledgementRecieved())
						packetSent = true;//TODO call another method to handel a recieved packet
				}else
					attempts--;
			}
		}
	}

	//To get the packet acknowledgement, the process thread start transmitting
	//a packet out of the outgoingQueue must be interrupted.  The outgogingQueue
	//ProcessPacket thread is constantly running and will always try to process a
	//packet on top of the outgoing queue.  When this interrupt is set to true,
	//this prevents this from happening.  It should be reset to false if intending 
	//to send a packet to the bacview.  One should always wait long enough for 
	//a acknowledgement for any outstanding packet to be completed before setting
	//this to true
	private class ProcessThreadInterrupt{

		public synchronized boolean isProcessThreadInterrupted() 
		{ return isProcessThreadInterrupted; }

		public synchronized void setProcessThreadInterrupted(
				boolean isProcessThreadInterrupted) 
		{this.isProcessThreadInterrupted = isProcessThreadInterrupted; }

		private boolean isProcessThreadInterrupted = false;
	}
	private ProcessThreadInterrupt processThreadInterrupt = new ProcessThreadInterrupt();


	public void packetRecieved(PACKET_TYPE type, List<Action> commands)
	{
		// TODO handle some kind of call back event depending on he type of packet recieved.
		if(type == PACKET_TYPE.ButtonResponse);
		
		//TODO make sure the the acknowledment recieved is associated with the packet existing
		//on top of the queue.  these acknowledgements only tell us that the bacview or the 
		//system module recieved a packet, not that the packet was recieved correctly or whether
		//or not it was saved
		acknowledgementRecieved.setAcknowledgementRecieved(true);
		// Stops the current retry pass from sending again; it is cleared at the start of the next
		// attempt.
		processThreadInterrupt.setProcessThreadInterrupted(true);
	}
	
	/**
	 * Counts every packet in the queue, not only key events, so up to 8 may be pending.
	 */
	private static final int MAX_BUFFERED_KEY_EVENTS = 8;
	
	/**
	 * Add a key press to the outgoing queue
	 * @param buttonId the id of the button associated with the activity
	 * @param eventType the buttons event type
	 */
	public void buttonEvent(int buttonId, BacviewButton.BUTTON_EVENT_TYPE eventType){
			
		//if there are too many key events in the outgoing queue,
		//do not add key events to the queue and beep at the user
		if(outgoingQueue.size() < MAX_BUFFERED_KEY_EVENTS){
			Packet keyEvent = null;
			
			// Throws RuntimeException for a button id with no entry in the map, so the packet is
			// never queued.
			com.callazo.green.virtualbacview.comm.packet.KeyBase.Key bacviewKey = BacviewKeyMap.getKey(buttonId);
			if(eventType == BacviewButton.BUTTON_EVENT_TYPE.Pressed)
				keyEvent = new KeyPress(bacviewKey,bacviewId);
			else if(eventType == BacviewButton.BUTTON_EVENT_TYPE.Released)
				keyEvent = new KeyRelease(bacviewKey,bacviewId);
			
			// Event types other than Pressed and Released queue nothing.
			if(keyEvent != null)
				outgoingQueue.add(keyEvent);
		}else{
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
