/*
 * Implements a point-to-point BACnet link layer over a serial port with three cooperating parts: a
 * connection state machine that sets up and tears down the link, a background transmit thread that
 * queues outgoing data frames, sends heartbeats and resends unacknowledged frames, and a reception
 * routine that the connection machine runs for each complete frame once connected. They share the
 * sequence numbers, flow-control flags, ack/nak flags and timers held on the outer object, so
 * flags set on the reception path are polled by the transmit thread. start() must run before
 * transmit(). Frames leave through sendFrame, which escapes control octets, and the raw TRIGGER
 * string leaves through send; both write under the data link's monitor.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommTrace;
import com.callazo.green.comm.DLStatGroup;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds the state that both machines share; each instance serves the single data link passed to
 * its constructor.
 */
public class PTPHelper
{
    private static final CJTrace trace = new CJTrace(PTPHelper.class);

    /**
     * Receive flow-control levels held in rxBlocked, where NOT_BLOCKED is advertised as XON. Data
     * is still accepted unless the level is exactly BLOCKED, while heartbeats and acks for
     * delivered data advertise ALMOST_BLOCKED as BLOCKED.
     */
    final static int BLOCKED = 0;
    final static int NOT_BLOCKED = 1;
    final static int ALMOST_BLOCKED = 2;

    /**
     * Alternating-bit sequence numbers, each only 0 or 1 and flipped with 1 - n. txSequenceNo is
     * reset by the transmit thread when it sees the link come up, and rxSequenceNo is reset by the
     * connection machine on entering CONNECTED.
     */
    int txSequenceNo = 0;
    int rxSequenceNo = 0;

    /**
     * rxBlocked is our own receive level, advertised to the peer. txBlocked is the peer's level,
     * learned from its heartbeats, acks and naks; it starts true, so no data frame is sent until
     * the peer grants XON.
     */
    int rxBlocked = NOT_BLOCKED;
    boolean txBlocked = true;

    /**
     * Set by the reception routine only for an ack or nak whose type matches the current
     * txSequenceNo, then read and cleared by the transmit thread in T_PENDING.
     */
    boolean nak0Received = false;
    boolean nak1Received = false;
    boolean ack0Received = false;
    boolean ack1Received = false;

    /**
     * heartbeatTimer paces heartbeats and the idle runs of the connection machine. responseTimer
     * is used both by the transmit thread for the outstanding data frame and by the connection
     * machine for handshake steps. inactivityTimer is cleared on every complete frame received
     * while connected.
     */
    CJTimer inactivityTimer = new CJTimer();
    CJTimer responseTimer = new CJTimer();
    CJTimer heartbeatTimer = new CJTimer();


    /**
     * Time delay between transmissions of heartbeats.
     */
    private static final int Theartbeat = 5 * 3000;

    /**
     * Number of times to send the connection and data request before giving up.
     */

    private static final int Nretries = 2;

    /**
     * Frame abort timeout.
     */
    private static final int Tframe_abort = 2000;

    /**
     * timeout for the connection request
     */
    private static final int Tconn_rqst = Theartbeat;

    /**
     * Time out for inactivity (no communication seen on link) and shuts down a link
     * totally after 4 heartbeat timeouts.
     */
    private static final int Tinactivity = 4 * Theartbeat;

    /**
     * Response timout for non requests such as data requests and disconnect requests
     */
    private static final int Tresponse = 1000;

    /**
     * The maximun time to wait for a response after sending a connection request
     */
    private static final int Tconn_rsp = Tconn_rqst;

    /**
     * The data link supplies the serial port, the write monitor, the statistics group and the
     * upper-layer callbacks. csm and tsm stay null until start().
     */
    BACnetDataLinkPTP dataLink = null;
    ConnectionStateMachine csm = null;
    TransmissionStateMachine tsm = null;
    /**
     * Initial password handed to the connection machine; a null value makes validatePassword
     * accept any peer.
     */
    String password = null;

    /**
     * The Constructor for PTPHelper. The state machines are created by start().
     *
     */
    PTPHelper(BACnetDataLinkPTP dl, String password)
    {
        dataLink = dl;
        this.password = password;
    }

    /**
     * Label used in trace messages, with "PTP" as the fallback when no data link was given.
     */
    private String getDLName()
    {
        return dataLink == null? "PTP" : dataLink.getName();
    }

    /**
     * Start the state machines, if not already started.
     */
    void start()
    {
        // Each machine is created only once, so repeated start() calls reuse the running thread.
        // The transmit machine receives the connection machine so it can poll link state and drive
        // its timeouts.
        if (csm == null)
            csm = new ConnectionStateMachine(password);
        if (tsm == null)
        {
            tsm = new TransmissionStateMachine(csm);
            tsm.start();
        }
    }

    /**
     * Asks the transmit thread to leave its loop and waits up to 1000 ms for it; the loop sees the
     * flag after at most one 20 ms sleep plus one state step. Both references are then dropped, so
     * a later start() builds fresh machines, the connection machine starting in DISCONNECTED.
     */
    void stop()
    {
        if(tsm != null)
        {
            tsm.continueRunning = false;
            try
            {
                tsm.join(1000);
            }
            catch(InterruptedException e)
            {
                // oh well
            }
            tsm = null;
        }
        csm = null;
    }

    /**
     * Hands the packet to the transmit thread's queue. start() must have run first because tsm is
     * only created there.
     */
    void transmit(PTPPacket p)
    {
        tsm.transmit(p);
    }

    /**
     * Owns the outgoing side. It polls about every 20 ms, sends heartbeats carrying our receive
     * level, and sends queued data frames one at a time, waiting in T_PENDING for the matching ack
     * before taking the next.
     */
    private class TransmissionStateMachine extends Thread
    {
        final static int T_IDLE = 0;
        final static int T_BLOCKED = 1;
        final static int T_READY = 2;
        final static int T_PENDING = 3;

        int currentState = T_IDLE;
        /**
         * Pending outgoing packets in arrival order, guarded by its own lock because transmit()
         * adds from caller threads while run() removes on this thread.
         */
        ArrayList tQueue;
        /**
         * The frame awaiting acknowledgement, kept so the same object can be resent after a nak or
         * a timeout.
         */
        PTPPacket transmitP;

        /**
         * Resends of transmitP so far; a frame goes out once plus at most Nretries (2) resends.
         */
        int retryCount = 0;

        private String getCurrentState()
        {
            switch(currentState)
            {
                case T_IDLE:
                    return "IDLE";
                case T_BLOCKED:
                    return "BLOCKED";
                case T_READY:
                    return "READY";
                case T_PENDING:
                    return "PENDING";
                default:
                    return "UNKNOWN";
            }
        }

        ConnectionStateMachine connSM;
        boolean continueRunning = true;

        /**
         * Constructor. The thread is started by the caller.
         */
        TransmissionStateMachine(ConnectionStateMachine csm)
        {
            connSM = csm;
            tQueue = new ArrayList(5);
            setName("TSM");
        }


        void transmit(PTPPacket p)
        {
            // A packet offered while the link is not CONNECTED is discarded rather than held, so
            // anything sent before the connect indication is lost.
            if(connSM.isConnected())
            {
                synchronized(tQueue)
                {
                    tQueue.add(p);
                    if(trace.detail)
                        trace.info(getDLName() + ": tQueue size=" + tQueue.size());
                }
            }
            else
            {
                if (trace.detail)
                    trace.info(getDLName() + ": Request not added to transmit queue because not connected.");
                System.out.println("Request not added to transmit queue because not connected.");
            }
        }

        public void run()
        {
            // Each pass sleeps 20 ms and then runs one step of the state switch, so a state change
            // takes effect on the next pass.
            while(continueRunning)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    // whatever
                }

                if(heartbeatTimer.elapsed() % 500 == 500)
                {
                    if(trace.verbose)
                        trace.info(getDLName() + ": TSM: " + getCurrentState());
                }

                switch(currentState)
                {
                    case T_IDLE:
                    {
                        // On first seeing the link up, the thread announces our receive level with
                        // a heartbeat and restarts data numbering at 0. The heartbeat timer is
                        // cleared only when advertising XON; otherwise the next heartbeat in
                        // T_BLOCKED is timed from the earlier clear.
                        if(connSM.isConnected())
                        {
                            sendFrame(PTPPacket.getHeartbeat(rxBlocked == NOT_BLOCKED ? NOT_BLOCKED : BLOCKED));
                            if(rxBlocked == NOT_BLOCKED)
                                heartbeatTimer.clear();
                            txSequenceNo = 0;
                            currentState = T_BLOCKED;
                            break;
                        }
                        else
                        {
                            // not connected, if more than Tconn_rqst has elapsed
                            // then run the connection state machine
                            if(heartbeatTimer.elapsed() > Tconn_rqst)
                            {
                                // While disconnected, the connection machine is stepped with no
                                // packet at most once per Tconn_rqst (15 000 ms), so the timeouts
                                // and retries of its OUTBOUND and INBOUND handshakes are only
                                // checked this often.
                                connSM.doConnectionStateMachine(null);
                                heartbeatTimer.clear();
                            }
                            break;
                        }
                    }

                    case T_BLOCKED:
                    {
                        // wait for the a flow control message to say that we
                        // can transmit
                        if(!txBlocked)
                        {
                            currentState = T_READY;
                        }
                        else
                        {
                            if(connSM.isConnected())
                            {
                                // While the peer holds us off, a heartbeat every Tconn_rqst keeps
                                // the link alive and lets the connection machine check its
                                // inactivity timeout and connectionLost.
                                if(heartbeatTimer.elapsed() > Tconn_rqst)
                                {
                                    // if blocked, send a heartbeat
                                    sendFrame(PTPPacket.getHeartbeat(rxBlocked == NOT_BLOCKED ? NOT_BLOCKED : BLOCKED));
                                    connSM.doConnectionStateMachine(null);
                                    heartbeatTimer.clear();
                                    currentState = T_BLOCKED;
                                }
                            }
                            else
                            {
                                // Link dropped while blocked: back to T_IDLE, which resets
                                // txSequenceNo when the link returns.
                                currentState = T_IDLE;
                            }
                        }
                        break;
                    }
                    case T_READY:
                    {
                        // if the link goes down, aboart
                        if(!connSM.isConnected())
                        {
                            currentState = T_IDLE;
                        }
                        else if(!txBlocked && !tQueue.isEmpty())
                        {
                            // dequeue this message, send it and wait for a response
                            synchronized(tQueue)
                            {
                                // The head is read and removed under the same lock that transmit()
                                // uses to add.
                                transmitP = (PTPPacket) tQueue.get(0);
                                tQueue.remove(0);
                            }
                            // data frame type 2 for sequence 0, 3 for sequence 1
                            transmitP.frameType = (byte)(txSequenceNo == 0 ? 2 : 3);
                            sendFrame(transmitP);
                            // A fresh frame starts with no resends and a new Tresponse window.
                            retryCount = 0;
                            responseTimer.clear();
                            currentState = T_PENDING;
                        }
                        else if(txBlocked)
                        {
                            // The peer sent XOFF since the frame was acked; queued data waits
                            // until a later XON.
                            currentState = T_BLOCKED;
                        }
                        else
                        {
                            // check if we should send a heartbeat
                            if(heartbeatTimer.elapsed() > Tconn_rqst)
                            {
                                // Idle but unblocked: the heartbeat every Tconn_rqst also drives
                                // the connection machine's inactivity check while connected.
                                sendFrame(PTPPacket.getHeartbeat(rxBlocked == NOT_BLOCKED ? NOT_BLOCKED : BLOCKED));
                                connSM.doConnectionStateMachine(null);
                                heartbeatTimer.clear();
                                currentState = T_READY;
                            }
                            break;
                        }
                        break;
                    }

                    case T_PENDING:
                    {
                        // check if the link goes down and abort
                        if(!connSM.isConnected())
                        {
                            // Link lost while waiting: the unacknowledged frame is abandoned, not
                            // put back on the queue.
                            currentState = T_IDLE;
                        }
                        // if this is an ack, then pretty much everything is all right
                        else if(
                                txSequenceNo == 0 && ack0Received ||
                                txSequenceNo == 1 && ack1Received)
                        {
                            // Matching ack: flipping the bit gives the next frame the other data
                            // type, and clearing both ack flags keeps an old ack from confirming
                            // it.
                            txSequenceNo = 1 - txSequenceNo;
                            ack0Received = false;
                            ack1Received = false;
                            currentState = T_READY;
                        }
                        else
                        {
                            // retry to send this message if appropariate
                            if(retryCount < Nretries)
                            {
                                // A nak for the current sequence, or silence beyond Tresponse
                                // (1000 ms), resends the same frame with the same type; otherwise
                                // the state simply repeats on the next pass.
                                if(
                                        txSequenceNo == 0 && nak0Received ||
                                        txSequenceNo == 1 && nak1Received ||
                                        responseTimer.elapsed() > Tresponse
                                        )
                                {
                                    retryCount = retryCount + 1;
                                    nak0Received = false;
                                    nak1Received = false;
                                    responseTimer.clear();
                                    sendFrame(transmitP);
                                    currentState = T_PENDING;
                                } // else just spin
                            }
                            else if(retryCount == Nretries)
                            {
                                // Retries used up: the next nak or timeout drops the frame and
                                // returns to T_READY without flipping txSequenceNo, so the next
                                // frame reuses the same type. With no replies at all: send at 0
                                // ms, resend after about 1000 ms (retryCount 1), again after about
                                // 2000 ms (retryCount 2), give up after about 3000 ms.
                                if(
                                        txSequenceNo == 0 && nak0Received ||
                                        txSequenceNo == 1 && nak1Received ||
                                        responseTimer.elapsed() > Tresponse
                                        )
                                {
                                    retryCount = 0;
                                    nak0Received = false;
                                    nak1Received = false;
                                    responseTimer.clear();
                                    currentState = T_READY;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Handles one complete or partial frame while connected; in this class it is only called from
     * the CONNECTED state. It delivers in-order data upward and acks it, re-acks duplicates, naks
     * data while our receiver is BLOCKED or when a data frame is incomplete, records acks, naks
     * and XON/XOFF for the transmit thread, answers test requests, and handles connect and
     * disconnect requests.
     */
    private void doReceptionStateMachine(ConnectionStateMachine ccsm, PTPPacket rPacket)
    {
        if (rPacket != null && rPacket.complete)
        {
            if (rPacket.isData())
            {
                // Is it a duplicate msg ? , if so send an ack.
                if (!rPacket.typeMatches(rxSequenceNo))
                {
                    // The ack carries the duplicate's own type, so the peer's resend loop ends
                    // without the data being delivered upward twice.
                    sendFrame(PTPPacket.getAck(rPacket.getType(), rxBlocked == BLOCKED ? BLOCKED : NOT_BLOCKED));
                }
                else if (rxBlocked != BLOCKED)
                {
                    // valid frame. send data to the layer above, send an ACK
                    // and update the RxSeqNo.
                    dataLink.process(rPacket);
                    sendFrame(PTPPacket.getAck(rxSequenceNo, rxBlocked == NOT_BLOCKED ? NOT_BLOCKED : BLOCKED));
                    rxSequenceNo = 1 - rxSequenceNo;
                }
                else
                    sendFrame(PTPPacket.getNak(rxSequenceNo, BLOCKED));
            }
            else if (rPacket.isAck()) // the other side got our msg successfully
            {
                // Only an ack for the frame now outstanding sets a flag, but every ack or nak
                // updates txBlocked from its XON bit.
                if (rPacket.typeMatches(txSequenceNo))
                {
                    if (rPacket.getType() == 0)
                        ack0Received = true;
                    if (rPacket.getType() == 1)
                        ack1Received = true;
                }
                txBlocked = !rPacket.isXON();
            }
            else if(rPacket.isNak())
            {
                // Same matching rule as for acks; a matched nak makes the transmit thread resend
                // at once instead of waiting out Tresponse.
                if (rPacket.typeMatches(txSequenceNo))
                {
                    if (rPacket.getType() == 0)
                        nak0Received = true;
                    if (rPacket.getType() == 1)
                        nak1Received = true;
                }
                txBlocked = !rPacket.isXON();
            }
            else if (rPacket.frameType == 1) // heartbeat XON
                txBlocked = false;
            else if (rPacket.frameType == 0) // heartbeat XOFF
                txBlocked = true;
            else if (rPacket.frameType == 20) // test request
            {
                // The request's buffer is passed to getTestResp to build the reply.
                ASNBuffer buffer = (ASNBuffer) rPacket.getBuffer();
                sendFrame(PTPPacket.getTestResp(buffer));
            }
            else if (rPacket.frameType == 21) // test response
                dataLink.process(rPacket);
            // Checked after, not instead of, the frame-type chain above. The state is forced to
            // DISCONNECTED directly, so the transmit thread sees isConnected() false on its next
            // pass and returns to T_IDLE.
            if (rPacket.isDisconnectReq())
            {
                sendFrame(PTPPacket.getDisconnectResp());
                dataLink.DL_DISCONNECT_indication();
                ccsm.currentState = ConnectionStateMachine.DISCONNECTED;
            }
            else if (rPacket.isConnectReq())
            {
                // A connect request arriving while connected is answered with the connection
                // machine's password, and the state stays CONNECTED.
                sendFrame(PTPPacket.getConnectResp(csm.password));
                dataLink.DL_CONNECT_indication();
            }
        } // end if we received a complete packet
        else if (rPacket != null && rPacket.isData())
        {
            // An incomplete data frame is nakked with its own type and not delivered.
            sendFrame(PTPPacket.getNak(rPacket.getType(), rxBlocked == BLOCKED ? BLOCKED : NOT_BLOCKED));
        }
    }

    /**
     * Tracks link setup and teardown across five states. It is stepped by
     * doConnectionStateMachine, either with a received frame or with null to check timers, and
     * each request method raises its trigger flag only for the length of one step.
     */
    public class ConnectionStateMachine
    {
        /**
         * Connection FSM state DISCONNECTED
         */
        final static int DISCONNECTED = 0;

        /**
         * Connection FSM state OUTBOUND
         */
        final static int OUTBOUND = 1;

        /**
         * Connection FSM state INBOUND
         */
        final static int INBOUND = 2;

        /**
         * Connection FSM state CONNECTED
         */
        final static int CONNECTED = 3;

        /**
         * Connection FSM state DISCONNECTING
         */
        final static int DISCONNECTING = 4;

        /**
         * Our current connection state
         */
        int currentState = DISCONNECTED;

        private String getCurrentState()
        {
            switch(currentState)
            {
                case DISCONNECTED:
                    return "DISCONNECTED";
                case OUTBOUND:
                    return "OUTBOUND";
                case INBOUND:
                    return "INBOUND";
                case CONNECTED:
                    return "CONNECTED";
                case DISCONNECTING:
                    return "DISCONNECTING";
                default:
                    return "UNKNOWN";

            }
        }

        /**
         * Handshake resends so far; reset on entering OUTBOUND, INBOUND and DISCONNECTING.
         */
        int retryCount = 0;
        /**
         * Password sent in our connect response and expected in the peer's; requestConnect
         * replaces it.
         */
        String password;

        /**
         * An incomming packet was recieved to trigger an inbound connection
         */
        boolean incoming = false;

        /**
         * Request the connection to be disconnected
         */
        boolean networkDisconnect = false;

        /**
         * This link is no longer reachable so the connection is lost
         */
        boolean connectionLost = false;

        /**
         * Request the PTP2 connection to be established, by sending a connection request
         */
        boolean connectRequest = false;

        ConnectionStateMachine(String password)
        {
            this.password = password;
        }

        /**
         * Only CONNECTED counts; the transmit thread polls this to gate queueing and sending.
         */
        public boolean isConnected()
        {
            return currentState == CONNECTED;
        }

        /**
         * Acts only if the step finds the machine CONNECTED; in any other state the flag is
         * ignored and then cleared.
         */
        public void requestDisconnect()
        {
            networkDisconnect = true;
            doConnectionStateMachine(null);
            networkDisconnect = false;
        }

        /**
         * Starts an outbound connection only from DISCONNECTED, but the new password is stored
         * whatever the state.
         */
        public void requestConnect(String password)
        {
            this.password = password;
            connectRequest = true;
            doConnectionStateMachine(null);
            connectRequest = false;
        }

        /**
         * Treats a received trigger as an inbound attempt; from DISCONNECTED the step answers with
         * a connect request and waits in INBOUND.
         */
        public void incomingConnect()
        {
            incoming = true;
            doConnectionStateMachine(null);
            incoming = false;
        }

        /**
         * Run the Connection Finite State Machine. This method handles both incoming and outgoing
         * connection requests as well as connection failures.
         *
         * @param rPacket the received packet, or null when no packet was received
         */
        public synchronized void doConnectionStateMachine(PTPPacket rPacket)
        {
            if(trace.verbose)
            {
                trace.info(getDLName() + ": CSM: " + getCurrentState());
            }
            switch (currentState)
            {
                case DISCONNECTED:
                    if(incoming)
                    {
                        if (trace.detail)
                            trace.info(getDLName() + ": Received TRIGGER");
                        // Inbound: the peer's trigger is answered with a framed connect request,
                        // and responseTimer times the wait for its connect response.
                        sendFrame(PTPPacket.getConnectReq());
                        retryCount = 0;
                        responseTimer.clear();
                        currentState = ConnectionStateMachine.INBOUND;
                        break;
                    }
                    else if(connectRequest)
                    {
                        if (trace.detail)
                            trace.info(getDLName() + ": Send TRIGGER");
                        // Outbound: the raw TRIGGER string, not a framed packet, is sent, and the
                        // machine then waits for a connect request from the peer.
                        send(BACnetDataLinkPTP.TRIGGER);
                        retryCount = 0;
                        responseTimer.clear();
                        currentState = ConnectionStateMachine.OUTBOUND;
                    }
                    break;
                case OUTBOUND:
                    // Complete frames other than a connect request are ignored here; a null or
                    // incomplete packet falls through to the timeout check.
                    if (rPacket != null && (rPacket.complete))
                    {
                        if (rPacket.isConnectReq())
                        {
                            sendFrame(PTPPacket.getConnectResp(password));
                            dataLink.DL_CONNECT_confirm();
                            // Data from the peer restarts at sequence 0 on every new connection.
                            rxSequenceNo = 0;
                            currentState = ConnectionStateMachine.CONNECTED;
                        }
                    }
                    else if (responseTimer.elapsed() >= Tconn_rqst
                            )
                    {
                        // With Tconn_rqst at 15 000 ms, the TRIGGER goes out at most three times
                        // (once plus Nretries resends) before the link is reported down. Elapsed
                        // time is only seen when the machine is stepped, so each window can
                        // stretch until the next step.
                        if (retryCount < Nretries)
                        {
                            retryCount++;
                            send(BACnetDataLinkPTP.TRIGGER);
                            responseTimer.clear();
                        }
                        else
                        {
                            dataLink.DL_DISCONNECT_indication();
                            currentState = ConnectionStateMachine.DISCONNECTED;
                        }
                    }
                    break;
                case INBOUND:
                    if (rPacket != null &&  (rPacket.complete))
                    {
                        if (rPacket.isConnectResp())
                        {
                            // A wrong password is rejected by starting an orderly disconnect
                            // rather than by dropping straight to DISCONNECTED.
                            if(validatePassword(rPacket, password))
                            {
                                dataLink.DL_CONNECT_indication();
                                rxSequenceNo = 0;
                                currentState = ConnectionStateMachine.CONNECTED;
                                break;
                            }
                            else
                            {
                                sendFrame(PTPPacket.getDisconnectReq());
                                responseTimer.clear();
                                retryCount = 0;

                                currentState = ConnectionStateMachine.DISCONNECTING;
                                break;
                            }
                       } else if(rPacket.isDisconnectReq())
                        {
                            // A peer disconnect during the inbound handshake is answered and
                            // reported to the data link.
                            sendFrame(PTPPacket.getDisconnectResp());
                            dataLink.DL_DISCONNECT_indication();
                            currentState = ConnectionStateMachine.DISCONNECTED;
                        }
                     }
                    else if (responseTimer.elapsed() > Tconn_rsp)
                    {
                        // After the connect request has gone out three times without a response,
                        // the machine returns to DISCONNECTED without calling any data link
                        // indication.
                        if (retryCount < Nretries)
                        {
                            retryCount++;
                            sendFrame(PTPPacket.getConnectReq());
                            responseTimer.clear();
                            currentState = ConnectionStateMachine.INBOUND;
                        }
                        else
                        {
                            currentState = ConnectionStateMachine.DISCONNECTED;
                        }
                    }
                    break;
                case CONNECTED:
                    // A local disconnect request takes priority over any frame passed in the same
                    // step.
                    if (networkDisconnect)
                    {
                        sendFrame(PTPPacket.getDisconnectReq());
                        responseTimer.clear();
                        retryCount = 0;
                        currentState = ConnectionStateMachine.DISCONNECTING;
                        networkDisconnect = false;
                    }


                    else if (rPacket != null && (rPacket.complete))
                    {
                        // Any complete frame counts as activity, heartbeats included, so regular
                        // heartbeats from the peer keep the link up.
                        doReceptionStateMachine(this, rPacket);
                        inactivityTimer.clear();
                    }
                    else if (inactivityTimer.elapsed() > Tinactivity)
                    {
                        // No complete frame for Tinactivity (4 x 15 000 = 60 000 ms), four
                        // heartbeat periods, drops the link.
                        dataLink.DL_DISCONNECT_indication();
                        currentState = ConnectionStateMachine.DISCONNECTED;
                    }
                    else if (connectionLost)
                    {
                        dataLink.DL_DISCONNECT_indication();
                        currentState = ConnectionStateMachine.DISCONNECTED;
                    }
                    break;
                case DISCONNECTING:
                    if (rPacket != null &&  (rPacket.complete))
                    {
                        // Either a response to our request or a crossing request from the peer
                        // ends the teardown.
                        if (rPacket.isDisconnectResp())
                        {
                            currentState = ConnectionStateMachine.DISCONNECTED;
                            dataLink.DL_DISCONNECT_confirm();
                            break;
                        } else if(rPacket.isDisconnectReq())
                        {
                            sendFrame(PTPPacket.getDisconnectResp());
                            dataLink.DL_DISCONNECT_indication();
                            currentState = ConnectionStateMachine.DISCONNECTED;
                            break;
                        }
                    }
                    else if (responseTimer.elapsed() > Tresponse)
                    {
                        // Each attempt waits Tresponse (1000 ms): the disconnect request goes out
                        // twice more, and after that the link is treated as down and confirmed
                        // anyway.
                        if (retryCount < Nretries)
                        {
                            retryCount++;
                            sendFrame(PTPPacket.getDisconnectReq());
                            responseTimer.clear();
                        }
                        else
                        {
                            currentState = ConnectionStateMachine.DISCONNECTED;
                            dataLink.DL_DISCONNECT_confirm();
                        }
                    }
                    break;
            }
        }

        /**
         * A null configured password accepts any connect response. Otherwise the packet's password
         * must equal it exactly, and String.equals returns false for a null argument.
         */
        private boolean validatePassword(PTPPacket rPacket, String password)
        {
            if (password == null)
                return true;

    if (CommTrace.isDetail())
        CommTrace.info("Validate password with packet data. ", rPacket.getData());

            if (password.equals(rPacket.getPassword()))
                return true;

            return false;
        }
    }


    /**
     * Every octet of a frame passes through here. For example, 0x11 goes out as 0x10 0x91, so each
     * escaped octet costs two on the wire, while all other octets, including those already at or
     * above 0x80, go out as one.
     */
    private void sendOctet(OutputStream os, byte ch) throws IOException
    {
        // DLE (16), XON (17) and XOFF (19) are escaped with DLE and the high bit set
        if ((ch == 16) || (ch == 17) || (ch == 19))
        {
            os.write(16);
            byte newch = (byte) (ch | 0x80);
            os.write(newch);
        }
        else
            os.write(ch);
    }

    /**
     * Writes one escaped packet to the serial port. With no serial port the packet is logged as a
     * fault and dropped, and an IOException is logged rather than thrown, so callers never learn
     * of a failed write; only the state machines' timeouts and retries react to a lost frame.
     */
    private void sendFrame(PTPPacket packet)
    {
        try
        {
            if (dataLink.getSerialPort() == null)
            {
                String msg = "Serial port is null! Cannot write packet " + packet.dump(null) + " to serial port";
                if(trace.on)
                    trace.error(getDLName() + ": " + msg, new Throwable());
                CJProduct.logFault(msg, new Throwable());
                return;
            }

            if (CommTrace.isDetail())
                CommTrace.info("OUT(" + dataLink.getSerialPort().getName() + "): ", packet);

            ((DLStatGroup) dataLink.getStatGroup()).updateRawOut(packet.getBytes().length);

			// The raw-out statistic above counts the unescaped frame length, so it can be lower
			// than the number of octets actually written.
			java.io.OutputStream os = dataLink.getSerialPort().getOutputStream();
			// Holding the data link's monitor for the whole frame keeps frames written by send and
			// sendFrame from different threads from interleaving on the wire.
			synchronized(dataLink.getMonitor())
            {
                byte[] data = packet.getBytes();
                for (int i = 0; i < data.length; i++)
                    sendOctet(os, data[i]);
            }
        }
        catch (IOException e)
        {

            CJProduct.logFault("sendFrame failed to write to outputStream ", e);
        }
    }

    /**
     * Writes a plain string such as the TRIGGER with no framing or escaping, using
     * String.getBytes() and so the platform default charset. It uses the same monitor as
     * sendFrame, and any exception is logged as a failed TRIGGER.
     */
    private void send(String value)
    {
        try
        {
            if (dataLink.getSerialPort() == null)
            {
                String msg = getDLName() + ": Serial port is null! Cannot write <" + value + "> to serial port";
                Throwable t = new Throwable();
                if(trace.on)
                    trace.error(msg, t);
                CJProduct.logFault(msg, t);
                return;
            }

            if (CommTrace.isDetail())
                CommTrace.info("OUT(" + dataLink.getSerialPort().getName() + "): ", value.getBytes());

            ((DLStatGroup) dataLink.getStatGroup()).updateRawOut(value.getBytes().length);

			java.io.OutputStream os = dataLink.getSerialPort().getOutputStream();
			synchronized(dataLink.getMonitor())
            {
                os.write(value.getBytes());
            }
		}
        catch (Exception e)
        {
            if(trace.on)
                trace.error(getDLName() + ": Could not send Trigger to Output Stream");
            CJProduct.logFault("Could not send the TRIGGER. ", e);
        }
    }
}
