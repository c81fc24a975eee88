package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TSM worker is a thread that handles all request packets (requests and responses) for
 * a specific invoke ID and/or packet key.  For a complete conversation to occur (request and
 * response transaction) the worker will need to stay around until that response identifier
 * either completes its task or times out.
 * 
 * The state machine for the TSM sender is as follows:
 * 
 * IDLE: 		Wait for a request.
 * 				If the incoming request is not segmented, transition to the
 * 				AWAIT_CONFIRMATION state otherwise, go to SEGMENTED_REQUEST
 * 
 * SEGMENTED_REQUEST:
 * 				The TSM sends segmented requests to the server.  It can send all
 * 				the segments before waiting, but typically it will send in a
 * 				window, say 4 and ACK the segmentACKs sent by the confirm server.
 * 				Once all requests are sent, the request will go to the SEGMENTED_CONF state. 
 * 
 * AWAIT_CONFIRMATION:
 * 				This state means we are waiting for the response from the server. If the
 * 				response is not segmented, we will move to AWAIT_RESPONSE state. Otherwise
 * 				if the response is segmented, we will move to the SEGMENTED_RESPONSE state.
 * 				
 * 
 * SEGMENTED_CONF:
 * 				The TSM sends segmentACKs to the server until all responses are received.
 * 				Once all responses are received, the request will transition to the 
 * 				AWAIT_RESPONSE state.  When the AWAIT_RESPONSE state occurs, this will
 * 				finally trigger the local client to get its response back.  The TSM
 * 				worker will now await a response.
 * 
 * AWAIT_RESPONSE:
 * 				The TSM worker is waiting for the response from the server only.  The
 * 				response to the server may be segmented, but that is irrelevant.  When
 * 				the first response is received, the TSM will deliver the response to
 * 				the local client and the currently active TSM worker will finish its
 * 				job.
 * 
 * 
 * A lot of error handling is required for any TSM process.  The following errors can occur anywhere
 * within the TSM.  They are:
 * 
 * DUPLICATE:
 * 				Duplicate packets can occur if some type of failure occurs anywhere along the line
 * 				and where acknowledgments do not go through completely.  i.e a repeated segment can
 * 				be sent twice. Also, two responses can be sent for an initial request (one confirmation
 * 				and one for the actual response.
 * 
 * OUT_OF_ORDER:
 * 				Out of order means this segment is not in the current window or is
 * 				not the expected segment in a non-segmented window size of 1. If out of order, drop packet and
 * 				return with current SegmentACK.  At this point we are going to assume the peer
 * 				received an out of order segment and it should be notified.
 * 
 * MISSING:
 * 				If we are expecting a response or a requst and need to initiate a segment
 * 				retry, we need a timer to know when to send the retry (so we can continue
 * 				with missing or out of order segments).  
 * 
 * CANCEL:
 * 				If the server returns an ABORT with a reason of APDU_TIMEOUT, APDU_LENGTH_TOO_LONG,
 * 				SEGMENTATION_NOT_SUPPORTED, or some callback fails on the confirmation service, we
 * 				must return a cancellation.  This gives information to the other side
 * 				providing the proper error.  When we receive this cancellation error, return
 * 				with the reject.  We must also cancel the request or response at this point as well.
 * 
 * 				A special error needs to occur if we receive an abort, APDU_TIMEOUT. 
 */
public abstract class TSM_Worker implements Callable<BACnetPacket> {
	static private final CJTrace trace = new CJTrace(TSM_Worker.class);
	
	/**********************************************************************
	 * Worker Thread States
	 * 
	 * The following enums describe the possible conditions where the
	 * worker thread is currently being used.
	 * 
	 **********************************************************************/
	private volatile boolean bAlive = true;
	private static int workerID = 0;  // Incrementing ID that starts at 0 and wraps after 5000
	private int myId = 0;

	public enum WorkerStates {
		IDLE,					// Nothing to do at the moment.
		SEGMENTED_REQUEST,	// We ourselves are sending a segmented request
		AWAIT_CONFIRMATION,	
		SEGMENTED_CONF,
		AWAIT_RESPONSE,		// We are waiting for a Response
		SEGMENTED_RESPONSE	// We are in the process of receiving a segmented response
	};
	
	protected CJObservableValueImpl<WorkerStates> obs_state = new CJObservableValueImpl<>(WorkerStates.IDLE);
	

	// TSM_WorkerClients and TSM_WorkerServer objects have a copy of this
	protected BACnetProtocol protocol = null;
	protected BACnetDevice myDevice = null;
	protected BACnetTSMLayer myTSMLayer = null;
	protected BACnetNetLayer myNetLayer = null;

	protected BlockingQueue<Packet> inputResponse = new LinkedBlockingQueue<Packet>();  
												// This packet will be received from the TSM Layer data handler	
												// when a response packet is received from the TSM layer.  At
												// this point, the state machine is updated, and the response
												// processed.
	protected BACnetPacket currentRequest = null;
	protected BACnetPacket.PacketKey currentKey = null;		// The current PacketKey (in use) by the worker.

	// For a client worker, this is the current response packet.  It will be derived at
	// some point when the last segmented response arrives and will be pushed to the
	// calling client thread for decoding.  For a server worker, this is actually the final
	// ACK sent to the requesting peer.  It is really a dummy ACK and is only here for error
	// handling purposes.  The ACK will be discarded at the launcher.  If there was an
	// error in the TSM_Worker transaction, an actual error response will be generated and
	// the appropriate response will be sent here.
	protected BACnetPacket currentResponse = null;
	private CommException currentError = null;
	

	// Window sizes are controlled by the server
	private static byte DEFAULT_WINDOW_SIZE = (byte) CJProduct.getIntProperty("bacnet.windowsize",20);
	/**
	 * -1 means no server override. Any other value replaces the default window size for server
	 * workers.
	 */
	private static byte myServerWindowSize = -1;
	
	public static void setDefaultWindowSize(int size) {
		DEFAULT_WINDOW_SIZE = (byte) size;
	}
	
	public static void setServerDefaultWindowSize(int size)
	{
		myServerWindowSize = (byte) size;
	}

	protected dropSegmentTest myServerDropSegmentTest = null;
	protected dropSegmentTest myClientDropSegmentTest = null;		
	protected dropSegmentTest myClientDropSendSegmentTest = null;		
	protected dropSegmentTest myServerDropSendSegmentTest = null;
	protected dropSegmentTest myClientDropSegAckTest = null;
	protected dropSegmentTest myServerDropSegAckTest = null;

	// TESTING PURPOSES ONLY - USED TO DROP A SEGMENT AND NEVER SEND AGAIN
	// USING THIS VALUE AND THE ABOVE VALUES, WE DROP THE SEGMENT
	// SO WE CAN TEST SEGMENT RETRIES
	protected static int myServerDropSegmentTest_s = -1;
	protected static int myClientDropSegmentTest_s = -1;	
	protected static int myServerDropSendSegmentTest_s = -1;	
	protected static int myClientDropSendSegmentTest_s = -1;	
	protected static int myServerDropSegAckTest_s = -1;
	protected static int myClientDropSegAckTest_s = -1;
	
	/**
	 * Set the segment we want to drop
	 * @param segment
	 * @param client
	 */
	public static void setDropSegmentTest(int segment, boolean client)
	{
		if (client)
			myClientDropSegmentTest_s = segment;
		else
			myServerDropSegmentTest_s = segment;			
	}
	
	
	public static void setDropSendSegmentTest(int segment, boolean client)
	{
		if (client)
			myClientDropSendSegmentTest_s = segment;
		else
			myServerDropSendSegmentTest_s = segment;			
	}
	
	/**
	 * Set the segmentAck to drop that we want to test
	 * @param segment
	 * @param client
	 */
	public static void setDropSegAckTest(int segment, boolean client)
	{
		if (client)
			myClientDropSegAckTest_s = segment;
		else
			myServerDropSegAckTest_s = segment;			
	}
	
	protected class dropSegmentTest
	{
		boolean segmentDropped = false;
		int segmentNumberToDrop = 5;
		
		public dropSegmentTest(int segment)
		{
			segmentNumberToDrop = segment;
		}
		
		/**
		 * Fires at most once per hook, and only after drop() has been called. Until then every
		 * matching segment number fires again.
		 */
		public boolean timeToDrop(int lastSegment)
		{
			if (segmentDropped)
				return false;
			
			if (lastSegment == segmentNumberToDrop)
			{
				System.out.println("Segment " + segmentNumberToDrop + " is being dropped for testing purposes.");
				return true;
			}
			
			return false;
		}
		
		public void drop()
		{
			segmentDropped = true;
		}
	}
	
	/**
	 * Only the send-side hook is checked here. The caller marks the segment as dropped through
	 * dropSegment.
	 */
	public static boolean shouldDropThisSegment(TSM_Worker me, int segmentNum)
	{
		if (me.isClient())
		{
			if (me.myClientDropSendSegmentTest != null)
			{
				if (me.myClientDropSendSegmentTest.timeToDrop(segmentNum))
					return true;
			}
		}
		else if (me.myServerDropSendSegmentTest != null)				
			if (me.myServerDropSendSegmentTest.timeToDrop(segmentNum))
				return true;
			
		return false;		// Send the segment
	}
	
	public static boolean shouldDropThisSegmentAck(TSM_Worker me, int segmentNum)
	{
		if (me.isClient())
		{
			if (me.myClientDropSegAckTest != null)
			{
				if (me.myClientDropSegAckTest.timeToDrop(segmentNum))
				{		
					me.myClientDropSegAckTest.drop();
					return true;
				}
			}
		}
		else if (me.myServerDropSegAckTest != null)				
			if (me.myServerDropSegAckTest.timeToDrop(segmentNum))
			{		
				me.myServerDropSegAckTest.drop();
				return true;
			}
			
		return false;		// Send the segment ack
	}

	public static void dropSegment(TSM_Worker me)
	{
		if (me.isClient())
		{
			if (me.myClientDropSendSegmentTest != null)				
				me.myClientDropSendSegmentTest.drop();
		}
		else if (me.myServerDropSendSegmentTest != null)				
			me.myServerDropSendSegmentTest.drop();
	}
	
	
	/**
	 * Blank constructor used for testing only.
	 */
	protected TSM_Worker()
	{}
	
	protected TSM_Worker(BACnetProtocol protocol, BACnetPacket pkt )
	{
		this.protocol = protocol;
		this.myDevice = protocol.getDevice();
		this.myTSMLayer = protocol.getTSMLayer();
		this.myNetLayer = protocol.getNetLayer();
		// Only used for toString. startTransaction draws a second ID for the name, so the two
		// numbers differ.
		myId = getNextID();
		currentRequest = pkt;
		Tout = myDevice.getApduTimeout();
		Tseg = myDevice.getApduSegmentTimeout();
		request_timer = new CJTimer(this.Tout,TimeUnit.MILLISECONDS);
		segment_timer = new CJTimer(this.Tseg,TimeUnit.MILLISECONDS);
		// Waits four segment timeouts for the next window. A 3000 ms Tseg gives 12000 ms.
		Twait_for_seg = 4 * Tseg;		// wait four segment timeouts for the next segment
		Nretry = myDevice.getNumberOfApduRetries();
		obs_state.setValue(WorkerStates.IDLE);
		
		// A dropSegmentTest is created only when a static test segment has been set. -1 leaves the
		// hook null and nothing is dropped.
		if (myServerDropSegmentTest_s != -1)
			myServerDropSegmentTest = new dropSegmentTest(myServerDropSegmentTest_s);

		if (myClientDropSegmentTest_s != -1)
			myClientDropSegmentTest = new dropSegmentTest(myClientDropSegmentTest_s);
			
		if (myServerDropSendSegmentTest_s != -1)
			myServerDropSendSegmentTest = new dropSegmentTest(myServerDropSendSegmentTest_s);

		if (myClientDropSendSegmentTest_s != -1)
			myClientDropSendSegmentTest = new dropSegmentTest(myClientDropSendSegmentTest_s);

		if (myServerDropSegAckTest_s != -1)
			myServerDropSegAckTest = new dropSegmentTest(myServerDropSegAckTest_s);
			
		if (myClientDropSegAckTest_s != -1)
			myClientDropSegAckTest = new dropSegmentTest(myClientDropSegAckTest_s);
	}
	
	@Override
	public String toString()
	{
		return "Worker: " + myId;
	}

	private String name = "";
	

	private static final int DEFAULT_TSEG = 3000;

	
	protected String getName()
	{
		return name;
	}
	
	protected void setName(String name)
	{
		this.name = name;
	}
	
	protected abstract boolean isClient();
	

	
	protected abstract void		processIdle(BACnetPacket p) throws CommException;
	protected abstract void		processSegmentedRequest(BACnetPacket p) throws CommException;
	protected abstract void		processSegmentedConf(BACnetPacket p) throws CommException;
	protected abstract void		processAwaitConfirmation(BACnetPacket p) throws CommException;
	protected abstract void		processSegmentedResponse(BACnetPacket p) throws CommException;
	protected abstract void		processAwaitResponse(BACnetPacket p) throws CommException;
	
	
	
	/**********************************************************************
	 * closeThread 
	 * 
	 * Stops the worker loop after the current iteration.
	 **********************************************************************/	

	public void closeThread()
	{
		if (trace.detail) trace.info("closeThread: " + getName());
		// Volatile so the worker thread sees the change on its next loop check.
		this.bAlive = false;
	}
	
	
	/**********************************************************************
	 * returnToIDLEState 
	 * 
	 * 
	 **********************************************************************/	
	protected void returnToIDLEState()
	{
		if (trace.detail) trace.info("returnToIDLEState: " + getName());
		// Going back to IDLE also ends the loop, so a worker never starts a second transaction.
		obs_state.setValue(WorkerStates.IDLE);
		closeThread();
	}
	
	
	
	/**********************************************************************
	 * getNextID 
	 * 
	 * For each worker, we need a dynamic ID for debugging purposes.  This 
	 * method will handle keeping that ID.
	 *
	 *  @return		int		worker ID used for debugging.	
	 **********************************************************************/	
	protected synchronized int getNextID()
	{
		workerID++;
		
		// The counter wraps to 0 after 5000, so IDs repeat and are only good for tracing. The
		// method is synchronized on the instance while workerID is static, so two workers can race
		// on it.
		if (workerID > 5000)			// Restart at 0 when we reach 5000 to keep the numbers small
			workerID = 0;
		
		if (workerID < 0)				// Don't go negative - start over.
			workerID = 0;
		
		
		return workerID;
	}

	
	
	/**********************************************************************
	 * runStateMachine
	 * 
	 * When a packet input arrives to this worker, process the packet.  The
	 * input packet may be null when nothing arrived. Each state machine has a process
	 * function to process whatever triggers the current state machine.
	 * 
	 **********************************************************************/	
	private void runStateMachine(BACnetPacket p) throws CommException
	{
		if (trace.detail) 
		{
			trace.info(getName() + " runStateMachine:");
			trace.info("Run " + getName() + " State Machine: " + obs_state.getValue() + (p == null ? " no pkt" : " pkt id: " + p.getInvokeID()));
		}
		
		switch(obs_state.getValue())
		{
			case IDLE:		// Nothing to do at the moment - process the request that is here.
				processIdle(p);
				break;
				
			case SEGMENTED_REQUEST:  // The receiver is processing and sending a segmented request
				processSegmentedRequest(p);
				break;
	
			case AWAIT_CONFIRMATION:		// The server is returning a response 
				processAwaitConfirmation(p);
				break;
	
			case SEGMENTED_CONF:	// We are sending the confirmation response
				processSegmentedConf(p);
				break;
				
			case AWAIT_RESPONSE:	// We are waiting for the transmitting data	
				processAwaitResponse(p);
				break;
				
			case SEGMENTED_RESPONSE:	// Client Worker - we are processing the segments
				processSegmentedResponse(p);
				break;
				
			default:
				throw new CommException("Invalid worker state: " + obs_state.getValue(),0);
		}
	}

	/** This is the mainline of the thread.  It waits for queue messages, reads them, and
	 * processes them with the state machine.  This approach allows the TSM_Worker to wait for
	 * the response from the summoned peer.
	 * 
	 * The worker will see if there are any incoming packets and process them.  If there are no
	 * incoming packets, it will see other events and process accordingly. 
	 */
	@Override
	public BACnetPacket call() throws Exception
	{
	    if (trace.detail) trace.info("Worker called " + Thread.currentThread().getName());
	    
	    try
	    {
	    	while (bAlive)
    		{		
				try
				{		
					// Poll with a timeout so the state machine still runs (with a null
					// packet) when nothing has arrived.  When packets are available,
					// the timeout has no effect on the reaction rate of the workers.
					BACnetPacket p = (BACnetPacket)inputResponse.poll(100,TimeUnit.MILLISECONDS);
					
					runStateMachine(p);
				} 
				catch (Exception e)
				{
				    trace.error("Worker closed due to exception: " + e.getMessage(), e);
				    // Rethrowing ends the loop. The finally block still unregisters the worker,
				    // and the exception reaches the Future.
				    throw e;
				}
			}
		    
		    // Packets still queued after the loop stops are only logged and dropped. They are
		    // never processed.
		    if (!inputResponse.isEmpty())
		    {
		    	String tmp = isClient() ? "Client" : "Server";
		    	trace.error("Throwing away responses in our " + tmp + " input Queue. ");
		    	
		    	while (!inputResponse.isEmpty())
		    	{
		    		BACnetPacket p = (BACnetPacket)inputResponse.poll(0,TimeUnit.MILLISECONDS);
		    		trace.error("packet=" + p + "sent PDU Type: " + p.getPduType() + " or received PDU Type: " + p.receivedPduType);
		    	}
		    }		    
		    if (trace.detail) trace.info("Worker stopping " + Thread.currentThread().getName());
	    }
	    finally
	    {
	    	
	    	if (trace.detail) trace.info("Unregistering: " + getName());
	    	// The worker is unregistered on every exit path, normal or exceptional, so the TSM
	    	// layer never keeps the queue of a dead worker.
	    	myTSMLayer.unregisterWorker(this);     // remove our queue - we are done	    
	    	if (trace.detail) trace.info("Worker is Unregistered: " + getName());
	    }
	    

		// Return the last response or last ACK (Server Worker) 
	    // possibly set to null.
	    return currentResponse;

	}

	
	
	
	/**********************************************************************
	 * startTransaction
	 * 
	 * This is an entry point that is called from the TSM_layer for both
	 * the Client and Server worker classes.  The Client will add its 
	 * response queue to the TSM layer and send the initial call.
	 * 
	 * Server, however, will not wait for the result and returns null.
	 * 
	 * Client initiates a call to a device.
	 * Server sees an incoming request (but it is buffer to be wrapped up)
	 * 
	 *  @param exec	Executor that runs tasks as new threads
	 * 
	 *  @return BACnetPacket - to client this will be returned to notify
	 *  	the client something was received. 
	 * @throws CommException 
	 **********************************************************************/	
	protected BACnetPacket startTransaction(ExecutorService exec) throws CommException
	{
		String tmp = isClient() ? "Client" : "Server";
		
		setName(tmp + " Worker: " + getNextID());
		
		// The first request is queued before the worker is submitted, so the first poll finds it
		// and processIdle sees a real packet.
		receiveResponse(currentRequest);
		
		Future<BACnetPacket> future = exec.submit(this);	
		BACnetPacket response = null;
    	if (isClient())
    	{
	    	try 
	    	{
	    		// Only a client blocks here until the worker ends. A server returns null at once
	    		// and the worker runs on its own.
	    		response = future.get();
	    	} 
	    	catch (InterruptedException e) 
	    	{
			} catch (ExecutionException e) 
			{
		    	// A CommException thrown by the worker is unwrapped so the caller sees the
		    	// original error. Any other failure is wrapped with code 4001.
		    	if (e.getCause() instanceof CommException)
		    	{
		    		throw (CommException)e.getCause();
		    	}
		    	
				throw new CommException(ErrorNumber.CLIENT_OTHER,e.getMessage());
			}
			
	    	return(response);
    	}
		
	    return(null);
	}
	
	
	/**********************************************************************
	 * getError
	 * 
	 * Returns whatever errors may be associated with this transaction.
	 * 
	 **********************************************************************/	
	protected CommException getError()
	{
		CommException ex = currentError;
		// The error can be read only once, so a second call returns null.
		currentError = null;	// No matter what happens, we can only read the error once.
		return ex;
	}
	
	
	
	/**********************************************************************
	 * receiveResponse
	 * 
	 * Just queue the packet to the caller.  We don't have to case what it is.
	 * That's what the state machine is for.
	 * 
	 * Server
	 * When this method is called, we just adding an item to the queue to 
	 * trigger the current worker to handle the transaction.  A 
	 * receiveResponse to a Server transaction is as a result of the other
	 * peer returning an ack, abort, reject or a new segment.
	 * 
	 * Client
	 * When this method is called, we put the request into the queue so that 
	 * we can retrieve it and process the first confirmation transaction. 
	 * 
	 * @param pkt BACnetPacket - keys to look up the waiting request
	 * 
	 **********************************************************************/	
	protected void receiveResponse(BACnetPacket pkt)
	{
		if (trace.detail) trace.info(getName() + " receiveResponse");
		// The queue is unbounded, so offer is not expected to fail. A failure is only logged.
		if (!inputResponse.offer(pkt))
		{
			trace.error("Packet could not be added to the inputResponse Q due to size restrictions." + inputResponse.size());
		}
	}
	
	/***************************************************************************
	 * sendResponse
	 * 
	 * Prepares a response (reject, abort) for the other peer and queues it
	 * to this worker's input queue.
	 * 
	 * @param pkt	BACnetPacket	Bacnet Packet to send back
	 * @param APCI_Type  type of response to send (reject, abort)
	 ***************************************************************************/	
	protected void sendResponse(BACnetPacket pkt, byte APCI_Type)
	{
		/*
		Once a segmented request has been sent and a corresponding BACnet 
		Abort, BACnet SimpleACK, BACnet ComplexACK or BACnet Error is received, 
		or when an unsegmented request has been sent and a corresponding BACnet 
		Abort, BACnet SimpleACK, BACnet ComplexACK, BACnet Error or BACnet 
		Reject is received, the invoke ID is available for reuse.
	
		Once a segmented response has been sent and a corresponding BACnet Abort 
		or BACnet SegmentACK is received, or when an unsegmented request has 
		been sent and a corresponding BACnet Abort is received, the invoke ID is 
		available for reuse.
		
		A device shall not transmit the Invoke ID of a confirmed-request PDU to 
		a peer if the Invoke ID is also present in another confirmed-request PDU, 
		active at that peer, that was transmitted by that device. This
		requirement is satisfied by use of TSM_Worker classes
		*/
	
		pkt.setPDUType(APCI_Type);
		// The reply reuses the invoke ID taken from the received packet, so the peer can match it
		// to its own transaction.
		pkt.setInvokeID(pkt.receivedInvokeID);
		pkt.setMaxAPDU(calculateMaxAPDUAccepted(pkt));
		
		// The packet goes to this worker's own input queue and not to the network. The state
		// machine picks it up on the next poll.
		inputResponse.offer(pkt);
	
	}
	
	
	/***************************************************************************
	 * getWorkerKey
	 * 
	 * 
	 ***************************************************************************/	
	protected BACnetPacket.PacketKey getWorkerKey()
	{
		return currentKey;
	}
	
	/**********************************************************************
	 * This method cancels the current TSM request that this worker manages.
	 * For a user cancel, this will occur only on a confirmed request.  As
	 * such, all packet numbers already transmitted can be reused.  However,
	 * there is a small timeframe when the initial transmit of the request
	 * occurred, that reusing that ID could result in an error.  This situation
	 * has been accounted for, but clients will not be able to send new messages
	 * right away.  
	 * 
	 **********************************************************************/	
	protected void cancel()
	{
		// Only wakes threads waiting on the queue's monitor. It does not change the state or stop
		// the loop.
		synchronized (this.inputResponse)
		{
			this.inputResponse.notifyAll();  // Wake up anybody waiting.
		}
	}
	
	/**********************************************************************
	 * getWorkerState
	 * 
	 * Return the current state of the worker.  This is being used by the
	 * TSM_Layer to determine which workers are active and which are available
	 * 
	 **********************************************************************/	
	protected WorkerStates getWorkerState()
	{
		return obs_state.getValue();
	}
	
	/**********************************************************************
	 * stillHaveSegmentsToSend
	 * 
	 * The data that is being sent from the worker still needs to be sent
	 * in the form of segments.
	 * 
	 * Compares the acknowledged sequence number with the final segment.
	 * This makes the QUEUE_EMPTY decision.
	 * 
	 * @return boolean true - WE ARE NOT already done.
	 * 				   false - we are done sending segments
	 **********************************************************************/	
	protected boolean stillHaveSegmentsToSend(BACnetPacket p)
	{
		if (trace.detail) trace.info(getName() + " stillHaveSegmentsToSend: ");
	    // receivedSequenceNo is a signed byte, so masking maps 0x80 to 0xFF onto 128 to 255
	    // instead of negative values.
	    int receivedSequenceNo = p.receivedSequenceNo & 0xff;		// The sequence # is just unsigned bytes.  Treat the values as such.
		
	    // The final segment is the last segment, and if we receive an
	    // ack from anything less than the final we still have segments to send
	    if (receivedSequenceNo < this.FinalSegment) 
			return true;
	    else
	    	return false;
	}

	
	
	protected byte computeActualWindowSize(byte proposedWindowSize)
	{
	
		if (trace.detail) trace.info("computeActualWindowSize: ");
		/*
		If WS-p is suggested by the invoking software application and 
		WS-q is the proposed window size whose value is contained in 
		the first segment of a segmented message, the actual  window 
		size is the minimum of the two values. If the computed actual 
		window size is zero,  the  confirmed  request  is  aborted  
		because  the  segmented  message
		cannot be transferred. The value of WS-q can be zero if the 
		sender of the segmented  PDU supports segmentation of 
		segmented messages but prefers the ASE to compute 
		an appropriate window size. We need to double check these
		conditions before the request is sent or answered from
		the server.
		*/
		int actualCalculated = proposedWindowSize & 0xff;
	
		// The byte comparison is signed and no byte is greater than 127, so this check never
		// fires. A wire value of 128 or more reaches actualCalculated as 128 to 255 through the
		// mask.
		if (proposedWindowSize > (byte)127)
		{
			trace.error("Window Size received is larger than 127.  This is an invalid window size.");
		}
			
		// With a server override set, the server is capped at myServerWindowSize. Otherwise the
		// cap is ProposedWindowSize, so the result is the smaller of the proposed and local sizes.
		// A zero proposal stays zero.
		if (!isClient() && myServerWindowSize != -1)
		{
			// Server responses should use the default calculation
			// when the received window size is greater than the default
			if (actualCalculated >= myServerWindowSize)
				actualCalculated = myServerWindowSize;
		}
		else if (actualCalculated >= this.ProposedWindowSize)
			actualCalculated = ProposedWindowSize;
			
		if (trace.detail) trace.info("calculated window size=" + actualCalculated);
		return (byte)actualCalculated;
	}

	protected void setWindowSizes()
	{
		// Set the proposed window size and the actual window size.
		if (trace.detail) trace.info("setWindowSizes: ");

		if (!isClient() && myServerWindowSize != -1)
		{
			// Server responses should use the default window size
			// so we must set the proposed window size to be this
			this.ProposedWindowSize = myServerWindowSize;
		}
		else
			this.ProposedWindowSize = DEFAULT_WINDOW_SIZE;

		
		// For now just set the window size to 1 - safe option.
		this.ActualWindowSize = 1;
	}
	
	
	/**********************************************************************
	 * isAPDULengthTransmittable
	 * 
	 * The devices and peers CAN always receive a packet at least 50 bytes.
	 * They CAN always TRANSMIT 50 bytes as well. As we are the client and
	 * this request is going to another peer, this peer *may* be able to 
	 * receive more than 50 bytes.  We don't know, so we will return true
	 * to send the data. If a failure occurs, we will a returned the correct
	 * checking of the failure based upon the binding.
	 * 
	 * @return true - we are ok to send the data (we don't know, so yes)
	 * 			false - we requested a transmission of more than our MAX
	 * 					or one of our peer devices MAX.
	 **********************************************************************/	
	protected boolean isAPDULengthTransmittable(BACnetPacket p)
	{
		// For responses (client and server) we must make sure we don't
		// transmit more than the maximum of the peer.
		
		int maxAPDU = BACnet.maxResponseTranslationArray[p.getMaxAPDU()];	// our device max first
		
		if (!p.isIncomingRequest())
		{
			BACnetAddressBinding binding = getMyBinding(p);
		
			if (binding != null)
			{		
				int dest_maxAPDU = binding.getMaxApdu();
				maxAPDU = Math.min(dest_maxAPDU,maxAPDU);		// The MAX is the lower value of the two (dest and us)
				if (trace.detail) trace.info("Destinations MAX APDU=" + dest_maxAPDU);
			}
		}
	
		// Six bytes are held back for the APDU header, the same allowance used in
		// calculateRequiredSegments.
		maxAPDU -= 6;		// account for the bacnet header information.
		 
		
		return maxAPDU >= p.getAsnBuffer().getBufferSize();
	}
	
	
	/**********************************************************************
	 * isSegmentationSupported
	 * 
	 * 
	 * 
	 **********************************************************************/	
	protected boolean isSegmentationSupported(BACnetPacket p)
	{
		// must be able to transmit segmented message and the remote needs to able
		// of receiving segments if segmented messages as well.
		
		boolean segSupported = canDeviceTransmitSegmentedMessages();
		
		// If the binding is available, we need to ALSO be able to receive the data
		// from our other binded peers.
		BACnetAddressBinding binding = getMyBinding(p);
		
		if (binding != null)
		{
			// Segmentation codes 0 and 2 are the ones canDeviceReceiveSegmentedMessages treats as
			// able to receive, so the peer must be able to receive segments.
			boolean dest_support = binding.getSegSupport() == 0 || binding.getSegSupport() == 2;
			if (trace.detail) trace.info("Destinations seg supported=" + dest_support);
			
			segSupported = segSupported && dest_support;	
		}
        
		
		return segSupported;
	}

	/**********************************************************************
	 * willExceedMaxSegmentsAccepted
	 * 
	 * maxSegmentsAccepted is the maximum number of segments of an APDU that 
	 * this device will accept. segmentationSupported of both nodes must be 
	 * SEGMENTED_BOTH or SEGMENTED_TRANSMIT before the following rules apply. 
	 * Indications of segmentationSupported of SEGMENTED_NONE should respond  
	 * as if maxSegmentsAccepted is 1.
	 * 
	 * The destination devices maxSegmentsAccepted will come from the address 
	 * binding table.  We know if the destination IS SEGMENTED_BOTH or  
	 * SEGMENTED_TRANSMIT (can be thought of as the responding server).  
	 * Because this device will be the originator or responder when a 
	 * TSM_Worker exists, we will know what we would see a value of 
	 * SEGMENTED_TRANSIT or SEGMENTED_BOTH.
	 * 
	 * However if the destination is a SEGMENTED_RECEIVE, SEGMENTED_NO,
	 * we have a problem.  These nodes cannot receive segmented messages.
	 * We are able to segment if we need to, but we do not know if the other guys 
	 * maxSegmentsAccepted can handle that may segments.
	 * 
	 * @return true - we are NOT OK will exceeding the max segments on the other 
	 * peers device.
	 * 
	 **********************************************************************/	
	protected boolean willExceedMaxSegmentsAccepted(BACnetPacket p)
	{
		if (trace.detail) trace.info("willExceedMaxSegmentsAccepted: ");

		// 3 = no segmentation, 2 = segmented receive only
		if (myDevice.getSegmentationSupported() != 3 &&
			myDevice.getSegmentationSupported() != 2)
		{
			// Let's see if we exceed the number of segmented messages that the other
			// device could possibly accept. The BACnetPacket *DOES* contain this
			// information as a result of the handshake of the network layer.

			// for segmentation - calculate the number of segments we are going to
			// actually need to send.
			
			BACnetAddressBinding binding = getMyBinding(p);
			
			if (binding != null)
			{
				int dest_maxAPDU = binding.getMaxApdu();
				int dest_maxSegSupported = p.getReceivedMaxSegs();
				// A peer maximum of 0 means unknown, and the packet is let through.
				if (dest_maxSegSupported == 0)
					return false;		// others peers max is a value of 0 (unknown).  Let's proceed.
				int req_segments = calculateRequiredSegments(p, dest_maxAPDU);

				return req_segments > dest_maxSegSupported;
			}
		
			else			
				return true;
		}
		
		return true;
	}

	/**********************************************************************
	 * isNumSegTransmitLessThanTotalRequired
	 * 
	 * Just check to see if we are sending MORE segments than the maxSeg of
	 * our device allows for.  If so we will get a reject message and the 
	 * transaction will fail.
	 * 
	 * If we are sending more segments than OUR device will allow for, return
	 * true.
	 * 
	 *  @return	boolean	 true  (we are NOT ok)
	 * 					false (we are sending less segments than is allowed)
	 **********************************************************************/	
	protected boolean isNumSegTransmitLessThanTotalRequired(BACnetPacket p)
	{
		if (trace.detail) trace.info("isNumSegTransmitLessThanTotalRequired: ");

		int mymaxSegments = myDevice.getMaxSegmentsAccepted();
		int apdu_max = calculateMaxAPDUAccepted(p);
		int pktRequiredSegments = calculateRequiredSegments(p, apdu_max); 
		
		// A max of 0 is treated as no limit.
		if (mymaxSegments == 0)
			return false;

		if (mymaxSegments < pktRequiredSegments)
			return true;
		else
			return false;
		
		
	}
	


	
	/**********************************************************************
	 * isClientMaxSegAcceptedToLowToTransmit
	 * 
	 * The server's MAX segments accepted must be 2 or greater to send 
	 * messages when the CLIENT is expecting a maxSegmentsAccepted of 1.  If 
	 * the CLIENT's device is expecting maxSegmentsAccepted of 1 and our device 
	 * has less than this, then we won't be able to communicate. 
	 * 
	 * so if our device can't transmit the correct number of segments to the
	 * peer device, we have a problem.
	 * 
	 * We are going to read the other devices maxSegmentsAccepted from the 
	 * binding and determine if the packet will exceed what the other guy
	 * can handle. 
	 * 
	 * @return boolean	true if we cannot expect to honor the client
	 **********************************************************************/	
	protected boolean isClientMaxSegAcceptedToLowToTransmit(BACnetPacket p)
	{
		if (trace.detail) trace.info("isClientmaxSegAcceptedToLowToTransmit: ");
		

		BACnetAddressBinding binding = getMyBinding(p);
		
		if (binding != null)
		{
			int destmaxSegments = p.getReceivedMaxSegs();
			// An unknown peer maximum of 0 lets the transfer go ahead. Without a binding the
			// answer is also false.
			if (destmaxSegments == 0)
				return false; 	// Unknown peer maximum.  Proceed.
			int apdu_max = calculateMaxAPDUAccepted(p);
			int pktRequiredSegments = calculateRequiredSegments(p, apdu_max);
			
			if (destmaxSegments < pktRequiredSegments)
				return true;
		}
		
		return false;
	}
		
	protected boolean canDeviceReceiveSegmentedMessages()
	{
		
		int seg_support = myDevice.getSegmentationSupported();
		return (seg_support == 0 ||		// segmented both
				seg_support == 2);		// segmented receive
		
	}
	

	protected boolean canDeviceTransmitSegmentedMessages()
	{
		
		int seg_support = myDevice.getSegmentationSupported();
		return (seg_support == 0 ||		// segmented both
				seg_support == 1);		// segmented transmit
		
	}
	
	
	
	/**********************************************************************
	 * cannotSaveSegment
	 * 
	 * If the window size is other than 1, we could run into an out of 
	 * resources issue if we are waiting on an incoming segmented request
	 * and there is insufficient memory to complete the task.  If
	 * the memory becomes critical, we cannot continue.  The TSM spec',
	 * does not say EXACTLY what needs to be done when this condition occurs.
	 * 
	 * @return false - we can save the received segment
	 * 		   true - we are low on resources - cannot do more.
	 * 
	 **********************************************************************/	
	protected boolean cannotSaveSegment(BACnetPacket p)
	{
		// we need to look at our current window size and number of segments.
		// that could be a lot to manage.  If we are already busy and the window
		// size is only 1, we could maintain this.
		
		// For now just return false - we are always ok with this.
		
		return false;
	}
	
	
	
	
	/**********************************************************************
	 * InWindow 
	 *
	 * Check to see if the receivedSequenceNum is within the current window
	 * passed in (set by the server) of the initial sequence that the 
	 * caller is using.  If so return true (in window), if not return false 
	 * (not in window).
	 * 
	 * For example, if the initialSequence is 0 and the current sequence is 
	 * 1 and 2, those messages are ok to continue with.   However if the
	 * sequence received is 5 and the initial sequence was 0, we will miss
	 * missing segments 3 and 4 coming.
	 * 
	 * @return true - the sequences received are good to go (no problems)
	 * 		   false - messages are dropped or out of order. 
	 **********************************************************************/
	protected boolean InWindow(int seqA, int seqB)
	{
	    // Distance from seqB forward to seqA modulo 256, compared against the window. With a
	    // window of 4, InWindow(3,0) gives 3 and is in the window, InWindow(4,0) gives 4 and is
	    // not, and InWindow(0,255) gives 1 because the count wraps past 255.
	    if (   (((seqA & 0xff) - (seqB & 0xff)) & 0xff) < this.ActualWindowSize)		
	        return true;
	    
	    return false;
	}

	
	
	
	/**********************************************************************
	 * FillWindow
	 * 
	 * The server will let us send segments in a specified window size.
	 * This method will send the segments (ASYNC) to the server within
	 * the window size constraints specified by the server.
	 **********************************************************************/
	protected void FillWindow(BACnetPacket p, int sequenceNum) throws CommException
	{
		if (trace.general) trace.info(getName() + " FillWindow: sequenceNum=" + sequenceNum);
		// We now know the sequence number we will send to the server (last ack or first.
		// We know that we will also send that many packets into the window to fill.
		
		int ix = 0;
		int finalSegment = this.FinalSegment;
		// The loop stops after a full window, or one step before FinalSegment, so the final
		// segment is never sent with moreFollows set. Both the sequence and the comparison wrap at
		// 256.
		for(ix = 0; ix < this.ActualWindowSize && (sequenceNum + ix) % 256 != finalSegment; ix++)
		{		
		   	int sequence_number = (sequenceNum + ix) % 256;

		   	if (shouldDropThisSegment(this, sequence_number))
		   	{
		   		// This test hook marks the segment as dropped, so it is skipped only this one time
		   		// and later retries send it.
		   		dropSegment(this);				// don't send the message ever again.
		   	}
		   	else
		   	{
			   	sendSegmentedRequest(p, true, (byte)sequence_number);		
		   	}
		}
		
		// Having run the whole window means FinalSegment was not reached. Stopping early means the
		// next sequence number is FinalSegment, which is sent below as the last segment.
		if (ix == this.ActualWindowSize)
			return;				// We are not done yet, but we have filled the window, we are done.
		else
		{
			// The remaining segments can fill the window size (or less), but the packet
			// in the for loop in the next segment in line.  Send a sub-buffer so
			// we send the last few segments.
			if (trace.detail) trace.info(getName() + " Sending final segment");
			// The sequence number here is the first one the loop did not send, which is
			// FinalSegment once it is reduced modulo 256.
			int sequence_number = (sequenceNum + ix) % 256;
		   	sendSegmentedRequest(p, false, (byte)sequence_number);		
			this.SentAllSegments = true;
		}
		
	    return;
	}

	

	/**********************************************************************
	 * DuplicateInWindow 
	 *
	 * Check to see if the segment sequence number passed in is a duplicate
	 * when the seqA is within the initial to last seq values passed in.
	 * If so return true (duplicate), if not return false (not a duplicate).
	 * 
	 * For example, if the initial is 0 and the last is 2, any sequence of
	 * 0, 1, or 2 is considered a duplicate.  However, if the sequence
	 * received was 5 after the last value of 2 was received, then its
	 * not considered a duplicate.  At that point the InWindow check can
	 * determine if the segment has been received out of order.
	 * 
	 * There is a special 'wrap around' case to handle.  When the initial is
	 * close to 255 and the last is 0 or 1 - we cannot assume a
	 * duplicate is something less than 0.  Duplicate 255 may still be a 
	 * duplicate.
	 * 
	 * @return true - the sequence/message is in the window.
	 * 		   false - not found in the window. 
	 **********************************************************************/
	protected boolean DuplicateInWindow(int seqA, int firstSeqNum, int lastSeqNum)
	{
		// Sequence numbers wrap at 256, so compensate if we wrap.
		int result = lastSeqNum - firstSeqNum & 0xff;		// The sequence # is between 0-255
		// The distance from firstSeqNum to lastSeqNum modulo 256 is already in 0 to 255, so the %
		// 256 has no effect. With first 254 and last 1, the distance is 3.
		int receivedCount = result % 256;
		
		// A received span wider than the actual window is never treated as holding duplicates, so
		// the method returns false before looking at seqA.
		if (receivedCount > this.ActualWindowSize)
			return false;
	
		// If the wrap of the initial occurs, below both the result and the result2
		// will be the same as long as its a duplicate coming in.  100/0 == 100/256 ==
		// 100, so it works for both values.
		int result2 = seqA - firstSeqNum & 0xff;

	
	    // A segment counts as a duplicate when its own distance from firstSeqNum is at most the
	    // received span, endpoints included. With first 0, last 1 and a window of 4, sequences 0
	    // and 1 are duplicates and 2 is not.
	    if ((result2 % 256) <= receivedCount)		
	        return true;
	    
		return false;
				
	}


	// Tseg default is supposed to be as defined below.  However this value
	// is read from the device when the worker is constructed.
	
	protected int Tseg = DEFAULT_TSEG;		// How long we send/recv between window segments (msec)			
	private static final int DEFAULT_TWAIT_FOR_SEG = 2000;
	protected int Twait_for_seg = DEFAULT_TWAIT_FOR_SEG;  	// When all window segments are received, wait this amount
												// For the start of another window.
	private static final int DEFAULT_TOUT = 3000;		
	protected int Tout = DEFAULT_TOUT;			// is the timeout value for confirmations (msec)
	private static final int DEFAULT_NRETRY = 5;	
	protected int Nretry = DEFAULT_NRETRY;			// Retries for confirmed transactions


	/**
	 * Copied from DEFAULT_WINDOW_SIZE when the worker is built, so a later setDefaultWindowSize
	 * does not change Ndup on existing workers.
	 */
	protected int Ndup = DEFAULT_WINDOW_SIZE;  // Max number of duplicate requests or responses
	protected int DuplicateCount = 0;			// Will grow with received repeating sequence numbers. 
												// Will decrease with originating repeating sequence numbers
	
	protected int LastSequenceNum = 0;			// the last segment received for the current segment requests.
	
	// this gets added to the segments and subtracted within the segments
		// if the sequence numbers == the InitialSequenceNum, then the frame is within the window.
		// if the sequence numbers == the LastSequenceNum, then the frame has been previously received.
		// For every non-repeated sequence received, the InitialSequenceNum adds the sequence-1.
		// for every repeated sequence, the InitialSequenceNum does not get added. 
	
	protected int InitialSequenceNum = 0;		
	protected int ActualWindowSize = 0;			// the actual window size (either =  ProposedWindowSize or 1 or computed)
	protected int SegmentRetryCount = 0;
	protected byte ProposedWindowSize = DEFAULT_WINDOW_SIZE;	// Only has the information if we need to construct a request.
	protected int RetryCount = 0;
	protected boolean SentAllSegments = false;
	protected int FinalSegment = 0;
	protected int maxAPDUAccepted = 50;
	
	/**********************************************************************
	 * setProposedWindowSize
	 * 
	 * @param p
	 **********************************************************************/	
	protected void setProposedWindowSize(BACnetPacket p)
	{
		p.proposed_window_size = this.ProposedWindowSize;
	}
	
	
	
	/**********************************************************************
	 * assignInvokeID
	 * 
	 * The packet being sent shall be assigned a new invoke ID if this is an
	 * OUT service request. Note that ONLY the PacketKey associated with this
	 * invoke ID will be used to send the packet. We will use this PacketKey
	 * in all interactions with the peer.  We will always use srcnet and srcadr
	 * to determine if we are communicating with the correct peer segment.
	 **********************************************************************/	
	private void assignInvokeID(BACnetPacket p)
	{
		byte invokeID = protocol.nextInvokeID();
		p.setInvokeID(invokeID);
	}


	/**********************************************************************
	 * calculateMaxAPDUAccepted
	 * 
	 * This will check the address binding table to see if this peer has
	 * a binding; if not available, just get the max from the device. Once found we will
	 * compare the local to the remote so we can make an appropriate transfer.
	 * 
	 **********************************************************************/	
	private int calculateMaxAPDUAccepted(BACnetPacket p)
	{
		// The device max APDU is a code used as an index into the translation table. With a
		// binding, the smaller of the local and peer byte limits wins.
		int mymaxapdu = BACnet.maxResponseTranslationArray[myDevice.getMaxApduLengthAccepted()];
		
		BACnetAddressBinding binding = getMyBinding(p);
		
		if (binding != null)
		{
			int maxDestAPDU = binding.getMaxApdu();
			return Math.min(mymaxapdu,maxDestAPDU);	
		}
		
		if (trace.detail) trace.info("Max APDU accepted=" + mymaxapdu);
		return mymaxapdu;
	}
	

	/**********************************************************************
	 * getMyBinding
	 * 
	 * The purpose of this method is to get the active binding
	 * 	 
	 **********************************************************************/	
	private BACnetAddressBinding getMyBinding(BACnetPacket p)
	{
		BACnetAddressBinding binding = null;
		
		// A devid of -1 looks the binding up by destination address, and any other value looks it
		// up by device ID on network 0.
		if (p.getDevid() == -1)
			binding = this.protocol.getDevice().getAddressBindingTable().getAddressBinding((BACnetAddress)p.getDestinationAddress());
		else
		{
			// Destination is a network 0 and the devid is known.
			binding = this.protocol.getDevice().getAddressBindingTable().getAddressBinding(p.getDevid(),0);
		}
		
		// if the binding is null, callers fall back to the default APDU and segmentation state
		
		if (binding == null)
		{
			if (trace.general) trace.info("Address Binding was null in the packet being sent.  " +
			"Result is default APDU and segmentation state will be assumed. ");
		}
		
		return binding;
	}

	/**********************************************************************
	 * calculateRequiredSegments
	 * 
	 * Get the dimension of the buffer we are sending and divide it up into
	 * segments that fit within the given max APDU.
	 * 
	 **********************************************************************/	
	private int calculateRequiredSegments(BACnetPacket p, int max_apdu)
	{
		
		int bufsize = p.getBuffer().getBufferSize();
	
		// An empty buffer still takes one segment, so FinalSegment never drops below 0.
		if (bufsize == 0)
			return(1);		// Just gotta have at least 1....
		
		// Six bytes per segment go to the APDU header, so max_apdu must be above 6 or the division
		// fails or turns negative.
		int actualMaxSegSize = max_apdu - 6;	// Account for the header information of the encoded APDU
		// Rounds up. A 1000-byte buffer with 474 bytes of payload per segment gives 2 whole
		// segments plus a remainder, so 3.
		int seg_req = bufsize / actualMaxSegSize; 
		
		if ((bufsize % actualMaxSegSize) != 0)
			seg_req++;
		
		if (trace.detail) trace.info("Calculated Segments Required=" + seg_req + " bufsize=" + bufsize + " maxapdu=" + max_apdu);
		
		return seg_req;  // must be at least 1
	}
	
	
	/**********************************************************************
	 * sendRequest
	 * 
	 * Request is fully formed and can be sent to the device. This will
	 * ensure construction of the APCI - APDU Header.
	 * 
	 * This will form a different packet to send (constructing the APCI in
	 * a different ASNBuffer).  This will also prevent issues with tracing 
	 * for the TSM_Worker.
	 * 
	 * @param dataExpectingReply - true - data is expecting a reply
	 * 							  false - just warn the destination, no reply
	 * 						      needed.
	 **********************************************************************/	
	protected void sendRequest(BACnetPacket p, boolean dataExpectingReply)
	{
	    if (trace.detail) trace.info(getName() + " sendRequest: InvokeID=" + (p.getInvokeID()&0xff));
	    // The APCI is built on a clone, so the caller's packet, which may be reused for the next
	    // segment or for tracing, is left unchanged.
	    BACnetPacket copy = (BACnetPacket)p.clone();
	    copy.constructAPCI(); // create the APCI header data.
	    myNetLayer.send(copy, dataExpectingReply);
	}



	/**********************************************************************
	 * sendSegmentedRequest
	 * 
	 * Send the segment back to the server.  The segment should not be
	 * bigger than the drivers limit.
	 * 
	 * 
	 * @param moreFollows - true - there are more segments to follow
	 * 					   false - this is the last segment to send
	 * 
	 * @param sequenceNum - the sequence number for this segment being sent
	 * 						0 to 255 to wrap (sequenceNum % 256)
	 **********************************************************************/	
	protected void sendSegmentedRequest(BACnetPacket p, boolean moreFollows, byte sequenceNum) throws CommException
	{
		if (trace.general) trace.info(getName() + " sendSegmentedRequest: " + sequenceNum);

		
		// Setup the detail in the packet and get the next segmented packet to be sent.  This
		// should be a smaller packet than the one that was passed in.
		BACnetPacket segment = p.getSegment(sequenceNum, this.ProposedWindowSize, this.maxAPDUAccepted);
		sendRequest(segment, true);
	}

	/**********************************************************************
	 * sendFirstSegment
	 * 
	 * When sending segment 0, we can dynamically create a segment for sending 
	 * the data.  We will send segment 0 to the server and wait for a response
	 * back from the server defining the actual window sizes. 
	 * 
	 * At this point the TSM_Worker should be started (wrapped in a thread) and
	 * the TSM_Worker should be waiting for a response.
	 * 
	 * We cannot use the TSM Worker services to process this request. Why?
	 * 
	 * Because if a lock is in place for this a service and we are waiting 
	 * for the first ACK from the server, we will hang up and the server will
	 * NEVER get the first segment to at least let us process the others.  
	 * At this level we can directly build a packet and send in directly.
	 * 
	 * @throws CommException 
	 **********************************************************************/	
	protected void sendFirstSegment(BACnetPacket p) throws CommException
	{
		if (trace.detail) trace.info(getName() + " sendFirstSegment:");
		// This must be set before segments are cut, because sendSegmentedRequest sizes every
		// segment from maxAPDUAccepted.
		maxAPDUAccepted = calculateMaxAPDUAccepted(p);
		// FinalSegment is zero-based. A 1000-byte buffer with a 480-byte max APDU gives 474-byte
		// segments, so 3 segments and a FinalSegment of 2.
		this.FinalSegment = calculateRequiredSegments(p, maxAPDUAccepted) - 1;	        	
  	    if (trace.general) trace.info("FinalSegment=" + this.FinalSegment);
  	    
		
  	    sendSegmentedRequest(p, true, (byte)0);		 // We know data is following
  	    
	}


	/**
	 * One ACK packet is shared by every sendSegmentACK call on this worker. It is not thread safe,
	 * and its fields are overwritten on each send.
	 */
	private BACnetPacket segmentACKPacket = new BACnetPacket();
	
	/**********************************************************************
	 * sendSegmentACK
	 * 
	 * This method will send a segment ACK to the destination.  This will 
	 * be sent when a complete segment window has been sent and reviewed
	 * the segment.
	 * 
	 * It is going to wrap the request into a packet to be sent.  This packet
	 * is reused when sending ACKs.  We must construct the APCI in order to
	 * send it to the server. The data shall be 0 in length.  The source
	 * and destination address's will be reversed for the recipient of this ack
	 * for routing purposes to get back to the destination.
	 * 
	 * We still want to trace the ACKs that get sent.
	 * Message Format:
	 * | DEST | SRC | xx DATATYPE | APCI Header | xx xx xx xx | ..... Data......|
	 *                            
	 *                            
	 * @param pr			Packet we use as a return (reply)
	 * @param negack		true - we did not get the sequence we expected
	 * 						false - everything is ok so far
	 * @param server		true - we are the server and sending information
	 * 						false - we are the client and just said ACK back
	 * @param lastsegnum	The last segment that we received from the server
	 *
	 * @param windowsize	the actual window size that we need the server
	 * 						to send to us.
	 **********************************************************************/	
	protected void sendSegmentACK(BACnetPacket pr, boolean negack, boolean server, int lastsegnum, int windowsize) throws CommException
	{
		// Reuse the shared segment ACK packet.
		BACnetPacket p = segmentACKPacket;		
		
		if (trace.general) trace.info(getName() + " sendSegmentACK: " + lastsegnum);

		p.setDestinationAddress(pr.getSourceAddress());  // reply goes back to the sender of pr
		p.setInvokeID(pr.receivedInvokeID);		
		p.setNak(negack);
		p.setServerBit(server);
		p.setSegmentationData(false, (byte)lastsegnum, (byte)windowsize);
		// 0x40 is the SegmentACK PDU type that receivedSegmentACK checks for.
		p.setPDUType((byte)BACnet.APCI_TYPE_SEGMENT_ACK);		// APDU = 0x40 hex or 64 decimal
		sendRequest(p, false);								// SEGMENT ACK SUCCESS....
	}
	
	
	/**********************************************************************
	 * receivedSegmentACK
	 * 
	 * This method checks the PDU type to see if the received value was a
	 * segmentACK PDU type.  The method was created so that it can be tested
	 * for the drop testing.
	 * 
	 * @param p BACnetPacket - packet object we are looking at.
	 * 
	 * @returns true - the packet has a PDU type of a segmentACK
	 * 			 false - not so.
	 **********************************************************************/	
	protected boolean receivedSegmentACK(BACnetPacket p, boolean useReceivedPDU)
	{
		// The sequence number is masked to unsigned before the drop-test lookup compares it with
		// the configured segment.
		int sequenceNo = p.receivedSequenceNo & 0xff;
		
		// We might have a server-TSM or client-TSM calling this method.  For that
		// reason, the received flag is passed in.
		
		byte pduType;
		
		if (useReceivedPDU)
			pduType = p.receivedPduType;
		else
			pduType = p.getPduType();
		
		if (pduType == (byte)64)		// APDU = 0x40 hex or 64 decimal
		{
			// A dropped ACK reports false, so the caller handles it as if no ACK arrived, which
			// exercises the retry path.
			if (shouldDropThisSegmentAck(this, sequenceNo))
			{
				System.out.printf("We dropped Segment-ACK [%d] for testing.\n",sequenceNo);
				return false;				// NO Don't process the received ACK
			}
			else
				return true;
		}
		else
		{
			return false;			// Not a segment ACK, so we won't consider it
		}
	}
	
	
	/**********************************************************************
	 * sendAbortToLocal
	 *
	 * An abort has been detected from a client application or the BACnet
	 * server.  Currently this only logs an error.
	 *
	 * This would be called in a situation when an invoke ID is cancelled
	 * from a client application.
	 * 
	 * 
	 * @param p				BACnetPacket	Received Packet we are using to send the response
	 * @param der			true - DER or shall the TSM_Worker resend the request if an error occurs?
	 * @param server		true - we are the server. Server responses shall always be true. 
	 *
	 **********************************************************************/	
	protected void sendAbortToLocal(BACnetPacket p, boolean der, boolean server)
	{
		// We need to find a way to trigger the protocol layer to abort the service
		// that is in progress.
		
		// This TSM_client coming here - means the initial message to the server
		// has been received, and we need to send an abort back to the client.
	
		// As this situation won't happen because of the system locks, we
		// will just assume this does not happen.
		
		
		trace.error("sendAbortToLocal: received an abort from our local application - need to send abort to server.  Not expected to happen.  FIX ME!");

			
	}

	private List<BACnetPacket> segments = new ArrayList<BACnetPacket>();	// host list of segments

	private class SegmentComparator implements Comparator<BACnetPacket>
	{
	    public int compare(BACnetPacket o1, BACnetPacket o2)
	    {
	    	int o1receivedSequenceNo = o1.receivedSequenceNo & 0xff;
	    	int o2receivedSequenceNo = o2.receivedSequenceNo & 0xff;
	    	
	        // A plain ascending sort of 0 to 255, so segments that wrap past 255 would be put
	        // after 0 in the wrong order.
	        return o1receivedSequenceNo - o2receivedSequenceNo;
	    }
	}
	
	
	
	/**********************************************************************
	 * assembleSegments
	 * 
	 * When the server sends segments the client will assemble the segments
	 * and return the payload as a BACnetPacket buffer.  This method should
	 * not be invoked until the last segment has been received. Once the 
	 * payload is properly formed, callers can return the packet to its 
	 * parent client.
	 * 
	 * @return							BACnetPacket - the assembled (replacement) payload.
	 * @throws CommException			Errors assembling the packet.
	 **********************************************************************/	
	protected BACnetPacket assembleSegments() throws CommException
	{
		if (trace.detail) trace.info(getName() + " assembleSegments:");
		
		// With nothing saved there is nothing to assemble, so this throws code 101.
		if (this.segments == null || segments.size() == 0)
			throw new CommException(CommException.BUFFER_NO_MORE_DATA);			// The segments can't be assembled.
				
		// sort the segments in the correct order.
		SegmentComparator sc = new SegmentComparator();
		Collections.sort(this.segments,sc);
		
		// Now that the segments are sorted, pick off the first packet and rewind the
		// pointer.
		BACnetPacket firstSegment = segments.get(0);
		
		// The first segment is cloned to keep its addressing and header fields, and then its write
		// pointers are rewound so the payloads are added from the start.
		BACnetPacket p = (BACnetPacket)firstSegment.clone();
		p.resetWritePointers();

    	byte[] segBuf = null;
		for(int i = 0; i < this.segments.size(); i++)
		{
			int size = segments.get(i).getBuffer().getBufferSize();
			
			if (trace.verbose) trace.info("Segment (" + i + ") Size: " +  size);
			segBuf = segments.get(i).getBuffer().readBytes_fast(size);
			if (trace.verbose) trace.info(" BYTES: " + BACnetDebug.tsByteArray(segBuf,-1));
			// The data is valid - write to final buffer
			p.getBuffer().writeBytes_fast(segBuf,0,size);
		}
		
    	// The list is cleared so a later assembly on this worker starts empty.
    	segments.clear();
    	
    	if (trace.verbose) trace.info("Assembled Buffer: " + BACnetDebug.tsByteArray(p.getAsnBuffer().getData(),0));
    	if (trace.verbose) trace.info("Assembled Buffer: " + BACnetDebug.tsByteArray(p.getAsnBuffer().getData(),-1));
    	
    	return p;
	}
	
	
	
	/**********************************************************************
	 * saveSegment 
	 *
	 *
	 *@param p BACnetPacket - packet to save
	 **********************************************************************/	
	protected void saveSegment(BACnetPacket p)
	{
		if (trace.detail) trace.info(getName() + " saveSegment: " + p.receivedSequenceNo);
	    segments.add(p);
	}

	/**********************************************************************
	 * returnToClient
	 * 
	 * Return to our client the Response.  The server or client doesn't care
	 * what it is.  How should errors be handled?
	 * 
	 **********************************************************************/	
	protected void returnToClient()
	{
		if (trace.detail) trace.info(getName() + " returnToClient:");
			// Make sure we exit the run state to end the thread.
		obs_state.setValue(WorkerStates.IDLE);
		// Returning with no response means the client's future gives back null.
		currentResponse = null;
		closeThread();
		
		if (trace.detail) trace.info("Client Worker ending.  Response=null");
	}


	/**********************************************************************
	 * returnResponse
	 * 
	 * Return to our client the Response.  The server or client doesn't care
	 * what it is.
	 * 
	 **********************************************************************/	
	protected void returnResponse(BACnetPacket p)
	{
		if (trace.detail) trace.info(getName() + " returnResponse:");

		// We will be returning with the final ack received.
		// Make sure we exit the run state to end the thread.
		obs_state.setValue(WorkerStates.IDLE);
		currentResponse = p;
		closeThread();
		
		if (trace.detail) trace.info("Client Worker ending.  Response set.");
	}


	
	/**********************************************************************
	 * sendAbortResponse
	 *
	 * We may wish to send an ABORT message to our peer.
	 *
	 **********************************************************************/	
	protected void sendAbortResponse(BACnetPacket p, BACnetAbortException.AbortReason reason, boolean server) throws CommException
	{
		if (trace.detail) trace.info(getName() + " sendAbortResponse:");
		
		if (p.isResponsePacket())
		{
			// no change.
		}
		else
			p.setDestinationAddress(p.getSourceAddress());
	
		// The abort carries a fresh 100-byte buffer holding only the reason byte, which replaces
		// any payload.
		p.setBuffer(new ASNBuffer(100));
		p.resetWritePointers();
		
		p.writeByte((byte)reason.getValue());

		// 0x70 is the Abort PDU type.
		p.setPDUType((byte)BACnet.APCI_TYPE_ABORT);		// APDU = 0x70 hex or 112 decimal
		p.setServerBit(server);
		// The abort reuses the invoke ID that was received, so the peer can tie it to the right
		// transaction.
		p.setInvokeID(p.getReceivedInvokeID());    // We must respond with the same invokeID we originally used.
		
		sendRequest(p, false);

	}

	/**********************************************************************
	 * This timer will start once the request is sent and keep track of
	 * response time of a request.
	 **********************************************************************/	
	protected CJTimer request_timer = new CJTimer(this.Tout,TimeUnit.MILLISECONDS);
	protected CJTimer segment_timer = new CJTimer(this.Tseg,TimeUnit.MILLISECONDS);
	
	protected void startRequestTimer() throws CommException
	{
		if (trace.detail) trace.info(getName() + " Start Request Timer");

		// The segment timer is cleared too, so a request timeout always restarts from a clean
		// segment state.
		segment_timer.clear();
		request_timer.clear();
	}
	
	protected void startSegmentTimer() throws CommException
	{
		if (trace.detail) trace.info(getName() + " Start Segment Timer");

	    segment_timer.clear();
	}
	
	/**
	 * This and stopSegmentTimer do nothing, so callers depend only on the clear calls in the start
	 * methods.
	 */
	protected void stopRequestTimer()
	{
	}
	
	protected void stopSegmentTimer()
	{
	}
	
	/***************************************************************************
	 * Create a TSM_Worker for testing.
	 ***************************************************************************/	
	public static TSM_Worker getTestWorker()
	{
		TSM_Worker tsm = new TSM_WorkerClient();
		
		return tsm;
	}
	
	/***************************************************************************
	 * Set the actual window size to value passed in.
	 * 
	 * @param size
	 ***************************************************************************/
	public void setActualWindowSize(int size)
	{
		this.ActualWindowSize = size;
	}
	
	/***************************************************************************
	 * Call test method.
	 ***************************************************************************/
	public boolean testInWindow(int x,int y)
	{
		return InWindow(x,y);
	}
	
	
	
	
	public static void main(String[] args)
	{
		TSM_Worker tsm = (TSM_Worker)new TSM_WorkerClient();
		tsm.ActualWindowSize = 4;
		
		// Make sure sequence 0 and sequence 0 is consider in window.
		System.out.println("InWindow(0,0)=" + tsm.InWindow(0,0));
		System.out.println("InWindow(1,0)=" + tsm.InWindow(1,0));
		System.out.println("InWindow(3,0)=" + tsm.InWindow(3,0));
		System.out.println("InWindow(4,0)=" + tsm.InWindow(4,0));
		System.out.println("InWindow(4,5)=" + tsm.InWindow(4,5));
		System.out.println("InWindow(0,255)=" + tsm.InWindow(0,255));
		System.out.println("InWindow(1,1)=" + tsm.InWindow(1,1));

		
		tsm.ActualWindowSize = 1;		
		System.out.println("DuplicateInWindow(0,0,1)=" + tsm.DuplicateInWindow(0,0,1));
		System.out.println("DuplicateInWindow(1,0,1)=" + tsm.DuplicateInWindow(1,0,1));
		System.out.println("DuplicateInWindow(2,0,1)=" + tsm.DuplicateInWindow(2,0,1));
		System.out.println("DuplicateInWindow(3,0,1)=" + tsm.DuplicateInWindow(3,0,1));
		
		System.out.println("DuplicateInWindow(0,1,0)=" + tsm.DuplicateInWindow(0,1,0));

		
		tsm.ActualWindowSize = 4;
		System.out.println("DuplicateInWindow(0,1,0)=" + tsm.DuplicateInWindow(0,1,0));
		System.out.println("DuplicateInWindow(4,5,4)=" + tsm.DuplicateInWindow(4,5,4));
		System.out.println("DuplicateInWindow(7,5,7)=" + tsm.DuplicateInWindow(7,5,7));
		
		tsm.ActualWindowSize = 4;
		System.out.println("DuplicateInWindow(0,0,1)=" + tsm.DuplicateInWindow(0,0,1) + " == TRUE");
		System.out.println("DuplicateInWindow(1,0,1)=" + tsm.DuplicateInWindow(1,0,1) + " == TRUE");
		System.out.println("DuplicateInWindow(2,0,1)=" + tsm.DuplicateInWindow(2,0,1) + " == FALSE");
		System.out.println("DuplicateInWindow(3,0,1)=" + tsm.DuplicateInWindow(3,0,1) + " == FALSE");
		

	}

}
