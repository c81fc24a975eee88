/*
 * Runs the client side of a BACnet transaction state machine, one worker per outgoing request.
 * Each process method is called for the current worker state with an incoming packet, or with null
 * when only the timers need checking. A determine method sorts that input into an action enum, and
 * an actOn method carries it out: it sends or resends, starts and stops timers, moves obs_state
 * and hands the result back. processIdle stores currentRequest and moves to AWAIT_CONFIRMATION or
 * SEGMENTED_REQUEST. A segmented complex ACK then leads to SEGMENTED_CONF. The sequence, window,
 * retry and duplicate counters are inherited fields shared by all these steps.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;

/**
 * The TSM Worker that is used when acting in Client mode to perform requests to remote
 * BACnet servers.
 */
public class TSM_WorkerClient extends TSM_Worker {

    /**
     * Its detail, verbose, general and on flags gate every logging call below, so tracing adds no
     * string building when off.
     */
    private static final CJTrace trace = new CJTrace(TSM_WorkerClient.class);

    /**
     * Leaves currentKey unset, unlike the other constructor.
     */
    protected TSM_WorkerClient()
    {
    }

    /**
     * super runs first, so the superclass holds protocol and packet before the key is built.
     */
    protected TSM_WorkerClient(BACnetProtocol protocol, BACnetPacket pkt)
    {
        super(protocol, pkt);

        // The key pairs the outgoing packet's destination address with its invoke ID, the pair
        // that identifies this client transaction.
        currentKey =  new BACnetPacket.PacketKey(pkt.getDestinationAddress(), pkt.getInvokeID());
    }

    /**
     * Performs client type calculations and processing in super class.
     *
     * @return true (as this class is client specific)
     */
    @Override
    protected boolean isClient() {
        return true;
    }

    /**
     * Outcomes for a packet handed over while IDLE. determineClientIdleAction picks one and
     * processIdle dispatches it.
     */
    public enum ClientIdleActions
    {
        Null,
        SendUnconfirmed,
        SendConfirmedUnsegmented,
        CannotSend,
        SendConfirmedSegmented,
        UnexpectedSegmentInfoReceived,
        UnexpectedPDUReceived
    }

    /**
     * Outcomes in SEGMENTED_REQUEST, while this client is still sending request segments and
     * waiting for segment ACKs.
     */
    public enum ClientSegmentedRequestActions
    {
        Null,
        DuplicateACKReceived,
        NewACKReceived,
        FinalACKReceived,
        Timeout,
        FinalTimeout,
        AbortPDUReceived,
        SimpleACKReceived,
        UnsegmentedComplexACKReceived,
        SegmentedComplexACKReceived,
        ErrorPDUReceived,
        RejectPDUReceived,
        UnexpectedPDUReceived,
        SendAbort
    }

    /**
     * Outcomes in AWAIT_CONFIRMATION. The Timeout values come from the request timer when no
     * packet arrived.
     */
    public enum ClientAwaitConfirmationActions
    {
        Null,
        SimpleACKReceived,
        UnsegmentedComplexACKReceived,
        SegmentedComplexACKReceived,
        ErrorPDUReceived,
        RejectPDUReceived,
        AbortPDUReceived,
        SegmentACKReceived,
        UnexpectedPDUReceived,
        TimeoutUnsegmented,
        TimeoutSegmented,
        FinalTimeout,
        SendAbort
    }


    /**
     * Outcomes in SEGMENTED_CONF, while the segments of a segmented complex ACK are being
     * received.
     */
    public enum ClientSegmentedConfActions
    {
        Null,
        NewSegmentReceivedNoSpace,
        NewSegmentReceived,
        LastSegmentOfGroupReceived,
        LastSegmentOfComplexACKReceived,
        SegmentReceivedOutOfOrder,
        AbortPDUReceived,
        UnexpectedPDUReceived,
        Timeout,
        SendAbort,
        DuplicateSegmentReceived,
        TooManyDuplicateSegmentsReceived
    }

	/**
	 * Starts a transaction from an outgoing packet. A null packet ends the worker instead.
	 */
	protected void processIdle(BACnetPacket p) throws CommException {
		ClientIdleActions action;
		if( trace.detail ) {
			trace.info("processClientIdle: Received outgoing packet.");
		}

		action = determineClientIdleAction(p);

        // Stored before the switch so the timeout handlers can resend the same request later; it
        // is set even when CannotSend then throws.
        currentRequest = p;

        switch (action) {
            case CannotSend:
                // The request is refused by throwing to the caller, and the state stays IDLE.
                throw  new BACnetAbortException(BACnetAbortException.ABORT_APDU_TOO_LONG, "APDU is too long to send to the device. Cannot send packet of size." + p.getBuffer().getBufferSize());
            case SendConfirmedSegmented:
                actOnClientSendConfirmedSegmented(p);
                break;
            case SendConfirmedUnsegmented:
                if (trace.detail) {
                    trace.info("Retries=[" + protocol.getClientRetries() + "]");
                }
                actOnClientSendConfirmedUnsegmented(p);
                break;
            case SendUnconfirmed:
                actOnClientSendUnconfirmed(p);
                break;
            case UnexpectedPDUReceived:
                actOnClientUnexpectedPDUReceived(p);
                break;
            case UnexpectedSegmentInfoReceived:
                actOnClientUnexpectedSegmentInfoReceived(p);
                break;
            // Only a null packet yields Null here.
            case Null:
                closeThread();
                break;
            default:
                trace.error("Received invalid action: " + action + " state: " + obs_state.getValue());
                break;
        }
    }

    /**
     * Order matters for confirmed requests. An APDU that fits is sent whole; an oversize one is
     * refused if it would exceed the peer's accepted segment count; otherwise it is segmented if
     * segmentation is supported, else refused.
     */
    private ClientIdleActions determineClientIdleAction(BACnetPacket p) {
        ClientIdleActions action = ClientIdleActions.Null;
		if( trace.detail ) {
			trace.info("determineClientIdleAction:");
		}

		// PDU types: 0 confirmed request, 16 unconfirmed request, 48 complex ACK
		if ( p == null ) {
			return action;
		} else if ( p.getPduType() == BACnet.APCI_TYPE_UNCONF_REQ ) {
			action = ClientIdleActions.SendUnconfirmed;
		} else if ( p.getPduType() == BACnet.APCI_TYPE_CONF_REQ ) {
			if ( isAPDULengthTransmittable(p)) {
				action = ClientIdleActions.SendConfirmedUnsegmented;
			} else if ( willExceedMaxSegmentsAccepted(p) ) {
				action = ClientIdleActions.CannotSend;
			} else if ( isSegmentationSupported(p) ) {
				action = ClientIdleActions.SendConfirmedSegmented;
			} else {
				action = ClientIdleActions.CannotSend;
			}
		} else if ( (p.getPduType() == BACnet.APCI_TYPE_COMPLEX_ACK && p.receivedSEG) || (receivedSegmentACK(p, false) && p.receivedSRV) ) {
			action = ClientIdleActions.UnexpectedSegmentInfoReceived;
		} else {
			action = ClientIdleActions.UnexpectedPDUReceived;
		}

		return action;
	}

	/**
	 * Returns Null until the request timer reaches Tout. After that it allows retries while
	 * RetryCount is below Nretry: with Nretry 3, counts 0, 1 and 2 retry and count 3 gives
	 * FinalTimeout.
	 */
	private ClientAwaitConfirmationActions determineClientTimeoutAction() {
		ClientAwaitConfirmationActions action = ClientAwaitConfirmationActions.Null;
		if( trace.detail ) {
			trace.info("determineClientTimeoutAction:");
		}

		if ( request_timer.elapsed() >= Tout) {
			if ( RetryCount < Nretry ) {
				// Whether the retry resends whole or segmented follows from whether currentRequest
				// fits in one APDU.
				if ( isAPDULengthTransmittable(currentRequest) ) {
					action = ClientAwaitConfirmationActions.TimeoutUnsegmented;
				} else {
					action = ClientAwaitConfirmationActions.TimeoutSegmented;
				}
			} else {
				action = ClientAwaitConfirmationActions.FinalTimeout;
			}
		}

		return action;
	}

	/**
	 * Same pattern as the request timeout, but against the segment timer, Tseg and
	 * SegmentRetryCount.
	 */
	private ClientSegmentedRequestActions determineClientTimeoutSegReqAction() {
		ClientSegmentedRequestActions action = ClientSegmentedRequestActions.Null;
		if( trace.detail ) {
			trace.info("determineClientTimeoutSegReqAction:");
		}

		if (segment_timer.elapsed() >= Tseg ) {
			if ( SegmentRetryCount < Nretry ) {
				action = ClientSegmentedRequestActions.Timeout;
			} else {
				action = ClientSegmentedRequestActions.FinalTimeout;
			}
		}

		return action;
	}

	/**
	 * There is no retry counter here: one expiry of Twait_for_seg while receiving segments gives
	 * Timeout.
	 */
	private ClientSegmentedConfActions determineClientTimeoutConfAction() {
		 ClientSegmentedConfActions action = ClientSegmentedConfActions.Null;
		 if( trace.detail ) {
			 trace.info("determineClientTimeoutConfAction:");
		 }

		if ( segment_timer.elapsed() >= Twait_for_seg) {
			action = ClientSegmentedConfActions.Timeout;
		}

		return action;
	}


    /**
     * Handles replies after a whole request was sent, or after the last request segment was
     * acknowledged. A null packet checks the request timer.
     */
    protected void processAwaitConfirmation(BACnetPacket p) throws CommException {
        ClientAwaitConfirmationActions action;
        if (trace.detail) {
            trace.info("processAwaitConfirmation: (client)");
        }

        action = determineClientAwaitConfirmationAction(p);

        switch (action) {
            // Abort and Error share one handler, which passes the packet to the caller.
            case AbortPDUReceived:
            case ErrorPDUReceived:
                actOnClientErrorPDUReceived(p);
                break;
            case RejectPDUReceived:
                actOnClientRejectPDUReceived(p);
                break;
            case SimpleACKReceived:
            case UnsegmentedComplexACKReceived:
                returnResponse(p);
                break;
            // A segment ACK here belongs to a segmented request that is already fully
            // acknowledged, so it is handled as a duplicate.
            case SegmentACKReceived:
                actOnClientDuplicateACKReceived(p);
                break;
            case SegmentedComplexACKReceived:
                actOnClientSegmentedComplexACKReceived(p);
                break;
            case UnexpectedPDUReceived:
                actOnClientUnexpectedPDUReceived(p);
                break;
            // No packet and no expired timer: nothing to do.
            case Null:
                break;
            case TimeoutUnsegmented:
                actOnClientTimeoutUnsegmented(currentRequest);
                break;
            case TimeoutSegmented:
                actOnClientTimeoutSegmented(currentRequest);
                break;
            case FinalTimeout:
                actOnClientFinalTimeout();
            default:
                trace.error("Received invalid action: " + obs_state.getValue());
                break;
        }
    }

    /**
     * Determines the action to take in the AWAIT_CONFIRMATION state from the received packet,
     * or from the request timer when no packet was received.
     */
    private ClientAwaitConfirmationActions determineClientAwaitConfirmationAction(BACnetPacket p) {
        ClientAwaitConfirmationActions action = ClientAwaitConfirmationActions.Null;

        if (trace.detail) {
            trace.info("determineClientAwaitConfirmationAction:");
        }

        if (p == null) {
            action = determineClientTimeoutAction();
            return action;
        }

        // PDU types: 0 confirmed request, 32 simple ACK, 48 complex ACK, 80 error, 96 reject, 112 abort
        if (p.receivedPduType == 32) {
            action = ClientAwaitConfirmationActions.SimpleACKReceived;
        } else if (p.receivedPduType == 48) {
            // A segmented complex ACK is accepted only as its first segment, sequence 0; a later
            // number means the start was missed.
            if (p.receivedSEG) {
                if (p.receivedSequenceNo == 0) {
                    // can only receive segmentation if we said we could when the request was sent
                    // (this is the check in the standard)
                    if (canDeviceReceiveSegmentedMessages()) {
                        action = ClientAwaitConfirmationActions.SegmentedComplexACKReceived;
                    } else {
                        action = ClientAwaitConfirmationActions.UnexpectedPDUReceived;
                    }
                } else {
                    action = ClientAwaitConfirmationActions.UnexpectedPDUReceived;
                }
            } else {
                action = ClientAwaitConfirmationActions.UnsegmentedComplexACKReceived;
            }
        } else if (p.receivedPduType == 80) {
            action = ClientAwaitConfirmationActions.ErrorPDUReceived;
        } else if (p.receivedPduType == 96) {
            action = ClientAwaitConfirmationActions.RejectPDUReceived;
        } else if (p.receivedPduType == 112 && p.receivedSRV) {
            // An abort counts only when the server flag is set.
            action = ClientAwaitConfirmationActions.AbortPDUReceived;
        } else if (receivedSegmentACK(p, true) && p.receivedSRV) {
            // A segment ACK from a server, with the flag passed as true.
            action = ClientAwaitConfirmationActions.SegmentACKReceived;
        } else if (p.receivedPduType == 0) {
        }

        // Any other PDU type leaves Null and the packet is ignored.
        return action;
    }


	/**
	 * Handles segments of a segmented complex ACK being received. A null packet checks the segment
	 * timer.
	 */
	protected void processSegmentedConf(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("processSegmentedConf: ");
		}

		ClientSegmentedConfActions action = determineClientSegmentedConfAction(p);
		switch (action) {
			case AbortPDUReceived:
				actOnClientAbortPDUReceived(p);
				break;
			case LastSegmentOfComplexACKReceived:
				actOnClientLastSegmentOfComplexACKReceived(p);
				break;
			case LastSegmentOfGroupReceived:
				actOnClientLastSegmentOfGroupReceived(p);
				break;
			case NewSegmentReceived:
				actOnClientNewSegmentReceived(p);
				break;
			case NewSegmentReceivedNoSpace:
				actOnClientNewSegmentReceivedNoSpace(p);
				break;
			case SegmentReceivedOutOfOrder:
				actOnClientSegmentReceivedOutOfOrder(p);
				break;
			case DuplicateSegmentReceived:
				actOnClientDuplicateSegmentReceived(p);
				break;
			case TooManyDuplicateSegmentsReceived:
				actOnClientTooManyDuplicateSegmentsReceived(p);
				break;
			case SendAbort:
				actOnClientSendAbort(p);
				break;
			case Timeout:
				actOnClientTimeout();
				break;
			case UnexpectedPDUReceived:
				actOnClientUnexpectedPDUReceived(p);
				break;
			// No packet and the wait timer has not expired.
			case Null:
				break;
			default:
				trace.error("processSegmentedConf: Unexpected Action: " + action);
				break;
		}
	}

	/**
	 * Compares the segment number against the modulo-256 counters. LastSequenceNum is the last
	 * segment saved in order, and InitialSequenceNum is the base of the current window.
	 */
	private ClientSegmentedConfActions determineClientSegmentedConfAction(BACnetPacket p) {
		ClientSegmentedConfActions action = ClientSegmentedConfActions.Null;

		if( trace.detail ) {
			trace.info("determineClientSegmentedConfAction:");
		}

		if ( p == null ) {
			action = determineClientTimeoutConfAction();
			return action;
		}

        // Keeps only the low 8 bits so the value lies in 0 to 255 like the counters; a signed byte
        // of -128 becomes 128.
        int receivedSequenceNo = (p.receivedSequenceNo & 0x00ff);

		if ( p.receivedPduType == 48 ) {
			if ( p.receivedSEG ) {
				// The expected next segment wraps: with LastSequenceNum 255 the expected number is
				// 0.
				if ((receivedSequenceNo) == ((LastSequenceNum + 1 ) % 256)) {
					// Space is checked first, so a segment that cannot be stored aborts even when
					// it is the last one.
					if (cannotSaveSegment(p)) {
						action = ClientSegmentedConfActions.NewSegmentReceivedNoSpace;
					} else if (p.receivedMOR) {
						// The group ends at the window base plus the window size. With base 0 and
						// window 4, segments 1 to 3 are new and 4 closes the group; the next group
						// then ends at 8.
						if ((receivedSequenceNo) == ((InitialSequenceNum + ActualWindowSize) % 256)) {
							action = ClientSegmentedConfActions.LastSegmentOfGroupReceived;
						} else {
							action = ClientSegmentedConfActions.NewSegmentReceived;
						}
					} else {
						action = ClientSegmentedConfActions.LastSegmentOfComplexACKReceived;
					}
				} else if (DuplicateInWindow( (receivedSequenceNo), (InitialSequenceNum + 1) % 256, LastSequenceNum)) {
					// Equality with Ndup triggers the re-ACK, whose handler resets DuplicateCount
					// to 0.
					if (DuplicateCount == Ndup ) {
						action = ClientSegmentedConfActions.TooManyDuplicateSegmentsReceived;
					} else {
						action = ClientSegmentedConfActions.DuplicateSegmentReceived;
					}
				} else {
					// Anything else means segments were skipped.
					action = ClientSegmentedConfActions.SegmentReceivedOutOfOrder;
				}
			} else {
				action = ClientSegmentedConfActions.UnexpectedPDUReceived;
			}
		} else if ( p.receivedPduType == 112 && p.receivedSRV ) {
			action = ClientSegmentedConfActions.AbortPDUReceived;
		} else if ( p.receivedPduType == 32 || p.receivedPduType == 80 || p.receivedPduType == 96 || (receivedSegmentACK(p, true) && p.receivedSRV )  ) {
			action = ClientSegmentedConfActions.UnexpectedPDUReceived;
		} else if ( p.receivedPduType == 112 && !p.receivedSRV )  {
			// An abort without the server flag is relayed through SendAbort.
			action = ClientSegmentedConfActions.SendAbort;
		}

		return action;
	}



	/**
	 * In the client worker this server-side state is empty and ignores the packet.
	 */
	protected void processSegmentedResponse(BACnetPacket pkt) throws CommException {
		// unexpected here, as the client may not have sent this
		// these should all be responses from client/server interactions
	}



	protected void processAwaitResponse(BACnetPacket pkt) throws CommException {
		// unexpected here, as the client may not have sent this
		// these should all be responses from client/server interactions

	}

	/**
	 * Handles replies while request segments are being sent. A null packet checks the segment
	 * timer.
	 */
	protected void processSegmentedRequest(BACnetPacket p) throws CommException {
		ClientSegmentedRequestActions action;
		if( trace.detail ) {
			trace.info("processSegmentedRequest: (client)");
		}

		action = determineClientSegmentedRequestAction(p);

		switch( action ) {
			case AbortPDUReceived:
				actOnClientAbortPDUReceived(p);
				break;
			case DuplicateACKReceived:
				actOnClientDuplicateACKReceived(p);
				break;
			case ErrorPDUReceived:
				actOnClientErrorPDUReceived(p);
				break;
			case FinalACKReceived:
				actOnClientFinalACKReceived(p);
				break;
			case FinalTimeout:
				actOnClientFinalTimeout();
				break;
			case NewACKReceived:
				actOnClientNewACKReceived(p);
				break;
			case RejectPDUReceived:
				actOnClientRejectPDUReceived(p);
				break;
			case SegmentedComplexACKReceived:
				actOnClientSegmentedComplexACKReceived(p);
				break;
			case SendAbort:
				actOnClientSendAbort(p);
				break;
			case SimpleACKReceived:
				actOnClientSimpleACKReceived(p);
				break;
			case Timeout:
				actOnClientTimeout();
				break;
			case UnexpectedPDUReceived:
				actOnClientUnexpectedPDUReceived(p);
				break;
			case UnsegmentedComplexACKReceived:
				actOnClientUnsegmentedComplexACKReceived(p);
				break;
			default:
				trace.error("processSegmentedRequest: Unexpected Action=" + action);
				break;
 		}
	}

	/**
	 * Final responses count only once SentAllSegments is true. Before that, simple ACK, error and
	 * reject fall to UnexpectedPDUReceived.
	 */
	private ClientSegmentedRequestActions determineClientSegmentedRequestAction(BACnetPacket p) {
		ClientSegmentedRequestActions action = ClientSegmentedRequestActions.Null;
		if( trace.detail ) {
			trace.info("determineClientSegmentedRequestAction:");
		}

		if ( p == null ) {
			action = determineClientTimeoutSegReqAction();
			return action;
		}

		// A server segment ACK whose number lies in the window starting at InitialSequenceNum is
		// new. It is final when no segments remain to send; outside the window it is a duplicate.
		if ( (receivedSegmentACK(p, true) && p.receivedSRV )) {
			if ( InWindow(p.receivedSequenceNo, InitialSequenceNum) ) {
				if ( stillHaveSegmentsToSend(p) ) {
					action = ClientSegmentedRequestActions.NewACKReceived;
				} else {
					action = ClientSegmentedRequestActions.FinalACKReceived;
				}
			} else {
				action =  ClientSegmentedRequestActions.DuplicateACKReceived;
			}
		} else  if ( p.receivedPduType == 112 && p.receivedSRV ) {
			action =  ClientSegmentedRequestActions.AbortPDUReceived;
		} else if ( p.receivedPduType == 32 && SentAllSegments ) {
			action =  ClientSegmentedRequestActions.SimpleACKReceived;
		} else if ( p.receivedPduType == 48 ) {
			// Unless the segment number is 0, the device can receive segments and all segments
			// were sent, the action stays Null.
			if ( p.receivedSEG ) {
				if (p.receivedSequenceNo == 0 && canDeviceReceiveSegmentedMessages() && SentAllSegments ) {
					action = ClientSegmentedRequestActions.SegmentedComplexACKReceived;
				}
			} else {
				if (SentAllSegments ) {
					action = ClientSegmentedRequestActions.UnsegmentedComplexACKReceived;
				}
			}
		} else if ( p.receivedPduType == 80 && SentAllSegments ) {
			action = ClientSegmentedRequestActions.ErrorPDUReceived;
		} else if ( p.receivedPduType == 96 && SentAllSegments ) {
			action = ClientSegmentedRequestActions.RejectPDUReceived;
		} else  if ( (p.receivedPduType == 80 || p.receivedPduType == 96 || p.receivedPduType == 48 || p.receivedPduType == 32) ) {
		// we can do nothing here since someone messed up, either our logic or the 
		// sending of incorrect messages
			action = ClientSegmentedRequestActions.UnexpectedPDUReceived;
		} else if ( p.receivedPduType == 48 && p.receivedSEG && p.receivedSequenceNo != 0 ) {
		// again the other side messed up, we will just return
			action = ClientSegmentedRequestActions.UnexpectedPDUReceived;
		} else if ( p.getPduType() == BACnet.APCI_TYPE_ABORT ) {
			// Reached for an abort not caught above, that is one without the server flag.
			action = ClientSegmentedRequestActions.SendAbort;
		}

		return action;
	}

	/**
	 * Acts only from IDLE. It resets the counters and window base, marks the packet segmented and
	 * sends the first segment before switching state. The segment timer then counts from that
	 * send.
	 */
	private void actOnClientSendConfirmedSegmented(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientSendConfirmedSegmented:");
		}

		if ( obs_state.getValue() == WorkerStates.IDLE) {
			SentAllSegments = false;
			RetryCount = 0;
			SegmentRetryCount = 0;
			InitialSequenceNum = 0;
			p.segmented_message = true;
			setWindowSizes();
			sendFirstSegment(p);
			obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);
			startSegmentTimer();
		}
	}

	/**
	 * No reply is expected, so control goes straight back to the caller and the state is left as
	 * it is.
	 */
	private void actOnClientSendUnconfirmed( BACnetPacket p ) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientSendUnconfirmed:");
		}

		sendRequest(p, false);
		returnToClient();
	}

	/**
	 * Acts only from IDLE. SentAllSegments is set because the whole request goes out at once, so a
	 * later response is accepted.
	 */
	private void actOnClientSendConfirmedUnsegmented(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientSendConfirmedUnsegmented:");
		}

		if ( obs_state.getValue() == WorkerStates.IDLE) {
			if( trace.verbose ) {
				trace.info("Preparing to send: invoke id=" + (p.getInvokeID() & 0x00FF));
			}
			SentAllSegments = true;
			p.setNotSegmented();
			RetryCount = 0;
			sendRequest(p, true);
			obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);
			// The request timer started here is what determineClientTimeoutAction compares with
			// Tout.
			startRequestTimer();
		} 
	}

	/**
	 * An abort goes out only from the three active states; from IDLE nothing is sent. Control
	 * returns to the caller in every case.
	 */
	private void actOnClientUnexpectedPDUReceived(BACnetPacket p) throws CommException {
		if( trace.on ) {
			trace.error("actOnClientUnexpectedPDUReceived");
		}

		if ( obs_state.getValue() != WorkerStates.IDLE ) {
			if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION
				|| obs_state.getValue() ==  WorkerStates.SEGMENTED_CONF
				|| obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST ) {
				stopSegmentTimer();
				sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false);
			}
		}

		returnToClient();
	}

	/**
	 * Unlike the unexpected-PDU case, this aborts whatever the state.
	 */
	private void actOnClientUnexpectedSegmentInfoReceived(BACnetPacket p) throws CommException {
		if( trace.on ) {
			trace.error("actOnClientUnexpectedSegmentInfoReceived");
		}
		stopSegmentTimer();
		sendAbortResponse(p, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE, false);
		returnToClient();
	}

	/**
	 * A segmented retry restarts the whole transfer from sequence 0 with window 1. RetryCount, not
	 * SegmentRetryCount, is what counts toward Nretry here.
	 */
	private void actOnClientTimeoutSegmented(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientTimeoutSegmented:");
		}

		if ( obs_state.getValue() ==  WorkerStates.AWAIT_CONFIRMATION) {
			stopRequestTimer();
			RetryCount += 1;
			SegmentRetryCount = 0;
			SentAllSegments = false;
			InitialSequenceNum = 0;
			ActualWindowSize = 1;
			sendSegmentedRequest(p, true, (byte) 0);
			obs_state.setValue(WorkerStates.SEGMENTED_REQUEST);
			startSegmentTimer();
		}
	}

	/**
	 * Resends the same packet, counts the retry in the protocol statistics and restarts the
	 * request timer so Tout is measured afresh.
	 */
	private void actOnClientTimeoutUnsegmented(BACnetPacket p) throws CommException {
        if (trace.detail) {
            trace.info("actOnClientTimeoutUnsegmented:");
        }

        if (obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION) {
            request_timer.clear();
            RetryCount += 1;
            sendRequest(p, true);
            obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);

            if (trace.general) {
                trace.info("Retry " + RetryCount + " for request " + BACnetDebug.tsConfServiceChoice(p.getServiceChoice()));
            }

            protocol.getStatGroup().updateRetries();

            startRequestTimer();
        }
	}

	/**
	 * Through case fall-through, AWAIT_CONFIRMATION stops both timers and the segmented states
	 * stop only the segment timer. The abort packet is then handed to the caller.
	 */
	private void actOnClientAbortPDUReceived(BACnetPacket p) throws BACnetException {
		if( trace.detail ) {
			trace.info("actOnClientAbortPDUReceived:");
		}

		switch( obs_state.getValue() ) {
			case AWAIT_CONFIRMATION:
				stopRequestTimer();
			case SEGMENTED_CONF:
			case SEGMENTED_REQUEST:
				stopSegmentTimer();
			default:
				break;
		}
		trace.error("actOnClientAbortPDUReceived: Invalid state received=" + obs_state.getValue());
		returnResponse(p);
	}

	/**
	 * Acts only in AWAIT_CONFIRMATION or SEGMENTED_REQUEST; in other states the packet is dropped.
	 */
	private void actOnClientErrorPDUReceived(BACnetPacket p) {
		if( trace.detail ) {
			trace.info("actOnClientErrorPDUReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopRequestTimer();
			returnResponse(p);
		} 
	}
		
	/**
	 * Moves to IDLE and reports the failure by throwing an abort to the caller. In any other state
	 * nothing happens.
	 */
	private void actOnClientFinalTimeout() throws BACnetException {
		if( trace.detail ) {
			trace.info("actOnClientFinalTimeout:");
		}

		if ( obs_state.getValue() ==  WorkerStates.AWAIT_CONFIRMATION) {
			stopRequestTimer();
			obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_TSM_TIMEOUT, "Final Timeout received.");
        } else if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopSegmentTimer();
			obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_TSM_TIMEOUT, "Final Segment Timeout received.");
		}
	}
		
	/**
	 * Same rule as the error case: only AWAIT_CONFIRMATION or SEGMENTED_REQUEST pass the packet
	 * on.
	 */
	private void actOnClientRejectPDUReceived(BACnetPacket p) {
		if( trace.detail ) {
			trace.info("actOnClientRejectPDUReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION  || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopRequestTimer();
			returnResponse(p);
		} 
	}
	
	/**
	 * Saves segment 0 and stops whichever timer the current state runs. It then ACKs with the
	 * agreed window and enters SEGMENTED_CONF, where the restarted segment timer is checked
	 * against Twait_for_seg.
	 */
	private void actOnClientSegmentedComplexACKReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientSegmentedComplexACKReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION  || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			
			if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
				stopSegmentTimer();
			}
			saveSegment(p);

			if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION ) {
				stopRequestTimer();
			}

			// The window comes from the peer's proposed size through computeActualWindowSize and
			// is sent back in the ACK.
			ActualWindowSize = computeActualWindowSize(p.receivedWindowSize);
			sendSegmentACK(p, false, false, 0, ActualWindowSize);
			// Segment 0 is already saved, so the next expected segment is 1.
			LastSequenceNum = 0;
			InitialSequenceNum = 0;
			DuplicateCount = 0;
			obs_state.setValue(WorkerStates.SEGMENTED_CONF);
			startSegmentTimer();
		}
	}

	/**
	 * Stops the timer of the current state, notifies the local side and returns to IDLE; in IDLE
	 * nothing happens.
	 */
	private void actOnClientSendAbort(BACnetPacket p) {
		if( trace.detail ) {
			trace.info("actOnClientSendAbort:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION ) {
			stopRequestTimer();
			sendAbortToLocal(p, false, false);
			obs_state.setValue(WorkerStates.IDLE);
		} else if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_CONF || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST ) {
			stopSegmentTimer();
			sendAbortToLocal(p, false, false);
			obs_state.setValue(WorkerStates.IDLE);
		}
	}
	
	/**
	 * Passes the simple ACK to the caller only from AWAIT_CONFIRMATION or SEGMENTED_REQUEST.
	 */
	private void actOnClientSimpleACKReceived(BACnetPacket p) {
		if( trace.detail ) {
			trace.info("actOnClientSimpleACKReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION  || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopRequestTimer();
			returnResponse(p);
		} 
	}
	
	/**
	 * Same rule as for a simple ACK.
	 */
	private void actOnClientUnsegmentedComplexACKReceived(BACnetPacket p) {
		if( trace.detail ) {
			trace.info("actOnClientUnsegmentedComplexACKReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION || obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopRequestTimer();
			returnResponse(p);
		}
	}

	/**
	 * In SEGMENTED_CONF one timeout ends the transaction with a thrown abort. In SEGMENTED_REQUEST
	 * the current window is resent from InitialSequenceNum, and SegmentRetryCount counts toward
	 * Nretry.
	 */
	private void actOnClientTimeout() throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientTimeout:");
		}
		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			stopSegmentTimer();
			obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_TSM_TIMEOUT, "Segnented Conf Timeout received.");
		} else if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			SegmentRetryCount += 1;
			FillWindow(currentRequest, InitialSequenceNum);
			startSegmentTimer();
		}
	}
	
	/**
	 * Restarts the timer and counts the repeat toward Ndup; the segment itself is not saved again.
	 */
	private void actOnClientDuplicateSegmentReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientDuplicateSegmentReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			startSegmentTimer();
			DuplicateCount += 1;
		}
	}
		
	/**
	 * Re-acknowledges LastSequenceNum with the first flag set, unlike the in-order ACKs, which
	 * pass false. It then resets the repeat count.
	 */
	private void actOnClientTooManyDuplicateSegmentsReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientTooManyDuplicateSegmentsReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			sendSegmentACK(p, true, false, LastSequenceNum, ActualWindowSize);
			startSegmentTimer();
			DuplicateCount = 0;
		}
	}

	/**
	 * Moves the window base to the last in-order segment, which also moves the group-end check in
	 * the determine method. It then re-acknowledges LastSequenceNum with the first flag set.
	 */
	private void actOnClientSegmentReceivedOutOfOrder(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientSegmentedReceivedOutOfOrder:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			InitialSequenceNum = LastSequenceNum;
			DuplicateCount = 0;
			sendSegmentACK(p, true, false, LastSequenceNum, ActualWindowSize);
			startSegmentTimer();
		}
	}
		
	/**
	 * Aborts toward the peer with a buffer-overflow reason, returns to IDLE and throws the same
	 * reason to the caller.
	 */
	private void actOnClientNewSegmentReceivedNoSpace(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientNewSegmentReceivedNoSpace:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			stopSegmentTimer();
			sendAbortResponse(p, BACnetAbortException.ABORT_BUFFER_OVERFLOW, false);
			obs_state.setValue(WorkerStates.IDLE);
            throw new BACnetAbortException(BACnetAbortException.ABORT_BUFFER_OVERFLOW, "Error receiving packet segments.  No more space to save incoming segment.");
		}
	}
	
	/**
	 * If the drop-test hook is set and selects segment LastSequenceNum+1, that segment is
	 * discarded with no counter change. The following segments then arrive out of order.
	 */
	private void actOnClientNewSegmentReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientNewSegmentReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			if ( myClientDropSegmentTest != null && myClientDropSegmentTest.timeToDrop((LastSequenceNum + 1))) {
				myClientDropSegmentTest.drop();
			} else {
				saveSegment(p);
				LastSequenceNum = (LastSequenceNum + 1) % 256;
				startSegmentTimer();
			}
		}
	}
	
	/**
	 * Saves the segment like the plain new-segment case. It also makes this segment the new window
	 * base and ACKs it so the sender starts the next group.
	 */
	private void actOnClientLastSegmentOfGroupReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientLastSegmentOfGroupReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			if ( myClientDropSegmentTest != null && myClientDropSegmentTest.timeToDrop((LastSequenceNum + 1))) {
				myClientDropSegmentTest.drop();
			} else {
				saveSegment(p);
				LastSequenceNum = (LastSequenceNum + 1) % 256;
				InitialSequenceNum = LastSequenceNum;
				DuplicateCount = 0;
				sendSegmentACK(p, false, false, LastSequenceNum, ActualWindowSize);
				startSegmentTimer();
			}
		}
	}

	/**
	 * Saves and ACKs the final segment, then joins all saved segments into one packet for the
	 * caller.
	 */
	private void actOnClientLastSegmentOfComplexACKReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientLastSegmentOfComplexACKReceived:");
		}

		if ( obs_state.getValue() == WorkerStates.SEGMENTED_CONF) {
			stopSegmentTimer();
			saveSegment(p);
			LastSequenceNum = (LastSequenceNum + 1) % 256;
			InitialSequenceNum = LastSequenceNum;
			sendSegmentACK(p, false, false, LastSequenceNum, ActualWindowSize);
			BACnetPacket bigPacket = assembleSegments();
			returnResponse(bigPacket);
		}
	}

	/**
	 * The next window starts after the acknowledged segment: an ACK of 7 gives 8, and an ACK of
	 * 255 gives 0. The peer's window size is adopted and the segment retries reset.
	 */
	private void actOnClientNewACKReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientNewACKReceived:");
		}

        int receivedSequenceNo = (p.receivedSequenceNo & 0x00ff);

		if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			InitialSequenceNum = (receivedSequenceNo + 1) % 256;
			ActualWindowSize = p.receivedWindowSize & 0x00ff;
			SegmentRetryCount = 0;
			FillWindow(currentRequest, InitialSequenceNum);
			startSegmentTimer();
		}
	}

	/**
	 * All segments are acknowledged, so the worker now waits for the actual response under the
	 * request timer.
	 */
	private void actOnClientFinalACKReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientFinalACKReceived:");
		}

		if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST) {
			stopSegmentTimer();
			obs_state.setValue(WorkerStates.AWAIT_CONFIRMATION);
			startRequestTimer();
		}
	}

	/**
	 * The duplicate is discarded and only the timer of the current state restarts; in any other
	 * state nothing happens.
	 */
	private void actOnClientDuplicateACKReceived(BACnetPacket p) throws CommException {
		if( trace.detail ) {
			trace.info("actOnClientDuplicateACKReceived:");
		}
		if ( obs_state.getValue() == WorkerStates.AWAIT_CONFIRMATION ) {
			if( trace.detail ) {
				trace.info("Discarding duplicate SegmentACK");
			}
			startRequestTimer();			
		}

		if ( obs_state.getValue() ==  WorkerStates.SEGMENTED_REQUEST ) {
			if( trace.detail ) {
				trace.info("Discarding duplicate SegmentACK");
			}
			startSegmentTimer();
		}
	}

    /**
     * Standalone check that prints Equal for each sequence comparison that holds, with fixed
     * values around the 127/128 boundary; it touches no worker state.
     */
    public static void main(String[] args) {

        int LastSequenceNum = 0x7F;
        int InitialSequenceNum = 0x7E;
        int ActualWindowSize = 5;
        int receivedSequenceNo = 0x80;
        if ( receivedSequenceNo == ( LastSequenceNum + 1))
        {
            System.out.println("Equal");
        }
        if (receivedSequenceNo == ((LastSequenceNum + 1 ) % 256))
        {
             System.out.println("Equal");
        }
        if (receivedSequenceNo == (InitialSequenceNum + ActualWindowSize % 256))
        {
              System.out.println("Equal");
        }


    }
}
