/*
 * Runs the responding side of one BACnet transaction, from the first request packet through any
 * segmented reception, the wait for the local answer, and any segmented transmission of that
 * answer. Each process override serves one worker state: it passes the packet to a matching
 * determine method, which sorts it into an action enum value, and a switch then calls the matching
 * actOn handler. A null packet means nothing arrived, so it can only become a timeout or no
 * action. The handlers send ACKs, aborts and responses, update the shared sequence-window fields,
 * restart or stop the request and segment timers, and move obs_state between IDLE,
 * SEGMENTED_REQUEST, AWAIT_RESPONSE and SEGMENTED_RESPONSE.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;

/**
 * Server-role worker; isClient returns false, and the two client-only states are left as empty
 * overrides.
 */
public class TSM_WorkerServer extends TSM_Worker {
    private final static CJTrace trace = new CJTrace(TSM_WorkerServer.class);

    protected TSM_WorkerServer(BACnetProtocol layer, BACnetPacket requestPacket) {
        super(layer,requestPacket);
        // Identifies the transaction by the requester's address together with the invoke ID that
        // the requester chose, not one that this side allocates.
        currentKey = new BACnetPacket.PacketKey(requestPacket.getSourceAddress(),requestPacket.getReceivedInvokeID());
    }


    @Override
    protected boolean isClient() {
        return false;
    }


    /**
     * Outcomes for a packet that arrives while idle; Null covers a null packet and any packet that
     * matches none of the branches in determineServerIdleAction.
     */
    public enum ServerIdleActions {
       Null,
       UnconfirmedReceived,
       ConfirmedBroadcastReceived,
       ConfirmedUnsegmentedReceived,
       ConfirmedSegmentedReceivedNotSupported,
       ConfirmedSegmentedReceived,
       AbortPDUReceived,
       UnexpectedPDUReceived,
       UnexpectedSegmentInfoReceived,
       ConfirmedSegmentedReceivedWindowSizeOutOfRange
    }

    /**
     * Outcomes while segments of a request are being collected; Timeout is chosen only when no
     * packet arrived and the segment timer has run past Twait_for_seg.
     */
    public enum ServerSegmentedRequestActions
    {
       Null,
       NewSegmentReceived,
       LastSegmentOfGroupReceived,
       LastSegmentOfMessageReceived,
       SegmentReceivedOutOfOrder,
       AbortPDUReceived,
       UnexpectedPDUReceived,
       Timeout,
       SendAbort,
       DuplicateSegmentReceived,
       TooManyDuplicateSegmentsReceived
    }

    /**
     * In this state most of the packets being sorted are the local answer that is about to go out,
     * so most values name a send; a Confirmed-Request here can only be a repeat from the
     * requester.
     */
    public enum ServerAwaitResponseActions {
        Null,
        SendSimpleACK,
        SendUnsegmentedComplexACK,
        CannotSendSegmentedComplexACK,
        SendSegmentedComplexACK,
        SendErrorPDU,
        SendAbort,
        SendReject,
        AbortPDUReceived,
        DuplicateRequestReceived,
        DuplicateSegmentReceived,
        UnexpectedPDUReceived,
        Timeout
    }

    /**
     * Outcomes while a segmented ComplexACK is being sent window by window and the requester's
     * segment ACKs are awaited.
     */
    public enum ServerSegmentedResponseActions {
        Null,
        DuplicateACKReceived,
        NewACKReceived,
        FinalACKReceived,
        Timeout,
        FinalTimeout,
        AbortPDUReceived,
        UnexpectedPDUReceived,
        SendAbort
    }


    @Override
    protected void processIdle(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("processServerIdle: Received incoming packet.");
        // if the server is IDLE, determine what the action should be for
        // each type of incoming PDU.
        ServerIdleActions action = determineServerIdleAction(p);
        // Null goes to actOnServerNull, which calls closeThread while the state is IDLE, so an
        // unmatched packet or a null poll ends an idle worker.
        switch(action) {
            case AbortPDUReceived : actOnServerAbortPDUReceived(p);
                break;
            case ConfirmedBroadcastReceived : actOnServerConfirmedBroadcastReceived(p);
                break;
            case ConfirmedSegmentedReceived : actOnServerConfirmedSegmentedReceived(p);
                break;
            case ConfirmedSegmentedReceivedWindowSizeOutOfRange : actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange(p);
                break;
            case ConfirmedSegmentedReceivedNotSupported : actOnServerConfirmedSegmentedReceivedNotSupported(p);
                break;
            case ConfirmedUnsegmentedReceived : actOnServerConfirmedUnsegmentedReceived(p);
                break;
            case Null : actOnServerNull(p);
                break;
            case UnconfirmedReceived : actOnServerUnconfirmedReceived(p);
                break;
            case UnexpectedPDUReceived : actOnServerUnexpectedPDUReceived(p);
                break;
            case UnexpectedSegmentInfoReceived : actOnServerUnexpectedSegmentInfoReceived(p);
                break;
            default : {
                if(trace.detail) trace.info("processServerIdle: No Action Found.  Ignoring Packet.");
            }
        }
    }

    /**
     * The PDU type is tested in a fixed order: unconfirmed, confirmed, abort, then segment ACK.
     * For example, a unicast segmented confirmed request with sequence 0 and window 16 gives
     * ConfirmedSegmentedReceived, window 0 gives the out-of-range action, and sequence 3 gives
     * UnexpectedSegmentInfoReceived.
     */
    private ServerIdleActions determineServerIdleAction( BACnetPacket p) {
        ServerIdleActions action = ServerIdleActions.Null;
        if(trace.detail) trace.info("determineServerIdleAction:");
        if(p == null) {
            // ignore timeouts when in the IDLE state, just return
            return action;
        }
        if(p.receivedPduType == 16) { // Unconfirmed-Request PDU
            action = ServerIdleActions.UnconfirmedReceived;
        }
        else if(p.receivedPduType == 0) { // Confirmed-Request PDU
            // The broadcast test comes before any segmentation test, so a confirmed request sent
            // to many devices never opens a transaction and gets no reply.
            if(p.isReceivedMulticast() || p.isReceivedBroadcast()) {
                action = ServerIdleActions.ConfirmedBroadcastReceived;
            }
            else if(p.receivedSEG) {
                if(canDeviceReceiveSegmentedMessages()) {
                    // Only sequence 0 can start a segmented request; any later sequence number
                    // means the first segment was never seen.
                    if(p.receivedSequenceNo == 0) {
                        // the proposed window size must be in the range 1..127
                        if (p.receivedWindowSize > 0 && p.receivedWindowSize <= 127)
                            action = ServerIdleActions.ConfirmedSegmentedReceived;
                        else
                            action = ServerIdleActions.ConfirmedSegmentedReceivedWindowSizeOutOfRange;
                    }
                    else
                        action = ServerIdleActions.UnexpectedSegmentInfoReceived;
                }
                else
                    action = ServerIdleActions.ConfirmedSegmentedReceivedNotSupported;
            }
            else if(!p.receivedSEG) {
                // the incoming packet is an Unsegmented Confirmed Request
                action = ServerIdleActions.ConfirmedUnsegmentedReceived;
            }
        }
        else if(p.receivedPduType == 112) { // Abort PDU
            action = ServerIdleActions.AbortPDUReceived;
        }
        else if(receivedSegmentACK(p,true) && !p.receivedSRV) {
            action = ServerIdleActions.UnexpectedPDUReceived;
        }
        return action;
    }


    @Override
    protected void processAwaitResponse(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("processAwaitResponse: ");

        // if the server is in the await response state, determine what the action should be for
        // each type of incoming PDU.
        ServerAwaitResponseActions action = determineServerAwaitResponseAction(p);

        // Timeout uses a handler with no packet argument because p is null in that case; Null
        // falls to the default, which does nothing outside IDLE.
        switch (action) {
            case AbortPDUReceived:         actOnServerAbortPDUReceived(p); break;
            case CannotSendSegmentedComplexACK: actOnServerCannotSendSegmentedComplexACK(p); break;
            case DuplicateRequestReceived: actOnServerDuplicateRequestReceived(p); break;
            case DuplicateSegmentReceived: actOnServerDuplicateSegmentReceived(p); break;
            case SendAbort:                actOnServerSendAbort(p); break;
            case SendErrorPDU:             actOnServerSendErrorPDU(p); break;
            case SendReject:               actOnServerSendReject(p); break;
            case SendSegmentedComplexACK:  actOnServerSendSegmentedComplexACK(p); break;
            case SendSimpleACK:            actOnServerSendSimpleACK(p); break;
            case SendUnsegmentedComplexACK: actOnServerSendUnsegmentedComplexACK(p); break;
            case Timeout:                  actOnAwaitResponseServerTimeout(); break;
            case UnexpectedPDUReceived:    actOnServerUnexpectedPDUReceived(p); break;
            default:                       actOnServerNull(p);
        }
    }

    private ServerAwaitResponseActions determineServerAwaitResponseAction( BACnetPacket p ) {
        ServerAwaitResponseActions action = ServerAwaitResponseActions.Null;
        if(trace.detail) trace.info("determineServerAwaitResponseAction:");

        // With no packet, only a request_timer that has passed Tout ends the wait; an earlier poll
        // returns Null and the wait goes on.
        if(p == null) {
            if(request_timer.elapsed() > Tout) {
                action = ServerAwaitResponseActions.Timeout;
            }
            return action;
        }
        if(p.getPduType() == BACnet.APCI_TYPE_SIMPLE_ACK) { // SimpleACK PDU
            action = ServerAwaitResponseActions.SendSimpleACK;
        }
        else if(p.getPduType() == BACnet.APCI_TYPE_COMPLEX_ACK) { // ComplexACK PDU
            // An answer that fits in one APDU goes out unsegmented. Otherwise it is segmented only
            // if this device can send segments, the stored request had receivedSA set, and neither
            // segment-count check fails; any failed test leads to an abort.
            if(isAPDULengthTransmittable(p)) {
                action = ServerAwaitResponseActions.SendUnsegmentedComplexACK;
            } else {
                // receivedSA is read from currentRequest, the stored request, not from the answer
                // p.
                if(canDeviceTransmitSegmentedMessages() && currentRequest.receivedSA
                   && !isClientMaxSegAcceptedToLowToTransmit(p) && !isNumSegTransmitLessThanTotalRequired(p))
                    action = ServerAwaitResponseActions.SendSegmentedComplexACK;
                else
                    action = ServerAwaitResponseActions.CannotSendSegmentedComplexACK;
            }
        }
        else if (p.getPduType() == BACnet.APCI_TYPE_CONF_REQ) { // Confirmed-Request PDU
            // A repeated segment is ACKed again so the requester stops resending; a repeated whole
            // request only restarts the request timer.
            if (p.receivedSEG)
                action = ServerAwaitResponseActions.DuplicateSegmentReceived;
            else
                action = ServerAwaitResponseActions.DuplicateRequestReceived;
        }
        else if(p.getPduType() == BACnet.APCI_TYPE_ERROR) { // Error PDU
            action = ServerAwaitResponseActions.SendErrorPDU;
        }
        else if(p.getPduType() == BACnet.APCI_TYPE_ABORT) { // Abort PDU
            // An abort built by the local side is sent out, while an abort from the requester is
            // handled as a received cancel.
            if (p.isFromServer())
                action = ServerAwaitResponseActions.SendAbort;
            else
                action = ServerAwaitResponseActions.AbortPDUReceived;
        }
        else if(p.getPduType() == BACnet.APCI_TYPE_REJECT) { // Reject PDU
            action = ServerAwaitResponseActions.SendReject;
        }
        else if(receivedSegmentACK(p,false) && !p.isFromServer()) {
            action = ServerAwaitResponseActions.UnexpectedPDUReceived;
        }
        return action;
    }


    @Override
    protected void processSegmentedRequest(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("processSegmentedRequest: (server) Determining action required. "
                + (p==null? "": "PDUType="+p.receivedPduType));
        // if the server is in the segmented request state, determine what the action should be for
        // each type of incoming PDU.
        ServerSegmentedRequestActions action = determineServerSegmentedRequestAction(p);

        switch (action) {
            case AbortPDUReceived:                 actOnServerAbortPDUReceived(p); break;
            case LastSegmentOfGroupReceived:       actOnServerLastSegmentOfGroupReceived(p); break;
            case LastSegmentOfMessageReceived:     actOnServerLastSegmentOfMessageReceived(p); break;
            case NewSegmentReceived:               actOnServerNewSegmentReceived(p); break;
            case Null:                             actOnServerNull(p); break;
            case SegmentReceivedOutOfOrder:        actOnServerSegmentReceivedOutOfOrder(p); break;
            case DuplicateSegmentReceived:         actOnServerDuplicateSegmentReceived(p); break;
            case TooManyDuplicateSegmentsReceived: actOnServerTooManyDuplicateSegmentsReceived(p); break;
            case SendAbort:                        actOnServerSendAbort(p); break;
            case Timeout:                          actOnSegmentedRequestServerTimeout(); break;
            case UnexpectedPDUReceived:            actOnServerUnexpectedPDUReceived(p); break;
            default: {
                if(trace.detail) trace.info("processSegmentedRequest: No Action Found.  Ignoring Packet.");
            }
        }
    }

    // NOOP - not used by the server
    @Override
    protected void processSegmentedConf(BACnetPacket pkt) throws CommException {
        return;
    }

    // NOOP - Server never sends a confirmed request
    @Override
    protected void processAwaitConfirmation(BACnetPacket pkt) throws CommException {
        return;
    }

    private ServerSegmentedRequestActions determineServerSegmentedRequestAction( BACnetPacket p ) {
        ServerSegmentedRequestActions action = ServerSegmentedRequestActions.Null;
        if(trace.detail) trace.info("determineServerSegmentedRequestAction:");

        if(p == null) {
            if(segment_timer.elapsed() > Twait_for_seg) {
                action = ServerSegmentedRequestActions.Timeout;
            }
            return action;
        }
        // Masks to the low eight bits so the number is compared within the 0..255 sequence space
        // even if the field holds a negative value.
        int receivedSequenceNo = p.receivedSequenceNo & 0xFF;
        if(p.receivedPduType == 0) { // Confirmed-Request PDU
            if (p.receivedSEG) {
                // The expected segment is one past LastSequenceNum, wrapping so that 255 is
                // followed by 0. With InitialSequenceNum 0 and ActualWindowSize 4, segments 1 to 3
                // with MOR set are new segments and segment 4 ends the group; a segment without
                // MOR ends the message wherever it falls.
                if (receivedSequenceNo == (LastSequenceNum + 1) % 256) {
                    if (p.receivedMOR) {
                        if (receivedSequenceNo == (InitialSequenceNum + ActualWindowSize) % 256)
                            action = ServerSegmentedRequestActions.LastSegmentOfGroupReceived;
                        else
                            action = ServerSegmentedRequestActions.NewSegmentReceived;
                    } else
                        action = ServerSegmentedRequestActions.LastSegmentOfMessageReceived;
                }
                else if (DuplicateInWindow(receivedSequenceNo, (InitialSequenceNum + 1) % 256, LastSequenceNum)) {
                    // A segment already received since the window start counts as a duplicate. The
                    // count is checked before it is raised, so if Ndup were 3, three duplicates
                    // are ignored and the fourth triggers a negative ACK.
                    if (DuplicateCount == Ndup) {
                        action = ServerSegmentedRequestActions.TooManyDuplicateSegmentsReceived;
                    } else
                        action = ServerSegmentedRequestActions.DuplicateSegmentReceived;
                }
                else
                    action = ServerSegmentedRequestActions.SegmentReceivedOutOfOrder;
            } else   // a confirmed packet that is not a segment is unexpected in this state
                action = ServerSegmentedRequestActions.UnexpectedPDUReceived;
        }
        else if(p.receivedPduType == 112  && !p.receivedSRV) { // Abort PDU
            action = ServerSegmentedRequestActions.AbortPDUReceived;
        }
        else if(receivedSegmentACK(p,true) && !p.receivedSRV) {
            action = ServerSegmentedRequestActions.UnexpectedPDUReceived;
        }
        return action;
    }


    @Override
    protected void processSegmentedResponse(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("processSegmentedResponse: determine action. " + (p==null? "": "PDUType="+p.receivedPduType));
        // if the server is in the segmented response state, determine what the action should be for
        // each type of incoming PDU.
        ServerSegmentedResponseActions action = determineServerSegmentedResponseAction(p);

        switch (action) {
            case AbortPDUReceived:          actOnServerAbortPDUReceived(p); break;
            case DuplicateACKReceived:      actOnServerDuplicateACKReceived(p); break;
            case FinalACKReceived:          actOnServerFinalACKReceived(p); break;
            case FinalTimeout:              actOnServerFinalTimeout(p); break;
            case NewACKReceived:            actOnServerNewACKReceived(p); break;
            case Null:                      actOnServerNull(p); break;
            case SendAbort:                 actOnServerSendAbort(p); break;
            case Timeout:                   actOnSegmentedResponseServerTimeout(); break;
            case UnexpectedPDUReceived:     actOnServerUnexpectedPDUReceived(p); break;
            default: {
                if(trace.detail) trace.info("processSegmentedResponse: No Action Found.  Ignoring Packet.");
            }
        }
    }

    /**
     * Timeouts are measured against Tseg. If Nretry were 3, the window is resent at retry counts
     * 0, 1 and 2, raising the count to 3, and the next timeout becomes FinalTimeout.
     */
    private ServerSegmentedResponseActions determineServerSegmentedResponseAction( BACnetPacket p) {
        ServerSegmentedResponseActions action = ServerSegmentedResponseActions.Null;
        if(trace.detail) trace.info("determineServerSegmentedResponseAction:");
        if(p == null) {
            if(segment_timer.elapsed() > Tseg) {
                if (SegmentRetryCount < Nretry)
                    action = ServerSegmentedResponseActions.Timeout;
                else
                    action = ServerSegmentedResponseActions.FinalTimeout;
            }
            return action;
        }
        // An ACK naming a sequence number inside the current window moves transmission forward;
        // stillHaveSegmentsToSend then chooses between sending the next window and finishing. An
        // ACK outside the window only restarts the timer.
        if(receivedSegmentACK(p, true) && !p.receivedSRV) {
            // the incoming is a segment ACK with a sequence number within the current
            // window, jump to the "Fill The Window action.
            if (InWindow(p.receivedSequenceNo,InitialSequenceNum))
                if (stillHaveSegmentsToSend(p))
                    // the incoming packet is a valid ACK, but there are still segments to send
                    // jump to the Fill The Window action.
                    action = ServerSegmentedResponseActions.NewACKReceived;
                else
                    // the incoming packet is a valid ACK, and there are no more
                    // segments to send, jump to the Transaction is complete action.
                    action = ServerSegmentedResponseActions.FinalACKReceived;
            else
                // the incoming ACK is a duplicate
                action = ServerSegmentedResponseActions.DuplicateACKReceived;
        }
        else if(p.receivedPduType == 112 && !p.receivedSRV) { // Abort PDU
            action = ServerSegmentedResponseActions.AbortPDUReceived;
        }
        else if(p.receivedPduType == 0) { // Confirmed-Request PDU
            // A new confirmed request while the answer is still being sent is answered with an
            // abort.
            action = ServerSegmentedResponseActions.UnexpectedPDUReceived;
        }
        return action;
    }

    /**
     * Sends an abort with the invalid-APDU reason; this method changes the state only through
     * returnResponse, which it calls in AWAIT_RESPONSE.
     */
    private void actOnServerUnexpectedPDUReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerUnexpectedPDUReceived:");

        // perform the Send an Abort action
        sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, true);
        // Only in AWAIT_RESPONSE is the packet also handed to returnResponse; in the other states
        // the abort is the whole action.
        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            returnResponse(p);
        }
    }

    /**
     * Reached only from IDLE, when a segment other than the first arrives with no transaction
     * open; the worker aborts and stays idle.
     */
    private void actOnServerUnexpectedSegmentInfoReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerUnexpectedSegmentInfoReceived:");

        // perform the Send an Abort action
        sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, true);
        returnToIDLEState();
    }

    /**
     * Gives up on the segmented request without sending anything to the requester.
     */
    private void actOnSegmentedRequestServerTimeout() throws CommException {
        if(trace.detail) trace.info("actOnSegmentedRequestServerTimeout:");
        stopSegmentTimer();
        returnToIDLEState();
    }

    /**
     * The retry count rises before the resend so that determineServerSegmentedResponseAction can
     * compare it with Nretry on the next timeout; the whole window is resent from
     * InitialSequenceNum, not just one segment.
     */
    private void actOnSegmentedResponseServerTimeout() throws CommException {
        if(trace.detail) trace.info("actOnSegmentedResponseServerTimeout:");
        SegmentRetryCount = SegmentRetryCount + 1;
        FillWindow(currentResponse,InitialSequenceNum );
        startSegmentTimer();
    }

    /**
     * The local side never produced an answer within Tout; the worker goes idle and sends nothing.
     */
    private void actOnAwaitResponseServerTimeout() throws CommException {
        if(trace.detail) trace.info("actOnAwaitResponseServerTimeout:");
        returnToIDLEState();
    }

    /**
     * Builds the ComplexACK header from the stored request: the destination only if it is still
     * unset, then the PDU type, the requester's invoke ID and a cleared segmentation flag, and
     * then the state returns to IDLE.
     */
    private void actOnServerSendUnsegmentedComplexACK( BACnetPacket p) {
        if(trace.detail) trace.info("Action: ServerSendUnsegmentedComplexACK");
        // Transmit a ComplexACK-PDU
        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            // set the destination address to the requestors address if it hasn't already
            // been set.
            if (p.getDestinationAddress() == null)
                p.setDestinationAddress(currentRequest.getSourceAddress());

            p.setPDUType((byte) BACnet.APCI_TYPE_COMPLEX_ACK);
            p.setInvokeID(currentRequest.getReceivedInvokeID());
            p.setNotSegmented();
            sendRequest(p, p.getDataExpectingReply());
            returnToIDLEState();
        }
    }

    /**
     * The SimpleACK is sent as given, with no header fields set here, and the transaction ends.
     */
    private void actOnServerSendSimpleACK( BACnetPacket p) {
        if(trace.detail) trace.info("Action: ServerSendUnsegmentedSimpleACK");

        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p, p.getDataExpectingReply());
            returnToIDLEState();
        }
    }

    /**
     * The retry count and window start are reset before the first segment. The packet is kept as
     * currentResponse so that later timeouts and new ACKs can rebuild windows from it. The state
     * changes only after the first segment is sent, and the segment timer then starts the wait for
     * its ACK.
     */
    private void actOnServerSendSegmentedComplexACK( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerSendSegmentedComplexACK:");
        // perform the Send First Segment action and jump
        // to the SEGMENTED_RESPONSE state.
        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {

            SegmentRetryCount = 0;
            InitialSequenceNum = 0;
            setWindowSizes();
            p.segmented_message = true;
            currentResponse = p;
            sendFirstSegment(p);
            obs_state.setValue(WorkerStates.SEGMENTED_RESPONSE);
            startSegmentTimer();
        }
    }

    /**
     * The Reject is sent without expecting a reply and ends the transaction.
     */
    private void actOnServerSendReject( BACnetPacket p) {
        if(trace.detail) trace.info("actOnServerSendReject:");

        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p,false);
            returnToIDLEState();
        }
    }

    /**
     * The Error PDU is sent without expecting a reply and ends the transaction.
     */
    private void actOnServerSendErrorPDU( BACnetPacket p) {
        if(trace.detail) trace.info("actOnServerSendErrorPDU:");

        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            sendRequest(p, false);
            returnToIDLEState();
        }
    }

    private void actOnServerSendAbort( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerSendAbort:");

        // Covers every active server state; the segment timer is stopped first so that no later
        // timeout acts on the closed transaction. Outside these states nothing is sent.
        if(obs_state.getValue() == WorkerStates.AWAIT_RESPONSE || obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST || obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE ) {
            stopSegmentTimer();
            sendAbortResponse(p, BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED , true);
            returnToIDLEState();
        }

    }

    /**
     * Outside IDLE a Null outcome does nothing, so a poll before any timer expires leaves the
     * transaction running.
     */
    private void actOnServerNull( BACnetPacket p) {
        if(trace.detail) trace.error("actOnServerNull: ");
        // The incoming PDU has resulted in no action by the server state machine.  If the
        // worker is in the IDLE state, close the thread.
        if (obs_state.getValue() == WorkerStates.IDLE)
            closeThread();
        return;
    }

    /**
     * In AWAIT_RESPONSE the whole request has already arrived, so re-ACKing LastSequenceNum tells
     * the requester to stop resending; in SEGMENTED_REQUEST the duplicate is only counted for the
     * Ndup limit.
     */
    private void actOnServerDuplicateSegmentReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerDuplicateSegmentReceived:");

        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            // send a segment ACK indicating the last good sequence number to ignore the duplicate
            sendSegmentACK(p,false,true,LastSequenceNum,ActualWindowSize);
            startRequestTimer();
        }
        else if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            // ignore the segment, increment the duplicate segment counter and reset the timer
            DuplicateCount++;
            startSegmentTimer();
        }
    }

    /**
     * The negative ACK names the last good segment; moving InitialSequenceNum to LastSequenceNum
     * starts a fresh window right after it, and clearing DuplicateCount restarts the Ndup count
     * for that window.
     */
    private void actOnServerTooManyDuplicateSegmentsReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerTooManyDuplicateSegmentsReceived:");
        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            // send a segment ACK indicating the last good sequence number but with
            // Negative ACK turned on.
            sendSegmentACK(p,true, true, LastSequenceNum, ActualWindowSize);

            // reset the segment_timer, set initial_sequence_number equal to
            // last_sequence_number and reset the duplicate counter
            startSegmentTimer();
            InitialSequenceNum = LastSequenceNum;
            DuplicateCount = 0;
        }

    }


    /**
     * Restarting the request timer keeps the transaction alive while the local answer is still
     * pending.
     */
    private void actOnServerDuplicateRequestReceived(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerDuplicateRequestReceived:");

        // reset the request_timer and ignore the packet
        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            startRequestTimer();
        }
    }

    /**
     * The abort reason depends on both this device's ability to receive segments and the SEG flag
     * of the packet.
     */
    private void actOnServerCannotSendSegmentedComplexACK( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerCannotSendSegmentedComplexACK:");

        // send an Abort indicating segmentation not supported or buffer overflow depending
        // on whether the device can receive segmented messages and the packet is segmented.
        if (obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            if((canDeviceReceiveSegmentedMessages()) && (p.receivedSEG))
                sendAbortResponse(p,BACnetAbortException.ABORT_BUFFER_OVERFLOW,true);
            else
                sendAbortResponse(p,BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED,true);
            returnToIDLEState();
        }
    }

    /**
     * Every state except IDLE ends with returnToIDLEState. In AWAIT_RESPONSE and
     * SEGMENTED_RESPONSE the abort is also passed up through confirmed_indication, while in
     * SEGMENTED_REQUEST only the timer is stopped.
     */
    private void actOnServerAbortPDUReceived(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerAbortPDUReceived: "+ p.getReceivedInvokeID());

        if(obs_state.getValue() == WorkerStates.AWAIT_RESPONSE) {
            // Send an .indication to the client if the server received an
            // abort from the client indicating that the service is aborted.
            myTSMLayer.confirmed_indication(p);
        }
        else if(obs_state.getValue() == WorkerStates.IDLE) {
            // the server is ignoring incoming packets when in the IDLE state.
            if(trace.detail) trace.info("Incoming packet ignored.");
            // The early return applies only when receivedSRV is clear; with it set the method
            // falls through to returnToIDLEState.
            if(!p.receivedSRV)
                return;  // nothing else to do, just return.
        }
        else if(obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            stopSegmentTimer();
        }
        else if(obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE) {
            stopSegmentTimer();
            myTSMLayer.confirmed_indication(p);
        }
        returnToIDLEState();
    }

    /**
     * An unconfirmed request is a one-packet transaction: it is passed up only when idle, and the
     * worker goes idle in every case.
     */
    private void actOnServerUnconfirmedReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerUnconfirmedReceived:");

        if(obs_state.getValue() == WorkerStates.IDLE) {
            myTSMLayer.unconfirmed_indication(p);
        }
        returnToIDLEState();
    }

    /**
     * After the request is passed up, the worker waits in AWAIT_RESPONSE under the request timer
     * until the local answer arrives as a packet and is sorted by
     * determineServerAwaitResponseAction.
     */
    private void actOnServerConfirmedUnsegmentedReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("Action: ServerConfirmedUnsegmentedReceived");

        if (obs_state.getValue() == WorkerStates.IDLE)  {
            // Send a confirmed_indication
            myTSMLayer.confirmed_indication(p);
            obs_state.setValue(WorkerStates.AWAIT_RESPONSE);
            startRequestTimer();
        }
    }

    /**
     * Only an abort is sent here; the state is not changed by this method.
     */
    private void actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerConfirmedSegmentedReceivedWindowSizeOutOfRange:");
        if (obs_state.getValue() == WorkerStates.IDLE)
            sendAbortResponse(p, BACnetAbortException.ABORT_WINDOW_SIZE_OUT_OF_RANGE, true);
    }

    /**
     * Sent only from IDLE when this device cannot receive segments; the state is not changed by
     * this method.
     */
    private void actOnServerConfirmedSegmentedReceivedNotSupported( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerConfirmedSegmentedReceivedNotSupported:");

        if (obs_state.getValue() == WorkerStates.IDLE)
            sendAbortResponse(p,BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED,true);
    }


    /**
     * Saves segment 0, fixes the window size from the requester's proposal, ACKs, and opens
     * SEGMENTED_REQUEST. LastSequenceNum and InitialSequenceNum both become 0 because the saved
     * segment is sequence 0, so segment 1 is expected next.
     */
    private void actOnServerConfirmedSegmentedReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerConfirmedSegmentedReceived:");

        if (obs_state.getValue() == WorkerStates.IDLE) {

            // Save the segment in the segment_buffer
            saveSegment(p);
            ActualWindowSize = computeActualWindowSize(p.receivedWindowSize);
            // Send a segment ACK
            sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
            LastSequenceNum = 0;
            InitialSequenceNum = 0;
            DuplicateCount = 0;
            obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);
            startSegmentTimer();
        }
    }

    /**
     * Nothing is sent and the state is not changed, so a confirmed request sent to many devices
     * gets no reply.
     */
    private void actOnServerConfirmedBroadcastReceived( BACnetPacket p) {
        if(trace.detail) trace.info("actOnServerConfirmedBroadcastReceived:");
        // The incoming packet is a confirmed broadcast (ignore the packet)
        if (obs_state.getValue() == WorkerStates.IDLE)
            return;
    }

    /**
     * A gap in the sequence gets a negative ACK naming the last good segment; the window restarts
     * right after it and duplicate counting starts over.
     */
    private void actOnServerSegmentReceivedOutOfOrder( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerSegmentReceivedOutOfOrder:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            sendSegmentACK(p,true,true,LastSequenceNum,ActualWindowSize);
            InitialSequenceNum = LastSequenceNum;
            DuplicateCount = 0;
            startSegmentTimer();
        }
    }

    /**
     * The drop-test hook can skip saving the expected segment. LastSequenceNum is then not
     * advanced, so the skipped segment counts as missing and the next one is seen as out of order.
     */
    private void actOnServerNewSegmentReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerNewSegmentedReceived:");


        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {

            if((myServerDropSegmentTest != null) &&  myServerDropSegmentTest.timeToDrop(LastSequenceNum+1)) {
                myServerDropSegmentTest.drop();  //simulate a dropped segment
            }
            else {
                saveSegment(p);
                // Wraps at 256, so after segment 255 the last good number becomes 0.
                LastSequenceNum = (LastSequenceNum + 1) % 256;
                startSegmentTimer();
            }
        }
    }

    /**
     * The ACK carries the final sequence number. assembleSegments replaces currentRequest with the
     * joined request, and a clone of it is passed up so that the upper layer does not hold the
     * stored object. The worker then waits for the local answer.
     */
    private void actOnServerLastSegmentOfMessageReceived( BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerLastSegmentOfMessageReceived:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            // jump to Complete Server Transaction action
            saveSegment(p);
            LastSequenceNum = (LastSequenceNum + 1) % 256;
            sendSegmentACK(p,false,true,LastSequenceNum,ActualWindowSize);
            currentRequest = assembleSegments();
            myTSMLayer.confirmed_indication((BACnetPacket)currentRequest.clone());
            obs_state.setValue(WorkerStates.AWAIT_RESPONSE);
            startRequestTimer();
        }
    }

    /**
     * Ends a window. For example, with InitialSequenceNum 0 and window 4, segment 4 is ACKed and
     * InitialSequenceNum becomes 4, so the next group ends at segment 8; the drop-test hook can
     * skip this segment just as for new segments.
     */
    private void actOnServerLastSegmentOfGroupReceived(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerLastSegmentOfGroupReceived:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_REQUEST) {
            if((myServerDropSegmentTest != null) &&  myServerDropSegmentTest.timeToDrop(LastSequenceNum+1)) {
                myServerDropSegmentTest.drop();  //simulate a dropped segment
            }
            else {
                saveSegment(p);
                LastSequenceNum = (LastSequenceNum + 1) % 256;
                sendSegmentACK(p, false, true, LastSequenceNum, ActualWindowSize);
                InitialSequenceNum = LastSequenceNum;
                DuplicateCount = 0;
                startSegmentTimer();
            }
        }
    }

    /**
     * The next window starts one past the acknowledged number and uses the window size that the
     * requester sent in the ACK; for example, an ACK for 7 gives 8, and an ACK for 255 gives 0.
     * The retry count is reset because the requester is still responding.
     */
    private void actOnServerNewACKReceived(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerNewACKReceived:");

        int receivedSequenceNo = p.receivedSequenceNo & 0xFF;
        if (obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE) {
            // set the initial sequence number equal to received sequence number + 1
            // and fill the window again.  Reset the segment timer and the retry count
            InitialSequenceNum = (receivedSequenceNo + 1) % 256;
            ActualWindowSize = p.receivedWindowSize & 0xFF;
            SegmentRetryCount = 0;
            FillWindow(currentResponse,InitialSequenceNum);
            startSegmentTimer();
        }
    }


    /**
     * All retries are used up; the worker stops the timer and goes idle without sending an abort.
     */
    private void actOnServerFinalTimeout( BACnetPacket p) {
        if (trace.detail) trace.info("actOnServerFinalTimeout:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE) {
            stopSegmentTimer();
            returnToIDLEState();
        }
    }

    /**
     * Every segment is acknowledged, so the segmented response is complete.
     */
    private void actOnServerFinalACKReceived(BACnetPacket p) {
        if(trace.detail) trace.info("actOnServerFinalACKReceived:");

        if (obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE) {
            stopSegmentTimer();
            returnToIDLEState();
        }
    }

    /**
     * Only the timer is restarted, so a stale ACK neither moves the window nor uses up a retry.
     */
    private void actOnServerDuplicateACKReceived(BACnetPacket p) throws CommException {
        if(trace.detail) trace.info("actOnServerDuplicateACKReceived:");

        // reset the segment_timer and ignore the ACK
        if (obs_state.getValue() == WorkerStates.SEGMENTED_RESPONSE) {
            startSegmentTimer();
        }
    }

}
