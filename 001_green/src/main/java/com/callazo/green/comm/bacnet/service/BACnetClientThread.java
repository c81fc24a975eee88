/*
 * Executes BACnet client service requests one at a time against a shared BACnetClientHelper,
 * reporting progress through the owning BACnetClientService's status text. processRequest numbers
 * each request and may register a MAC address binding. It then refuses work for objects, devices
 * or networks on the client's dead list and dispatches by request type code to a handler. Each
 * handler casts the request arguments to the container class it expects, calls one client
 * operation, and stores any reply buffer back in that container. Failures are logged to the trace
 * and the BACnet debug log by standardExceptionProcess and rethrown, and MULTI requests re-enter
 * processRequest once per child request.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Iterator;
import java.util.List;

/**
 * Holds no per-request state: each instance pairs one service, used for status and address
 * parsing, with one client helper that performs the protocol exchanges.
 */
class BACnetClientThread {
    private BACnetClientService service;
    private BACnetClientHelper client;

    /**
     * Shared by all instances; processRequest pre-increments it for every request, including each
     * child of a MULTI request, so the first request processed gets number 1.
     */
    static int globalNumber = 0;

    public BACnetClientThread(BACnetClientService service, BACnetClientHelper client) {
        this.service = service;
        this.client = client;
    }

    /**
     * Returns 0 on every normal path, including when the request declines to execute; failures are
     * reported only by exceptions. The class check comes before numbering, so a request of the
     * wrong class consumes no request number.
     */
    public int processRequest(CJServiceRequest request) throws CJException {
        String msg;
        if (!(request instanceof BACnetServiceRequest)) {
            msg = "Warning: request is not of correct type!! " + request.toString();
            if (trace.general) trace.error(msg);
            throw new CJException(msg);
        }
        // Numbering and the status update happen before shouldExecute is consulted, so a skipped
        // request still uses up a number.
        request.setRequestNumber(++globalNumber);
        service.setStatus("Request: " + request.getRequestNumber());

        if(!request.shouldExecute())
            return 0;

        // neither a MULTI (1) nor a NULL (0) request
        if(request.getType() != 1 && request.getType() != 0 &&
                request.getArgs() instanceof BACnetContainer) {
            BACnetContainer container = (BACnetContainer) request.getArgs();
            if(container != null && container.isUseMacAddress()) {
                // The MAC text is split by the service's inner parser into a network number and
                // MAC, and the binding is added for the device before the dead-list check and the
                // handler run, so both see it.
                BACnetClientService.NetworkBindingParser parser = service.new NetworkBindingParser(container.getMacAddress(), 47808);
                client.addAddressBinding(container.getDevid(), parser.getNet(), parser.getMac());
            }
        }

        // MULTI requests carry a List rather than a container and skip this check here; each child
        // is checked when processMulti feeds it back through processRequest.
        if(request.getArgs() instanceof BACnetContainer) {
            BACnetContainer container = (BACnetContainer) request.getArgs();
            checkForDead(container);
        }

        // Codes 100 and 101 share the property read handler and differ only in the logError flag
        // passed on to standardExceptionProcess; unlisted codes fall to the default branch and
        // fail the request.
        switch (request.getType()) {
            case 1:
                processMulti(request);
                break;
            case 0:
                if (trace.detail) trace.info("NULL service request responds with SC_OK");
                break;
            case 100:
                processUploadPropertyValue(request, false);
                break;
            case 101:
                processUploadPropertyValue(request, true);
                break;
            case 102:
                processDownloadPropertyValue(request);
                break;
            case 103:
                processReadRange(request);
                break;
            case 106:
                processUploadFileValue(request);
                break;
            case 107:
                processDownloadFileValue(request);
                break;
            case 108:
                processReinitializeDevice(request);
                break;
            case 109:
                processCreateFileObject(request);
                break;
            case 110:
                processDeleteObject(request);
                break;
            case 111:
                processAddListElement(request);
                break;
            case 112:
                processRemoveListElement(request);
                break;
            case 113:
                processWritePropertyMulti(request);
                break;
            case 114:
                processReadPropertyMulti(request);
                break;
            case 117:
                processAckAlarm(request);
                break;
            case 119:
                processPrivateTransfer(request);
                break;
            case 118:
                processSetTime(request);
                break;
            case 120:
                processEnrollmentSummary(request);
                break;
            case 121:
                processEventInformation(request);
                break;
            case 199:
                processBXML(request);
                break;
            default:
                throw new CJException("Unknown request type for this service. Request was: " + request.getType());
        }
        return 0;
    }

    /**
     * Throws CommDeadException with the recorded exception of the first matching dead-list entry,
     * checked in this order: the exact device and object, the whole device, then the device's
     * network. clearExpired runs first so the lookups see the list after that cleanup; with a null
     * container or a null dead list nothing is checked.
     */
    private void checkForDead(BACnetContainer container) throws CommDeadException {
        client.clearExpired();
        DeviceObjectList deadlist = client.getDeadList();
        DeviceObjectList.Data deadData;

        if(container != null && deadlist != null) {
            deadData = deadlist.findDeviceObject(container.getDevid(), container.getObjid());
            if(deadData != null) {
                throw new CommDeadException("Object is temporarily disabled.", deadData.getException());
            }
            deadData = deadlist.findDevice(container.getDevid());
            if(deadData != null) {
                throw new CommDeadException("Device is temporarily disabled. Check communications", deadData.getException());
            }
            // The network comes from the device's address binding; a missing binding leaves it at
            // -1, and networks -1 and 0 are never looked up. Example: a device bound on network 5
            // is refused while network 5 is dead, but one bound on network 0 passes this step.
            int network = -1;
            BACnetAddressBinding binding = client.getDevice().getAddressBinding(container.getDevid(), 0);
            if(binding != null)
                network = binding.getAddress().getNetwork();
            if(network != -1 && network != 0)
                deadData = deadlist.findNetwork(network);
            if(deadData != null) {
                throw new CommDeadException("Network is temporarily disabled. Check communications", deadData.getException());
            }
        }
    }

    /**
     * Runs each child in list order through processRequest, records success or the caught
     * CJException on the child, and fires the child's callback either way. A failing child does
     * not stop the rest. Example: with three children where the second fails, all three run and
     * get callbacks, and only then is the summary exception thrown.
     */
    private void processMulti(CJServiceRequest request) throws CJException {
        service.setStatus("Processing MULTI request");
        boolean failure = false;
        List nextr = (List)request.getArgs();

        // loop on the list of requests
        Iterator iter = nextr.iterator();
        while(iter.hasNext()) {
            CJServiceRequest req = (CJServiceRequest)iter.next();
            try {
                processRequest(req);
                req.setResultFailure(null);
            } catch(CJException e) {
                req.setResultFailure(e);
                failure = true;
            }
            // The callback runs after the result is set, so it sees either the cleared failure or
            // the caught exception.
            req.doCallback();
        }

        service.setStatus("Done processing MULTI request");
        if(failure)
            throw new CJException("One or more requests failed. See individual requests for more information. ");
    }

    /**
     * Sends the container's device, object, property, array index and encoded element buffer to
     * the client; nothing is stored back on success.
     */
    private void processRemoveListElement(CJServiceRequest request) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer)request.getArgs();

        try {
            client.removeListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        } catch(CommException e) {
            String msg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Same arguments and contract as the removal handler, calling the client's add operation
     * instead.
     */
    private void processAddListElement(CJServiceRequest request) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer)request.getArgs();

        try {
            client.addListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        } catch(CommException e) {
            String msg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * The argument is a List of property containers; the first supplies the device id, so every
     * entry is written to that one device. An empty list fails before any network call.
     */
    private void processWritePropertyMulti(CJServiceRequest request) throws CommException {
        List containers = (List)request.getArgs();
        if(containers.size() == 0)
            throw new BACnetException((short) 0x6600, "List of properties to write was too small. ");
        BACnetPropertyContainer pc = (BACnetPropertyContainer)containers.get(0);

        try {
            client.writePropertyMultiple(pc.getDevid(), containers);
        } catch(CommException e) {
            String msg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Same list contract as the multiple write: all listed properties are read from the first
     * container's device, and the combined reply is stored only on that first container.
     */
    private void processReadPropertyMulti(CJServiceRequest request) throws CommException {
        List containers = (List)request.getArgs();
        if(containers.size() == 0)
            throw new BACnetException((short) 0x6600, "List of properties to write was too small. ");
        BACnetPropertyContainer pc = (BACnetPropertyContainer)containers.get(0);     //  first container receives the result

        try {
            Buffer buffer = client.readPropertyMultiple(pc.getDevid(), containers);
            pc.setBuffer(buffer);
        } catch(CommException e) {
            String msg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * The container's buffer is the request body before the call and is replaced by the reply
     * after it.
     */
    private void processEnrollmentSummary(CJServiceRequest request) throws CommException {
        BACnetContainer bc = (BACnetContainer)request.getArgs();

        try {
            Buffer result = client.getEnrollmentSummary(bc.getDevid(), bc.getBuffer());
            bc.setBuffer(result);
        } catch(CommException e) {
            String msg = "Enrollment Summary error (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Uses the container's object id as the request argument and stores the reply buffer in the
     * container.
     */
    private void processEventInformation(CJServiceRequest request) throws CommException {
        BACnetContainer bc = (BACnetContainer)request.getArgs();

        try {
            Buffer result = client.getEventInformation(bc.getDevid(), bc.getObjid());
            bc.setBuffer(result);
        } catch(CommException e) {
            String msg = "Event Information error (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Like the enrollment summary, swaps the request buffer for the reply; true is passed as the
     * client's third argument on every call.
     */
    private void processBXML(CJServiceRequest request) throws CommException {
        BACnetContainer bc = (BACnetContainer)request.getArgs();

        try {
            Buffer result = client.bxmlRequest(bc.getDevid(), bc.getBuffer(), true);
            bc.setBuffer(result);
        } catch(CommException e) {
            String msg = "BXML (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Sends the buffer under the container's service number, confirmed or not as the container's
     * confirmed field says. The detail dump is given a clone, and its type -1 selects the raw hex
     * branch.
     */
    private void processPrivateTransfer(CJServiceRequest request) throws CommException {
        BACnetPTContainer cc = (BACnetPTContainer)request.getArgs();
        Buffer result = null;
        try {
            result = client.confirmedPrivateTransfer(cc.getDevid(), cc.getServiceNumber(), cc.getBuffer(), cc.confirmed);
            cc.setBuffer(result);
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        } catch (CommException e) {
            String msg = "Private Transfer (" + cc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    // Common code that logs an exception to the trace log and the BACnet debug log, then rethrows it
    private void standardExceptionProcess(String baseMsg, CommException e, boolean logError) throws CommException {
        // Rethrows the exception it was given, so every caller leaves through it and stores
        // nothing in its container; the debug log message is the caller's context prefix followed
        // by the exception's own message.
        if(trace.general) trace.error(baseMsg, e);
        String msg = baseMsg + e.getMessage();
        CommEnvironment.writeBACnetDebugError(msg, e);
        throw e;
    }

    /**
     * Chooses the read-range form from the container's method code; every form passes device,
     * object, property and array index plus its own reference arguments. Any code outside 0 to 4
     * falls back to a plain range read with no reference. The result is stored before the optional
     * dump, which uses type -1 and so prints raw hex.
     */
    private void processReadRange(CJServiceRequest request) throws CommException {
        BACnetReadRangeContainer brrc = (BACnetReadRangeContainer)request.getArgs();
        Buffer result = null;
        try {
            switch(brrc.getMethod()) {
              case 0:     // by position
                  result = client.readRangeByPosition(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(),
                      brrc.getReferenceIndex(), brrc.getCount());
                  break;
              case 1:     // by time
                  result = client.readRangeByTime(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(),
                      brrc.getReferenceDateTime(), brrc.getCount());
                  break;
              case 2:     // by time range
                  result = client.readRangeTimeRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(),
                         brrc.getBeginningDateTime(), brrc.getEndingDateTime());
                  break;
              case 3:     // by sequence
                  result = client.readRangeBySequence(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(),
                      brrc.getReferenceIndex(), brrc.getCount());
                  break;
                case 4:     // by time, new form
                    result = client.readRangeByTimeNew(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex(),
                        brrc.getReferenceDateTime(), brrc.getCount());
                    break;
            default:
                    result = client.readRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex());
                break;
            }
            brrc.setBuffer(result);
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        } catch(CommException e) {
            String msg = "Read Range (" + brrc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Reads one property value and stores it; the container's type decides how dumpPropertyResult
     * decodes it for tracing. logError is false for request type 100 and true for 101.
     */
    private void processUploadPropertyValue(CJServiceRequest request, boolean logError) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer)request.getArgs();
        if (trace.verbose) trace.info("Upload propertyValue for " +  bpc);
        Buffer result = null;
        try {
            result = client.readProperty(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex());
            if (trace.detail) {
                Buffer tmpBuffer = (Buffer) result.clone();
                dumpPropertyResult(bpc.getType(), tmpBuffer);
            }
            bpc.setBuffer(result);
        } catch(CommException e) {
            String msg = "Could not upload Property " + bpc.getPropertyId() + " for (" + bpc.whoIs() + ") ";
            standardExceptionProcess(msg, e, logError);
        }
    }

    /**
     * Writes the container's buffer at the container's priority and array index; nothing is stored
     * back.
     */
    private void processDownloadPropertyValue(CJServiceRequest request) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer)request.getArgs();
        try {
            client.writeProperty(bpc.getDevid(), bpc.getObjid(),
                    bpc.getPropertyId(), bpc.getIndex(), bpc.getPriority(), bpc.getBuffer());
        } catch(CommException e) {
            String msg = "Download Property (" + bpc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Reads a stream file in segments no larger than the container's maximum segment size,
     * appending each through readSegment. Example: size 1000 with maximum 400 reads 400, 400 and
     * 200 bytes at offsets 0, 400 and 800.
     */
    private void processUploadFileValue(CJServiceRequest request) throws CommException {
        BACnetFileContainer bfc = (BACnetFileContainer)request.getArgs();
        if (trace.verbose) trace.info("Upload fileValue for " +  bfc);
        int size = bfc.getSize();
        int offset = bfc.getOffset();
        int remainingSize = 0;

        // size unknown at the start of the file: read the file size property (42) first
        if(size == -1 && offset == 0) {
            try {
                ASNBuffer buffer = (ASNBuffer)client.readProperty(bfc.getDevid(), bfc.getObjid(), 42, -1);
                if(buffer != null) size = buffer.decodeUnsigned(-1);
                else if(trace.general) trace.error("problem getting file size");
            } catch(CommException e) {
                String msg = "Can not get file size before uploading file (" + bfc.whoIs() + ")";
                standardExceptionProcess(msg, e, true);
            }
        }
        // The stored total is either the container's own size or the one just fetched. If it is
        // still -1 (for instance -1 with a nonzero offset, or a null reply) or 0, the loop below
        // does not run and nothing is read.
        bfc.setSize(size);
        remainingSize = size;

        while(remainingSize > 0) {
            if(remainingSize > bfc.getMaxSegmentSize()) {
                size = bfc.getMaxSegmentSize();
                remainingSize -= bfc.getMaxSegmentSize();
            } else {
                size = remainingSize;
                remainingSize = 0;
            }
            if (trace.detail) trace.info("processUploadFileValue: To read: size=" + size + " offset=" + offset + " remaining=" + remainingSize);
            readSegment(bfc, offset, size);
            offset += size;
        }
    }

    /**
     * Decodes the atomic read reply in order: the end-of-file flag, a rejection when the next tag
     * is context 1, the opening tag 0, the start position, then the octet string header whose
     * length is returned. The container receives the buffer after these steps together with that
     * length, the flag and the start. A short read is only traced and is still accepted.
     */
    private void readSegment(BACnetFileContainer bfc, int offset, int size) throws CommException{
        if (trace.verbose) trace.info("Reading segmnet: " + bfc + " offset=" + offset + " size=" + size);
        try {
            ASNBuffer buffer = (ASNBuffer)client.readAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, size);
            // dumpFileResult is given the clone, and the decoding below runs on the original reply
            // object.
            Buffer tmpBuffer = (Buffer) buffer.clone();
            dumpFileResult(tmpBuffer);          // display full contents of buffer

            boolean endOfFile = buffer.decodeBoolean(-1);
            if(buffer.isContext(1))
                throw new BACnetException((short)0x66, (short)0x6604);
            buffer.decodeOpen(0);
            int start = buffer.decodeInteger(-1);
            int bytesRead = buffer.decodeOctetStringOpen(-1);
            if (bytesRead != size && trace.detail) trace.info("WARNING: number of bytes read not equal to what was requested");
            bfc.addBuffer(buffer, bytesRead, endOfFile, start);
        } catch(CommException e) {
            String baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Writes the container's buffer to the file from the container's offset in segments of at most
     * the maximum segment size; a buffer that already fits is written in one call. Each segment is
     * copied into a fresh ASNBuffer, written, followed by a reset of the connect session when one
     * exists, and the offset then advances by the segment length.
     */
    private void processDownloadFileValue(CJServiceRequest request) throws CommException {
        BACnetFileContainer bfc = (BACnetFileContainer)request.getArgs();
        int offset = bfc.getOffset();
        Buffer buffer = bfc.getBuffer();
        Buffer partBuffer;
        int remaining = 0;                      // bytes left to write
        int size = 0;

        if(buffer.getBufferSize() > bfc.getMaxSegmentSize()) {
            do {
                partBuffer = new ASNBuffer(bfc.getMaxSegmentSize());        //  temp buffer for one segment
                // The loop continues while the source buffer's reported size at the top of a pass
                // exceeds the maximum; a pass that finds it at or below the maximum writes that
                // remainder and sets remaining to 0, which ends the loop. Example: maximum 400 and
                // a reported 900 write 400 bytes at the start offset and move the offset up by
                // 400.
                remaining = buffer.getBufferSize();
                if(remaining > bfc.getMaxSegmentSize())
                    size = bfc.getMaxSegmentSize();
                else {
                    size = remaining;
                    remaining = 0;
                }
                try {
                    partBuffer.writeBytes(buffer.readBytes(size), 0, size);
                } catch(CommException e) {
                    String baseMsg = "Can't create partial buffer to write: (" + bfc.whoIs() + ") ";
                    standardExceptionProcess(baseMsg, e, true);
                }
                writeSegment(bfc, offset, partBuffer);
                if(bfc.getConnectSession() != null)
                    bfc.getConnectSession().reset();
                offset += size;
            } while (remaining > 0);
        } else
            writeSegment(bfc, offset, buffer);
    }

    /**
     * Wraps a single atomic stream write at the given offset, logging and rethrowing a failure
     * with the container's identity.
     */
    private void writeSegment(BACnetFileContainer bfc, int offset, Buffer buffer) throws CommException {
        try {
            client.writeAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, buffer);
        } catch(CommException e) {
            String baseMsg = "Write Segment (" + bfc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }

    /**
     * Sends the container's state and password to the device and clears the container's buffer, as
     * no reply data is kept.
     */
    private void processReinitializeDevice(CJServiceRequest request) throws CommException {
        BACnetRemoteDeviceMgtContainer container = (BACnetRemoteDeviceMgtContainer)request.getArgs();
        try {
            client.reinitializeDevice(container.getDevid(), container.getState(), container.getPassword());
            container.setBuffer(null);
        } catch(CommException e) {
            String msg = "Reinitialize Device (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Creates the file object with the container's object id, size and name, and stores the
     * client's reply buffer in the container.
     */
    private void processCreateFileObject(CJServiceRequest request) throws CommException {
        BACnetFileContainer container = (BACnetFileContainer)request.getArgs();
        try {
            Buffer result = client.createFileObject(container.getDevid(), container.getObjid(), container.getSize(), container.getName());
            container.setBuffer(result);
        } catch(CommException e) {
            String msg = "Create File Object (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Deletes the container's object and clears its buffer on success.
     */
    private void processDeleteObject(CJServiceRequest request) throws CommException {
        BACnetContainer container = (BACnetContainer)request.getArgs();
        try {
            client.deleteObject(container.getDevid(), container.getObjid());
            container.setBuffer(null);
        } catch(CommException e) {
            String msg = "Delete Object (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Passes the process id, event state, time stamp, source and acknowledgment time together with
     * the container's character encoding.
     */
    private void processAckAlarm(CJServiceRequest request) throws CommException {
        BACnetAckAlarmContainer container = (BACnetAckAlarmContainer)request.getArgs();
        byte encoding = container.getCharEncoding();
        try{
            client.acknowledgeAlarm(container.getDevid(), container.getObjid(),
                    container.getProcessIdentifier(), container.getEventState(), container.getTimeStamp(),
                    container.getSource(), container.getTimeOfAck(), encoding);
        } catch(CommException e) {
            // errors with reason (5, 14) are ignored
            if(e.getReason() != BACnetException.buildReason((short)5, (short)14)) {
                // Any other reason is logged and rethrown; a failure with reason (5, 14) returns
                // normally, exactly as a successful acknowledgment does.
                String baseMsg = "Ack Alarm (" + container.whoIs() + ") ";
                standardExceptionProcess(baseMsg, e, true);
            }
        }
    }

    /**
     * Builds the timestamp in the container's time zone before any check, then sends time
     * synchronization either by device id or, when the device id is -1, by network and MAC.
     * Example: net -1 with a MAC, or a net with a null MAC, still goes out; only net -1 together
     * with a null MAC is rejected.
     */
    private void processSetTime(CJServiceRequest request) throws CommException {
        String msg;
        BACnetException be;
        BACnetTimeSyncContainer container = (BACnetTimeSyncContainer)request.getArgs();
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(container.getTimeZone());

        try {
            if(container.getDevid() == -1) {
                // without a device id, a network or MAC address is required
                if ((container.getNet() == -1) && (container.getMac() == null)) {
                    msg = "Invalid deviceId (" + container.getDevid() + ") or Invalid net and mac (" + container.getNet() + ":" + container.getMac() + ")";
                    be = new BACnetException((short)0x66, msg);
                    throw be;
                }
                if (trace.general) trace.info("Sending time sync for network = " + container.getNet() + ", mac address = " + container.getMac() + ", time = " + timestamp);
                client.sendTimeSynchronization(container.getNet(), container.getMac(), timestamp);
                container.setBuffer(null);
            } else {
                if (trace.general) trace.info("Sending time sync for device = " + container.getDevid() + ", time = " + timestamp);
                client.sendTimeSynchronization(container.getDevid(), timestamp);
                container.setBuffer(null);
            }
        } catch(CommException e) {
            // The BACnetException thrown above for missing addressing lands in this same catch, so
            // it is also logged as a failed set time and rethrown.
            msg = "Set Time failed. ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Builds a hex listing of an atomic read reply: end-of-file flag, start position and octet
     * data. readSegment calls it on every segment, but the text is logged only at detail level. A
     * decode failure is swallowed and whatever text was built so far, possibly empty, is logged.
     */
    private void dumpFileResult(Buffer buffer) {
        String valuestr = "";
        ASNBuffer asnbuffer = (ASNBuffer)buffer;
        try{
            boolean endOfFile = asnbuffer.decodeBoolean(-1);
            asnbuffer.decodeOpen(0);
            int startPosition = asnbuffer.decodeInteger(-1);
            valuestr = "EndOfFile = " + endOfFile + " startPosition = " + startPosition + " Value = ";
            byte octets[][] = new byte[1][];
            octets[0] = asnbuffer.decodeOctetString(-1);
            for(int i = 0 ; i < octets[0].length; i++) {
                // Masking with 0xff maps each byte to 0 to 255 without padding, so byte -1 prints
                // as ff rather than ffffffff and byte 10 prints as a.
                valuestr += Integer.toHexString(((int)octets[0][i]) & 0xff ) + " ";
            }
        } catch (CommException ex) {}
        if (trace.detail) trace.info(valuestr);
    }

    /**
     * Type codes 9, 4, 5 and 8 are each decoded as a single typed value; every other code,
     * including the -1 used by read range and private transfer, prints the whole array from
     * getData in hex. A decode failure leaves the string empty, and that empty string is still
     * logged.
     */
    private void dumpPropertyResult(int type, Object result) {
        String valuestr = "";
        ASNBuffer buffer = (ASNBuffer)result;
        try {
            switch(type) {
                case 9:     // enumerated
                    int evalue = buffer.decodeEnumerated(-1);
                    valuestr = "Value = " + evalue;
                    break;
                case 4:     // unsigned
                    int nvalue = buffer.decodeUnsigned(-1);
                    valuestr = "Value = " + nvalue;
                    break;
                case 5:     // real
                    float fvalue = buffer.decodeReal(-1);
                    valuestr = "Value = " + fvalue;
                    break;
                case 8:     // character string
                    String svalue = buffer.decodeCharacterString(-1);
                    valuestr = "Value = " + svalue;
                    break;
                default:
                    byte data[] = buffer.getData();
                    for(int i = 0 ; i < data.length; i++) {
                        // Same 0xff masking as the file dump, so each byte prints as one or two
                        // lowercase hex digits followed by a space.
                        valuestr += Integer.toHexString(((int)data[i]) & 0xff ) + " ";
                    }
                    break;
            }
        } catch (CommException ex) {}
        if (trace.detail) trace.info(valuestr);
    }

    /**
     * One trace per class; its general, detail and verbose flags gate every log call above.
     */
    private static final CJTrace trace = new CJTrace(BACnetClientThread.class);
}
