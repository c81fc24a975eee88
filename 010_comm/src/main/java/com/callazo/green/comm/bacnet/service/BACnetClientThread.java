/*
 * Runs one BACnet service request at a time for a request processor. processRequest numbers the
 * request, reports it to the status observable, and rejects it if it should no longer run. It then
 * may bind a MAC address and checks the target device for a dead mark before dispatching on the
 * request type to one handler. Each handler unpacks the request's argument container, calls the
 * BACnetClientHelper, and stores the reply Buffer back on that container or in the request's
 * results. CommExceptions pass through standardExceptionProcess, which traces, optionally logs,
 * and rethrows them. File transfers are cut into segments sized from the device's maximum APDU and
 * sent in batches to a BACnetFileTorrent constructed with this instance; the static globalNumber
 * counter is shared by all instances.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientException;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestCancelledException;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BACnetClientThread {
    /**
     * Its levels (on, general, verbose, detail) only gate diagnostic output; no request outcome
     * depends on them.
     */
    private static final CJTrace trace = new CJTrace(BACnetClientThread.class);

    /**
     * Read once at class load from the product property log.comm_errors, default true; when false,
     * single-property upload and read-property-multiple errors are not written to the debug error
     * log, but they are still rethrown.
     */
    private static boolean log_error_override = CJProduct.getBooleanProperty("log.comm_errors", true);


    /**
     * Supplies NetworkBindingParser and the address binding table, which are used only when a
     * request's container asks to use its MAC address.
     */
    private BACnetClientRequestProcessor processor;
    /**
     * Performs every network operation in this class; each handler turns one request into calls on
     * it.
     */
    private BACnetClientHelper client;
    /**
     * Receives progress text such as "Request: 7" and the MULTI start and end messages.
     */
    private ServiceStatusObservable status;


    /**
     * Static, so numbering runs across all instances; it is incremented once per processRequest
     * call, so a MULTI with three sub requests uses four numbers.
     */
    static int globalNumber = 0;

    public BACnetClientThread(BACnetClientRequestProcessor processor, ServiceStatusObservable status, BACnetClientHelper client) {
        this.processor = processor;
        this.client = client;
        this.status = status;
    }

    /**
     * Returns the same helper the handlers use, so callers can work on the shared client state.
     */
    public BACnetClientHelper getHelper() {
        return client;
    }

    /**
     * Returns 0 on success and reports every failure as an exception. The order matters: the
     * session check comes first so a closed session causes no binding or device check, and binding
     * happens before the dead check and the handler so the handler's client call sees it.
     */
    public int processRequest(BACnetServiceRequest r) throws CJException {

        // Pre-increment, so the first request handled gets number 1.
        r.setRequestNumber(++globalNumber);

        status.setStatus("Request: "+r.getRequestNumber());

        // Thrown before any binding, dead check or network call, so a request whose session has
        // closed does no work at all.
        if(!r.shouldExecute()) {
            throw new CJException("No need to run this upload request because my session is closed. "+r);
        }

        // neither MULTI (1) nor NULL (0) requests bind an address
        if( (r.getType() != 1) &&
            (r.getType() != CJServiceRequest.TYPE_NULL) &&
            (r.getArgs() instanceof BACnetContainer)) {
            BACnetContainer container = (BACnetContainer) r.getArgs();
            if(container != null && container.isUseMacAddress()) {
                // 47808 is the standard BACnet/IP UDP port; it is passed to the parser alongside
                // the container's MAC string, and the parser's net and MAC become the address
                // below.
                BACnetClientRequestProcessor.NetworkBindingParser parser = processor.new NetworkBindingParser(container.getMacAddress(), 47808);
                BACnetAddress addr = new BACnetAddress(parser.getNet(), parser.getMac());
                // Adds the device id to parsed-address binding to the processor's table before the
                // dead check and the handler run.
                processor.getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(container.getDevid(), addr), false);
            }
        }
        // A single container is checked directly; a list is checked through its first element
        // only.
        if(r.getArgs() instanceof BACnetContainer) {
            BACnetContainer container = (BACnetContainer)r.getArgs();
            // Throws CommDeadException when the client reports this device and object as dead,
            // which stops the request before any handler runs.
            checkForDead(container);
        }
        else if(r.getArgs() instanceof List && !((List)r.getArgs()).isEmpty()) {
            // An empty list skips this check, so the per-type size checks in the write and read
            // multiple handlers can reject it.
            Object test = ((List)r.getArgs()).get(0);
            // For a MULTI list the first sub request's arguments are cast to BACnetContainer; for
            // a list of containers the first container is used. Later elements are not checked
            // here, though MULTI sub requests are checked when processRequest runs on each of
            // them.
            if(test instanceof CJServiceRequest) {
                CJServiceRequest request = (CJServiceRequest)test;
                BACnetContainer container = (BACnetContainer)request.getArgs();
                checkForDead(container);
            }
            else if(test instanceof BACnetContainer) {
                BACnetContainer container = (BACnetContainer)test;
                checkForDead(container);
            }
        }

        // Each case maps one request type to one handler; a handler's result is placed on the
        // argument container or set on the request, and this method adds nothing to it.
        switch(r.getType()) {
            case CJServiceRequest.TYPE_NULL:{
                if(trace.detail) {
                    trace.info("NULL service request responds with SC_OK");
                }
                break;
            }
            case CJServiceRequest.TYPE_MULTI:
                processMulti(r);
                break;
            // Both upload cases share one handler; the boolean only decides whether a failure may
            // be written to the debug error log.
            case BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR:
                processUploadPropertyValue(r, false);
                break;
            case BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE:
                processUploadPropertyValue(r, true);
                break;
            case BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE:
                processDownloadPropertyValue(r);
                break;
            case BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE:
                processUploadFileValue(r);
                break;
            case BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE:
                processDownloadFileValue(r);
                break;
            case BACnetServiceRequest.TYPE_CREATE_FILE_OBJECT:
                processCreateFileObject(r);
                break;
            case BACnetServiceRequest.TYPE_DELETE_OBJECT:
                processDeleteObject(r);
                break;
            case BACnetServiceRequest.TYPE_ADD_LIST_ELEMENT:
                processAddListElement(r);
                break;
            case BACnetServiceRequest.TYPE_REMOVE_LIST_ELEMENT:
                processRemoveListElement(r);
                break;
			case BACnetServiceRequest.TYPE_READ_RANGE:
				processReadRange(r);
                break;
            case BACnetServiceRequest.TYPE_PRIVATE_TRANSFER:
                processPrivateTransfer(r);
                break;
            case BACnetServiceRequest.TYPE_WRITE_PROPERTY_MULTI:
                processWritePropertyMulti(r);
                break;
            // The boolean is passed straight to readPropertyMultiple as its fallback flag; both
            // cases otherwise behave the same.
            case BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI:
                processReadPropertyMulti(r, false);
                break;
            case BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI_FALLBACK:
                processReadPropertyMulti(r, true);
                break;
            case BACnetServiceRequest.TYPE_ENROLLMENT_SUMMARY:
                processEnrollmentSummary(r);
                break;
            case BACnetServiceRequest.TYPE_EVENT_INFORMATION:
                processEventInformation(r);
                break;
            case BACnetServiceRequest.TYPE_ALARM_SUMMARY:
                processAlarmSummary(r);
                break;
            case BACnetServiceRequest.TYPE_ACKNOWLEDGE_ALARM:
                processAckAlarm(r);
                break;
            case BACnetServiceRequest.TYPE_REINITIALIZE_DEVICE:
                processReinitializeDevice(r);
                break;
            case BACnetServiceRequest.TYPE_UTC_TIME_SYNCHRONIZATION:
                processSetUTCTime(r);
                break;
            case BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION:
                processSetTime(r);
                break;
            case BACnetServiceRequest.TYPE_DEVICE_INFORMATION:
                processDeviceInformation(r);
                break;
            case BACnetServiceRequest.TYPE_RNET_HOST_ID:
                processRnetHostId(r);
                break;
            case BACnetServiceRequest.TYPE_BXML:
                processBXML(r);
                break;
            case BACnetServiceRequest.TYPE_UPLOAD_GEN5_VALUES:
                processGen5ReadMultiple(r);
                break;
            case BACnetServiceRequest.TYPE_DOWNLOAD_GEN5_VALUES:
                processGen5WriteMultiple(r);
                break;
            case BACnetServiceRequest.TYPE_COLOR_PRIME_READ:
                 processColorPrimeRead(r);
                 break;
            default:
                // Reached only after the binding and dead checks have run, so an unknown type can
                // still have added an address binding.
                throw new CJException("Unknown request type for this service. Request was: "+r.getType());
            }

        // The return value carries no information; callers learn of failure only through
        // exceptions.
        return 0;
    }

    /**
     * This request goes through all of the content of a MULTI request and processes them one at a time. If
     * any of these requests fail, then the MULTI request is failed. Each sub request is finished or failed
     * individually and its callback is invoked.
     *
     * @param r Multiple request object that contains a list of other CJServiceRequests to process
     *
     * @throws CJException If there are sub requests that have failed
     */
    private void processMulti(CJServiceRequest r) throws CJException {
        status.setStatus("Processing MULTI request");
        boolean failure = false;
        // Each element is later cast to BACnetServiceRequest, so a list holding other
        // CJServiceRequest types fails with a ClassCastException, which is not caught here.
        List<CJServiceRequest> nextr = (List<CJServiceRequest>) r.getArgs();
        for(CJServiceRequest req: nextr){
            try {
                // Recursion through processRequest gives each sub request its own number, session
                // check, binding and dead check, and lets a sub request be a MULTI itself.
                processRequest((BACnetServiceRequest)req);

                // Reached only when processRequest returned without throwing.
                req.setFinished();
            } catch (CJException e) {
                // guess we failed...
                req.setResultFailure(e);
                // Only CJException is caught; a RuntimeException escapes the loop and later sub
                // requests are neither processed nor called back.
                failure = true;
            }
            // Runs for each processed sub request whether it finished or failed, before the next
            // one starts.
            req.doCallback();
        }
        status.setStatus("Done processing MULTI request");
        // Thrown only after every sub request has been tried, so one failure does not stop the
        // rest.
        if(failure) {
            throw new CJException("One or more requests failed. See individual requests for more information. ");
        }
    }

    /**
     * Reads a Gen5 property group set through a confirmed private transfer, passing the
     * container's reuse state and saved request, and stores the reply buffer on the container.
     */
    private void processGen5ReadMultiple(CJServiceRequest request) throws CommException {
        BACnetGen5Container container = (BACnetGen5Container)request.getArgs();
        if(trace.verbose){
            trace.info("Upload propertyValue for "+ container);
        }

        Buffer result;
        try {
            result = client.confirmedGen5PrivateTransferRead(container.getDevid(),
                    container.getPropertyGroupSet().getId(), container.getPropertyGroupSet().getPropertyGroups(),
                    container.getReuseState(), container.saveRequest());

            if(trace.detail){
                // The dump decodes from the buffer, so it works on a clone and leaves the stored
                // result untouched.
                Buffer tmpBuffer = (Buffer)result.clone();
                dumpPropertyResult(container.getType(), tmpBuffer);
            }

                // Set only on success; on failure the exception is rethrown and the container's
                // buffer is left as it was.
                container.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Could not upload Gen5 properties for (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true); // always log this one
        }

    }
    /**
     * Writes the container's property group set through a Gen5 private transfer and stores
     * whatever buffer the client returns on the container.
     */
    private void processGen5WriteMultiple(CJServiceRequest request) throws CommException {
        BACnetGen5Container container = (BACnetGen5Container)request.getArgs();
        if(trace.verbose){
            trace.info("Download propertyValues for "+ container);
        }
        Buffer result;
        try {
            result = client.confirmedGen5PrivateTransferWrite(container.getDevid(), container.getPropertyGroupSet());

            container.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Could not download Gen5 properties for (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true); // always log this one
        }


    }
    /**
     * No container and no try block: the host id goes into the request's results, and a
     * CommException reaches the caller without the standard trace or log.
     */
    private void processRnetHostId(CJServiceRequest r) throws CommException {
        RnetHost host = client.askHostId();

        r.setResults(host);
    }

    /**
     * clearExpired runs on every call, even when container is null; only then is the dead check
     * made for the container's device and object.
     */
    private void checkForDead(BACnetContainer container) throws CommDeadException {
        client.clearExpired();
        if(container != null) {
            client.checkForDeadDeviceObject(container.getDevid(), container.getObjid());
        }
    }

    /**
     * Sends the container's buffer as the element to remove from the indexed property; nothing is
     * stored back on success.
     */
    private void processRemoveListElement(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer)r.getArgs();
        try {
            client.removeListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        }
        catch(CommException e) {
            String msg = "Remove list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * This request adds a list element.
     *
     * @param r A service request with arguments having to do with adding list elements
     * @throws CommException if the request fails
     */
    private void processAddListElement(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer pc = (BACnetPropertyContainer)r.getArgs();
        try {
            // Same arguments as removal: device, object, property, array index and the encoded
            // element buffer.
            client.addListElement(pc.getDevid(), pc.getObjid(), pc.getPropertyId(), pc.getIndex(), pc.getBuffer());
        }
        catch(CommException e ) {
            String msg = "Add list element error (" + pc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Allows us to write a new value to a list of properties
     *
     * @param r containing a request to write a property
     * @throws CommException if the request fails
     */
    private void processWritePropertyMulti(CJServiceRequest r) throws CommException {
        // Placeholders only; both are overwritten from the first list element before use.
        int devid = -1;
        int objid = -1;
        List containers = (List)r.getArgs();
        // An empty list is rejected locally with a BACnet reject, before any network traffic.
        if(containers.size() == 0) {
            throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to write was too small. ");
        }

        List<BACnetObjectPropertyContainer> newContainers = new ArrayList<BACnetObjectPropertyContainer>();
        // Accepts two forms: a flat list of BACnetPropertyContainer, which is grouped into
        // per-object containers here, or a list already made of BACnetObjectPropertyContainer,
        // which is passed on as is.
        if(containers.get(0) instanceof BACnetPropertyContainer) {
            BACnetPropertyContainer pc = (BACnetPropertyContainer)containers.get(0);
            devid = pc.getDevid();
            objid = pc.getObjid();
            // The device id of the first element is used for every group; device ids of later
            // elements are not read.
            BACnetObjectPropertyContainer pob = new BACnetObjectPropertyContainer(BACnet.intToString(devid), BACnet.intToString(objid));
            for(int i=0;i<containers.size();i++) {
                BACnetPropertyContainer pcv = (BACnetPropertyContainer)containers.get(i);
                try {
                    // Only consecutive entries with the same object id are merged: object ids A,
                    // A, B, A give three groups, [A, A], [B] and [A].
                    if(pcv.getObjid() == objid) {
                        pob.addValuePair(pcv);
                    }
                    else {
                        // A change of object id closes the current group and opens a new one for
                        // this entry.
                        newContainers.add(pob);
                        objid = pcv.getObjid();
                        pob = new BACnetObjectPropertyContainer(BACnet.intToString(devid), BACnet.intToString(objid));
                        pob.addValuePair(pcv);
                    }
                }
                catch (CJException e) {
                    // A value pair that cannot be added is printed and skipped; the loop continues
                    // with the next entry.
                    e.printStackTrace();
                }
            }
            // Closes the last group; the list is never empty here because the first element always
            // opens a group.
            newContainers.add(pob);
        }
        else {
            BACnetObjectPropertyContainer pob = (BACnetObjectPropertyContainer)containers.get(0);
            devid = pob.getDevid();
            objid = pob.getObjid();
            // Every element is assumed to be an object container; a mixed list fails when the
            // client uses it.
            newContainers.addAll(containers);
        }

		try {
			// All groups go to the device in one call.
			client.writePropertyMultiple(devid, newContainers);
		}
		catch(CommException e) {
			// In the flat form objid holds the last group's object id, in the other form the first
			// container's.
			String msg = "Write property Multiple error ( Dev=" + BACnet.intToDisplayString(devid) + " Obj=" + BACnet.intToDisplayString(objid) + ") ";
			standardExceptionProcess(msg, e, true);
		}
    }


    private void processReadPropertyMulti(CJServiceRequest r, boolean useFallback) throws CommException {
        List<BACnetMultiplePropertyContainer> mpc_list;
        // A single container is wrapped in a one-element list so the client call below has one
        // shape.
        if ( r.getArgs() instanceof List ) {
            mpc_list = (List<BACnetMultiplePropertyContainer>)r.getArgs();
        } else {
            BACnetMultiplePropertyContainer pc = (BACnetMultiplePropertyContainer)r.getArgs();
            mpc_list = new ArrayList<BACnetMultiplePropertyContainer>(1);
            mpc_list.add(pc);
        }
        if(mpc_list.size() == 0) {
            throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to read was too small. ");
        }

        // Only the first container receives the reply buffer, which carries the results for the
        // whole list.
        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);

        try {
            Buffer buffer = client.readPropertyMultiple(mpc_list, useFallback);
            mpc.setBuffer(buffer);
        }
        catch(CommException e) {
            String msg = "RPM error (" + mpc.whoIs() + ") ";
            // Logged only when the log.comm_errors property allows it; the exception is rethrown
            // either way.
            standardExceptionProcess(msg, e, log_error_override);
        }
    }

    private void processEnrollmentSummary(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer)r.getArgs();
        try {
			// The container's buffer goes out as the encoded request parameters and is replaced by
			// the reply on success.
			Buffer result = client.getEnrollmentSummary(bc.getDevid(),bc.getBuffer());
            bc.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Enrollment Summary error (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    private void processEventInformation(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer)r.getArgs();
        try {
            // Sent with the container's device and object id; the reply buffer replaces the
            // container's buffer.
            Buffer result = client.getEventInformation(bc.getDevid(),bc.getObjid());
            bc.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Event Information error (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    private void processAlarmSummary(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer)r.getArgs();
        try {
            // Only the device id is sent; the reply buffer is stored on the container.
            Buffer result = client.getAlarmSummary(bc.getDevid());
            bc.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Alarm Summary error (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    private void processBXML(CJServiceRequest r) throws CommException {
        BACnetContainer bc = (BACnetContainer)r.getArgs();
        try {
            // The container's buffer is the request body; the reply replaces it.
            Buffer result = client.bxmlRequest(bc.getDevid(), bc.getBuffer(), true);
            bc.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "BXML (" + bc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Immutable holder of a device id in string and int form, a program number and a type, all set
     * once by the constructor.
     */
    public static class FlatColorPrimeProgEntry {
        private String deviceIdStr;
        private int deviceId;
        private int progNumber;
        private int type;

        public FlatColorPrimeProgEntry(String deviceIdStr, int deviceId, int progNumber, int type) {
            this.deviceIdStr = deviceIdStr;
            this.deviceId = deviceId;
            this.progNumber = progNumber;
            this.type = type;
        }

        public String getDeviceIdStr() {
            return deviceIdStr;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public int getProgNumber() {
            return progNumber;
        }

        public int getType() {
            return type;
        }

    }

    private void processColorPrimeRead(CJServiceRequest r) throws CommException {
        BACnetColorPrimeReadContainer cc = (BACnetColorPrimeReadContainer)r.getArgs();
        Buffer result = null;
        try {
            Buffer buffer = cc.getBuffer();
            // The container's service number, request buffer and confirmed flag go straight to the
            // private transfer call.
            result = client.confirmedPrivateTransfer(cc.getDevid(), cc.getServiceNumber(), buffer, cc.confirmed);
            cc.setBuffer(result);
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)result.clone();
                // Type -1 matches no decoding case, so the dump prints the raw bytes in hex.
                dumpPropertyResult(-1, tmpBuffer);
            }
        }
        catch(CommException e) {
            String msg = "ProcessColorPrimeRead (" + cc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }

    }

    private void processPrivateTransfer(CJServiceRequest r) throws CommException {
        BACnetPTContainer cc = (BACnetPTContainer)r.getArgs();
        Buffer result = null;
        try {
            // Same flow as the color prime read, but the error message also carries the service
            // number.
            result = client.confirmedPrivateTransfer(cc.getDevid(), cc.getServiceNumber(), cc.getBuffer(), cc.confirmed);
            cc.setBuffer(result);
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        }
        catch(CommException e) {
            String msg = "Private Transfer (SN#="+cc.serviceNumber+") (" + cc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }

    }

    /**
     * Processes comm exceptions in a standard way. The exception and its stack trace are written to the trace
     * when general tracing is on. If logError is set, the baseMsg plus the exception message is written to the
     * BACnet debug error log, unless the device is temporarily disabled. The exception is always rethrown.
     *
     * @param baseMsg An assumed base message
     * @param e The exception that was received
     * @param logError boolean to know if we should log this error
     * @throws CommException Pass on the exception
     */
    protected void standardExceptionProcess(String baseMsg, CommException e, boolean logError) throws CommException {
        if(trace.general) {
            trace.error(baseMsg, e);
        }
            
        if(logError ) {
            String msg = baseMsg + e.getMessage();
            // The disabled-device case is found by its message text, so such errors are skipped in
            // the debug error log even when logError is true.
            boolean isDeadError = msg.contains("Device is temporarily disabled.");
            if(!isDeadError) {
                CommEnvironment.writeBACnetDebugError(msg, e);
            }
        }
        // The same exception object is rethrown, so every handler that calls this still fails to
        // its caller with the original reason.
        throw e;
    }

    private void processReadRange(CJServiceRequest r) throws CommException {
        BACnetReadRangeContainer brrc = (BACnetReadRangeContainer)r.getArgs();
        Buffer result = null;
        try {
            // Method 0 reads by position, 1 by time, 2 by time range, 3 by sequence, 4 through
            // readRangeByTimeNew; any other value, say 7, reads the range with no range parameters
            // at all.
            switch (brrc.getMethod()){
				case 0:
					result = client.readRangeByPosition(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(),
						brrc.getIndex(), brrc.getReferenceIndex(), brrc.getCount());
					break;
				case 1:
					result = client.readRangeByTime(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(),
						brrc.getIndex(), brrc.getReferenceDateTime(), brrc.getCount());
					break;
				case 2:
					result = client.readRangeTimeRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(),
						brrc.getIndex(), brrc.getBeginningDateTime(), brrc.getEndingDateTime());
					break;
				case 3:
					result = client.readRangeBySequence(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(),
						brrc.getIndex(), brrc.getReferenceIndex(), brrc.getCount());
					break;
				case 4:
					result = client.readRangeByTimeNew(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(),
						brrc.getIndex(), brrc.getReferenceDateTime(), brrc.getCount());
					break;
				default:
					result = client.readRange(brrc.getDevid(), brrc.getObjid(), brrc.getPropertyId(), brrc.getIndex());
			}

            // Stored before the dump, and the dump works on a clone, so tracing cannot change what
            // the caller gets.
            brrc.setBuffer(result);
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)result.clone();
                dumpPropertyResult(-1, tmpBuffer);
            }
        }
        catch(CommException e) {
            String msg = "Read Range (" + brrc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Upload a property
     *
     * @param r The request object containing the property object and information about it
     * @throws CommException if the request fails
     */
    private void processUploadPropertyValue(CJServiceRequest r, boolean logError) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer)r.getArgs();
        if(trace.verbose){
            trace.info("Upload propertyValue for "+ bpc);
        }
        Buffer result = null;
        try {
            // Index is passed as given; other handlers in this class pass -1 where no array index
            // is wanted.
            result = client.readProperty(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex());
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)result.clone();
                dumpPropertyResult(bpc.getType(), tmpBuffer);
            }
            // Set only when the read succeeds.
            bpc.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Could not upload Property " + bpc.getPropertyId() + " for (" + bpc.whoIs() + ") ";
            // logged only when the caller asks for it and the log.comm_errors property allows it
            standardExceptionProcess(msg, e, logError&log_error_override);
        }
    }

    /**
     * Download a property to the device.
     *
     * @param r containing a property
     * @throws CommException if the request fails
     */
    private void processDownloadPropertyValue(CJServiceRequest r) throws CommException {
        BACnetPropertyContainer bpc = (BACnetPropertyContainer)r.getArgs();
        try {
            // The container's buffer holds the encoded value, written at the container's priority.
            client.writeProperty(bpc.getDevid(), bpc.getObjid(), bpc.getPropertyId(), bpc.getIndex(), bpc.getPriority(), bpc.getBuffer());
        }
        catch(CommException e) {
            String msg = "Download Property (" + bpc.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * This method determines what the maximum size should be when reading or writing objects: the file size,
     * limited by what fits in the number of segments allowed at the remote device's maximum APDU.
     *
     * @param filesize The filesize
     * @param maxAPDU The maximum APDU they say they can accept
     * @param maxSegAccepted The maximum number of segments they say they can stand
     * @return The maximum size that this APDU is allowed to send.
     */
    private int getMaxRequestSize(int filesize, int maxAPDU, int maxSegAccepted) {
        // The device's accepted segment count is capped by the client's own limit, so a large
        // advertised count does not raise the size.
        int maxSegs = Math.min(maxSegAccepted, BACnetClientHelper.MAX_SEGMENTS_ALLOWED);
        // each segment loses 22 bytes of its APDU to overhead
        int calcMaxDueToSegmentRestrictions = (maxAPDU-22)*maxSegs;
        // Example: maxAPDU 480 and 4 segments give (480-22)*4 = 1832, so a 1000-byte file gives
        // 1000. A file size of -1 or a segment count of 0 yields -1 or 0, which callers must
        // handle.
        int maxSegmentSize = Math.min(calcMaxDueToSegmentRestrictions, filesize);

        if(trace.detail){
            trace.info("MaxRequestSize = "+maxSegmentSize);
        }
        return maxSegmentSize;
    }

    /**
     * Uploads a file value. The segments of the file are uploaded concurrently through a BACnetFileTorrent.
     * If the concurrency setting is set to 1, they are done sequentially.
     *
     * @param r containing a file object
     * @throws CommException if the upload fails
     */
    private void processUploadFileValue(CJServiceRequest r) throws CommException, CJServiceRequestCancelledException {
        // The start time is only taken when tracing is on, since it is used only for the rate
        // trace at the end.
        long sTime = 0;
        if(trace.on) { sTime = System.currentTimeMillis(); } 
        BACnetFileContainer bfc = (BACnetFileContainer) r.getArgs();
        if(trace.verbose){
            trace.info("Upload fileValue for "+ bfc);
        }

        // when the size is unknown, read the file size first so you can calculate
        // how to upload the file.
        int size = bfc.getSize();
        // offset is the position in the device's file; it advances by each segment's size below.
        int offset = bfc.getOffset();
        // Upper bound on the number of segment requests queued in one batch.
        int concurrentUploadRequests = bfc.getConcurrencySettings().getFileUploadConcurrency();

        // The size is fetched only when it is unknown (-1) and the upload starts at offset 0; with
        // any other offset a -1 size stays -1 and the segment loop below does not run.
        if(size == -1 && offset == 0){
            try {
                ASNBuffer buffer = (ASNBuffer)client.readProperty(bfc.getDevid(), bfc.getObjid(), BACnet.PROPID_FILE_SIZE, -1);
                if(buffer != null){
                    // The file size property is decoded as an unsigned value and replaces the -1.
                    size = buffer.decodeUnsigned(-1);
                }
                else {
                    // A null reply leaves size at -1, so nothing is uploaded and no exception is
                    // raised.
                    if(trace.general) { trace.error("problem getting file size"); }
                }
            }
            catch(CommException e) {
                String msg = "Can not get file size before uploading file (" + bfc.whoIs() + ")";
                standardExceptionProcess(msg, e, true);

            }
        }
        // Written back even when still -1, so the container records what this upload used.
        bfc.setSize(size);

        // Counts down the bytes still to be requested; the loop ends when it reaches 0.
        int remainingSize = size;

        // A negative value means the segment size has not been worked out yet for this container.
        int maxSegmentSize = bfc.getMaxSegmentSize();
        if(maxSegmentSize < 0){
            // get the maximum request size
            // if segmentation is not supported, then this the maxAPDU of the remote device and we should read
            // as much as possible.
            DeviceInfo deviceInfo = client.determinePathMaxAPDU(bfc.getDevid(), true);
            int maxAPDU = deviceInfo.getMaxAPDU();
            boolean segSupported = deviceInfo.isSegmentationSupported();
            if(segSupported){
                if(concurrentUploadRequests > 1){
                    // if concurrency is greater than one, then we want to make the max sizes == maxAPDU which means
                    // that we don't need to do multiple segment requests for any reason.
                    bfc.setMaxAPDUSize(maxAPDU);
                    // The container derives its segment size from the APDU size, so the value is
                    // read back instead of computed here.
                    maxSegmentSize = bfc.getMaxSegmentSize();
                }
                else {
                    // segmentation is allowed
                    maxSegmentSize = getMaxRequestSize(size, maxAPDU, deviceInfo.getMaxSegmentsAccepted());
                    // Stored on the container so a later transfer with the same container skips
                    // this calculation.
                    bfc.setMaxSegmentSize(maxSegmentSize);
                }
            }
            else {
                // segmentation is not allowed, the max request is the max APDU of the remote device
                // that way each read should get its part in one call
                bfc.setMaxAPDUSize(maxAPDU);
                // As in the concurrent case, the segment size comes from the container after the
                // APDU size is set.
                maxSegmentSize = bfc.getMaxSegmentSize();
            }

            if(trace.detail){
                trace.info("Calculated max size: "+maxSegmentSize+" Device Info: "+deviceInfo.getMaxAPDU()+" "+deviceInfo.getMaxSegmentsAccepted());
            }
        }

        // One torrent per file, given this instance; it carries out the queued segment requests
        // and records any exception they hit.
        BACnetFileTorrent singleDeviceTorrent = new BACnetFileTorrent(this);
        LinkedList<BACnetFileSegmentRequestResponse> concurrentSegmentQueueResponse = new LinkedList<BACnetFileSegmentRequestResponse>();
        // Guards against a zero or negative size, for example getMaxRequestSize returning 0 when
        // the device accepts no segments; the 400-byte fallback is local and not stored on the
        // container.
        if(maxSegmentSize <= 0){
            if(trace.on) {
                trace.error("maxSegmentSize is "+maxSegmentSize+".  Resetting to 400. FileContainer is: "+bfc);
            }
            maxSegmentSize = 400;
        }

        // Position of each segment in the assembled buffer; it starts at 0 while offset starts at
        // the container's file offset.
        int segmentStart = 0;
        while(remainingSize > 0){
            do {
                // Example: 1000 bytes with a 400-byte segment size give segments of 400, 400 and
                // 200; with concurrency 2 the first batch holds the first two and the second batch
                // the last.
                if(remainingSize <= maxSegmentSize){
                    size = remainingSize;
                    remainingSize = 0;
                }
                else {
                    size = maxSegmentSize;
                    remainingSize -= size;
                }
                concurrentSegmentQueueResponse.add(new BACnetFileSegmentRequestResponse(BACnetFileSegmentRequestResponse.FileOperation.upload, offset, size, segmentStart, bfc));
                segmentStart += size;
                offset += size;
            } while((remainingSize > 0) && concurrentSegmentQueueResponse.size() < concurrentUploadRequests);
            // Waiting for all responses before building the next batch keeps at most one batch in
            // flight.
            singleDeviceTorrent.submit(concurrentSegmentQueueResponse);
            singleDeviceTorrent.waitForSegmentResponses();

            // A CommException from any segment is thrown before a runtime exception, and both end
            // the upload at the first failed batch.
            if(singleDeviceTorrent.getCommException() != null){
                throw singleDeviceTorrent.getCommException();
            }
            if(singleDeviceTorrent.getRtException() != null){
                throw singleDeviceTorrent.getRtException();
            }
            // Cancellation is checked only between batches, so the batch in flight finishes first.
            if(r.hasBeenCancelled()) {
                throw new CJServiceRequestCancelledException("Uploading of file object (" + BACnet.intToDisplayString(bfc.getDevid()) + "," + BACnet.intToDisplayString(bfc.getObjid()) + ") has been cancelled");
            }
        }

        // The end-of-file flag is taken from the torrent after the last batch, not decoded here.
        bfc.setEndOfFile(singleDeviceTorrent.isEndOfFile());
        if(trace.on && (bfc.getBuffer() != null)){
            long uploadTime = System.currentTimeMillis()-sTime;
            long uploadRate = 0;
            if(uploadTime != 0){
                // Bytes*8*1000 over msecs*1024 gives kilobits per second: 102400 bytes in 800 ms
                // give 819200000 / 819200 = 1000 Kbps.
                uploadRate = ((bfc.getBuffer().getData().length)*8*1000L)/(uploadTime*1024L);
            }
            trace.info("Time to upload file object ("+bfc.getObjid()+") from device ("+bfc.getDevid()+"): "+
                (System.currentTimeMillis()-sTime)+" msecs. "+"Uploaded file size: "+bfc.getBuffer().getData().length+" bytes, upload rate: "+uploadRate+" Kbps."+" Threads:"+concurrentUploadRequests);
        }
    }

    /**
     * Reads one stream segment and decodes the AtomicReadFile acknowledgement: end-of-file flag,
     * then the stream-access block with its start position and octet string.
     */
    private boolean readSegment(BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {
        boolean endOfFile = false;

        if(trace.verbose){
            trace.info("Reading segmnet: "+bfc+" offset="+offset+" size="+size+" segmentStart="+segmentStart);
        }
        try {
            ASNBuffer buffer = (ASNBuffer)client.readAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, size);
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)buffer.clone();
                dumpFileResult(tmpBuffer);
            }
            // The end-of-file flag is the first item of the reply and is returned to the caller.
            endOfFile = buffer.decodeBoolean(-1);
            if(buffer.isContext(1)) {
                // Context tag 1 marks record access; only the stream form, opened with tag 0, is
                // handled.
                throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
            }
            buffer.decodeOpen(0);
            // The start position in the reply is decoded and dropped; segmentStart decides where
            // the data goes.
            buffer.decodeInteger(-1);

            // Returns the octet count, which is passed to addBuffer together with the buffer.
            int bytesRead = buffer.decodeOctetStringOpen(-1);

            // A short read is only traced; the bytes that came back are still added.
            if((bytesRead != size) && trace.detail) {
                trace.info("WARNING: number of bytes read not equal to what was requested");
            }

            // segmentStart places the data in the container's assembled buffer, so segments may
            // arrive in any order.
            bfc.addBuffer(buffer, bytesRead, endOfFile, segmentStart);
        }
        catch(CommException e) {
            String baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return endOfFile;
    }

    /**
     * Network half of readSegment: it only fetches the reply; processSegment does the decoding, so
     * calling the two in that order matches readSegment.
     */
    protected final ASNBuffer baseReadSegment(BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {
        ASNBuffer buffer = null;
        if(trace.verbose){
            trace.info("Reading segmnet: "+bfc+" offset="+offset+" size="+size+" segmentStart="+segmentStart);
        }
        try {
            buffer = (ASNBuffer)client.readAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, size);
        }
        catch(CommException e) {
            String baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return buffer;
    }

    /**
     * Decoding half of readSegment; offset and size are used only for the short-read trace and the
     * error message.
     */
    protected final boolean processSegment(ASNBuffer buffer, BACnetFileContainer bfc, int offset, int size, int segmentStart) throws CommException {

        boolean endOfFile = false;
        try {
            if(trace.detail) {
                Buffer tmpBuffer = (Buffer)buffer.clone();
                dumpFileResult(tmpBuffer);
            }
            endOfFile = buffer.decodeBoolean(-1);
            if(buffer.isContext(1)) {
                throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
            }
            buffer.decodeOpen(0);
            buffer.decodeInteger(-1);

            int bytesRead = buffer.decodeOctetStringOpen(-1);

            if((bytesRead != size) && trace.detail) {
                trace.info("WARNING: number of bytes read not equal to what was requested");
            }

            bfc.addBuffer(buffer, bytesRead, endOfFile, segmentStart);
        }
        catch(CommException e) {
            String baseMsg = "Read Segment (" + bfc.whoIs() + " Offset: " + offset + " Size: " + size + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }

        return endOfFile;
    }

    /**
     * Download a file value to a device. Devices use offset to store to different locations on the device.
     *
     * Several writeAtomicStreamFile requests are issued concurrently so that the remote device doesn't
     * have to wait for another request prior to responding to the one currently being processed.
     *
     * @param r request containing file data
     * @throws CommException if the download fails
     */
    private void processDownloadFileValue(CJServiceRequest r) throws CommException {

        long sTime = 0;
        if(trace.on) { sTime = System.currentTimeMillis(); }
        BACnetFileContainer bfc = (BACnetFileContainer) r.getArgs();
        // The device file offset where the first segment is written; it advances by each segment's
        // size.
        int offsetToWriteAt = bfc.getOffset();
        // Upper bound on the number of write requests queued in one batch.
        int concurrentDownloadRequests = bfc.getConcurrencySettings().getFileDownloadConcurrency();

        // Zero or negative means the segment size has not been set for this container, so it is
        // worked out from the device's APDU.
        if(bfc.getMaxSegmentSize() <= 0) {
            DeviceInfo deviceInfo = client.determinePathMaxAPDU(bfc.getDevid(), true);
            int maxAPDUAllowed = deviceInfo.getMaxAPDU();
            boolean segSupported = deviceInfo.isSegmentationSupported();
            if(segSupported){
                if(concurrentDownloadRequests > 1){
                    // If concurrency is greater than one, then we want to make the max sizes == maxAPDU
                    // which means that we don't need to do multiple segment requests for any reason.
                    bfc.setMaxAPDUSize(maxAPDUAllowed);
                }
                else {
                    // The whole buffer size stands in for the file size, so a small file gets one
                    // segment of its own size.
                    int maxsegsize = getMaxRequestSize(bfc.getBuffer().getBufferSize(), maxAPDUAllowed, deviceInfo.getMaxSegmentsAccepted());
                    bfc.setMaxSegmentSize(maxsegsize);
                }
            }
            else {
                bfc.setMaxAPDUSize(maxAPDUAllowed);
            }
        }

        BACnetFileTorrent singleDeviceTorrent = new BACnetFileTorrent(this);
        LinkedList<BACnetFileSegmentRequestResponse> concurrentSegmentQueueResponse = new LinkedList<BACnetFileSegmentRequestResponse>();

        // The total buffer size is what gets written, split into segments below.
        int remaining = bfc.getBuffer().getBufferSize();
        int sizeToWrite = 0;
        // Segments are taken from the buffer starting at its read cursor.
        int segmentStart = bfc.getBuffer().getReadCursor();
        int bytesWritten = 0;

        // stops the loop when a pass makes no progress
        int saveRemaining = 0;

        // Ends when nothing is left or a pass left remaining unchanged; with a segment size of 0 a
        // pass writes nothing and this check stops the loop.
        while((remaining > 0) && (saveRemaining != remaining)){
            saveRemaining = remaining;
            do {
                // Example: 1000 bytes with a 400-byte segment size give segments of 400, 400 and
                // 200, at file offsets offset, offset+400 and offset+800.
                if(remaining > bfc.getMaxSegmentSize()){
                    sizeToWrite = bfc.getMaxSegmentSize();
                }
                else {
                    sizeToWrite = remaining;
                    remaining = 0;
                }
                concurrentSegmentQueueResponse.add(new BACnetFileSegmentRequestResponse(BACnetFileSegmentRequestResponse.FileOperation.download, offsetToWriteAt, sizeToWrite, segmentStart, bfc));
                segmentStart += sizeToWrite;
                offsetToWriteAt += sizeToWrite;
                remaining -= sizeToWrite;
                // Counts bytes queued for writing and feeds only the rate trace.
                bytesWritten += sizeToWrite;
            } while((remaining > 0) && concurrentSegmentQueueResponse.size() < concurrentDownloadRequests);

            // The batch is submitted and fully awaited before the next one is built, so writes
            // from different batches never overlap.
            singleDeviceTorrent.submit(concurrentSegmentQueueResponse);
            singleDeviceTorrent.waitForSegmentResponses();

            // Checked after each batch; the first error stops the download with no further writes.
            if(singleDeviceTorrent.getCommException() != null){
                throw singleDeviceTorrent.getCommException();
            }
            if(singleDeviceTorrent.getRtException() != null){
                throw singleDeviceTorrent.getRtException();
            }
        }

        if(trace.on && (bfc.getBuffer() != null)){
            long downloadTime = System.currentTimeMillis()-sTime;
            long downloadRate = 0;
            if(downloadTime != 0){
                // Same kilobits-per-second formula as the upload trace, using the queued byte
                // count.
                downloadRate = ((bytesWritten)*8*1000L)/(downloadTime*1024L);
            }
            trace.info("Time to download file object ("+bfc.getObjid()+") from device ("+bfc.getDevid()+"): "+
                (System.currentTimeMillis()-sTime)+" msecs. "+"Downloaded file size: "+bytesWritten+" bytes, upload rate: "+downloadRate+" Kbps."+" Threads:"+concurrentDownloadRequests);
        }

        // Only traced; the method still returns normally to its caller.
        if(remaining > 0){
            trace.error("We did not write all of the file ("+bfc.getObjid()+") due to issues in our loop logic.  Remaining="+remaining+" SizeToWrite="+sizeToWrite+".  Download is probably invalid.");
        }
    }


    /**
     * Writes one buffer at the given file offset; a failure is traced, logged and rethrown through
     * standardExceptionProcess.
     */
    protected void writeSegment(BACnetFileContainer bfc, int offset, Buffer buffer) throws CommException {
        try {
            client.writeAtomicStreamFile(bfc.getDevid(), bfc.getObjid(), offset, buffer);
        }
        catch(CommException e) {
            String baseMsg = "Write Segment (" + bfc.whoIs() + ") ";
            standardExceptionProcess(baseMsg, e, true);
        }
    }
    /**
     * Issues a reinitialize device command to the device
     * @param r Request object containing a device ID
     * @throws CommException if the request fails
     */
    private void processReinitializeDevice(CJServiceRequest r) throws CommException {
        BACnetRemoteDeviceMgtContainer container = (BACnetRemoteDeviceMgtContainer)r.getArgs();
        try {
        	// Sends the container's reinitialize state and password; the container's buffer is
        	// cleared on success since the service returns no data.
        	client.reinitializeDevice(container.getDevid(), container.getState(), container.getPassword());
            container.setBuffer(null);
        }
        catch(CommException e) {
            String msg = "Reinitialize Device (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Creates a file object on the device.
     *
     * @param r Request object containing file create information
     * @throws CommException if the request fails
     */
    private void processCreateFileObject(CJServiceRequest r) throws CommException {
        BACnetFileContainer container = (BACnetFileContainer)r.getArgs();
        try {
            // Size, name, description and file time come from the container; the client's reply
            // buffer is stored back on it.
            Buffer result = client.createFileObject(container.getDevid(), container.getObjid(), container.getSize(), container.getName(), container.getDescription(), container.getFileTime());
            container.setBuffer(result);
        }
        catch(CommException e) {
            String msg = "Create File Object (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Deletes an object on the device referenced in this request object
     *
     * @param r Request object containing a devid and an objid
     * @throws CommException if the request fails
     */
    private void processDeleteObject(CJServiceRequest r) throws CommException {
        BACnetContainer container = (BACnetContainer)r.getArgs();
        try {
            // The buffer is cleared on success since a delete returns no data.
            client.deleteObject(container.getDevid(), container.getObjid());
            container.setBuffer(null);
        }
        catch(CommException e) {
            String msg = "Delete Object (" + container.whoIs() + ") ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Acknowledges an alarm.
     *
     * @param r Request containing a lot of information prepared for this case
     * @throws CommException if the request fails
     */
    private void processAckAlarm(CJServiceRequest r) throws CommException {
        BACnetAckAlarmContainer container = (BACnetAckAlarmContainer)r.getArgs();
        // The character encoding is passed with the acknowledgement so the client can encode the
        // source string.
        byte encoding = container.getCharEncoding();
        try {
            client.acknowledgeAlarm(container.getDevid(), container.getObjid(), container.getProcessIdentifier(), container.getEventState(), container.getTimeStamp(), container.getSource(), container.getTimeOfAck(), encoding);
        }
        catch(CommException e) {
            // an invalid time stamp error is ignored
            if(e.getReason() != BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_TIME_STAMP)) {
                // Every other error is reported and rethrown as usual.
                String baseMsg = "Ack Alarm ("+container.whoIs()+") ";
                standardExceptionProcess(baseMsg, e, true);
            }
        }
    }

    /**
     * Sends a BACnet TimeSync message.
     *
     * @param r Request containing a time value to set
     * @throws CommException if the request fails
     */
    private void processSetTime(CJServiceRequest r) throws CommException {
        BACnetTimeSyncContainer container = (BACnetTimeSyncContainer)r.getArgs();
        // The time is taken from the container's time zone before any checks, so the value sent is
        // the current time in that zone.
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(container.getTimeZone());
        try {
            // A device id of -1 means addressing by network and MAC; a net of -1 with a null MAC
            // leaves no address, which is reported as invalid.
            if(container.getDevid() == -1) {
                if((container.getNet() == -1) && (container.getMac() == null)) {
                    String msg = "Invalid deviceId (" + container.getDevid() + ") or Invalid net and mac (" + container.getNet() + ":" + container.getMac() + ")";
                    BACnetClientException be = new BACnetClientException(BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID, msg);
                    throw be;
                }
                else {
                    if(trace.general) {
                        trace.info("Sending time sync for network = " + container.getNet() + ", mac address = " + container.getMac() + ", time = " + timestamp);
                    }
                }
                // Sent to the network and MAC address, not through a device id binding.
                client.sendTimeSynchronization(container.getNet(), container.getMac(), timestamp);
                container.setBuffer(null);
            }
            else {
                if(trace.general) {
                    trace.info("Sending time sync for device = " + container.getDevid() + ", time = " + timestamp);
                }
                // Sent to the device id, which the client resolves to an address.
                client.sendTimeSynchronization(container.getDevid(), timestamp);
                container.setBuffer(null);
             }
        }
        catch(CommException e) {
            String msg = "Set Time failed. ";
            standardExceptionProcess(msg, e, true);

        }
    }

    /**
     * Sends a BACnet UTCTime message.
     *
     * @param r Request containing a time value to set
     * @throws CommException if the request fails
     */
    private void processSetUTCTime(CJServiceRequest r) throws CommException {
        BACnetUTCTimeSyncContainer container = (BACnetUTCTimeSyncContainer)r.getArgs();
        // Same flow as processSetTime; only the client calls differ, and the error message is the
        // same.
        CJTimeStamp timestamp = CJTimeStamp.getDateAtTimeZone(container.getTimeZone());
        try {
            // A device id of -1 switches to network and MAC addressing; a net of -1 with a null
            // MAC is an invalid address.
            if(container.getDevid() == -1) {
                if((container.getNet() == -1) && (container.getMac() == null)) {
                    String msg = "Invalid deviceId (" + container.getDevid() + ") or Invalid net and mac (" + container.getNet() + ":" + container.getMac() + ")";
                    BACnetClientException be = new BACnetClientException(BACnetClientException.ClientReason.CLIENT_ADDRESS_INVALID, msg);
                    throw be;
                }
                else {
                    if(trace.general) {
                        trace.info("Sending time sync for network = " + container.getNet() + ", mac address = " + container.getMac() + ", time = " + timestamp);
                    }
                }
                client.sendUTCTimeSynchronization(container.getNet(), container.getMac(), timestamp);
                container.setBuffer(null);
            }
            else {
                if(trace.general) {
                    trace.info("Sending time sync for device = " + container.getDevid() + ", time = " + timestamp);
                }
                client.sendUTCTimeSynchronization(container.getDevid(), timestamp);
                container.setBuffer(null);
             }
        }
        catch(CommException e) {
            String msg = "Set Time failed. ";
            standardExceptionProcess(msg, e, true);
        }
    }

    /**
     * Gets device information from the communications service.
     *
     * @param r containing a devid, really
     */
    private void processDeviceInformation(CJServiceRequest r) {
        // The request argument is the bare device id, not a container.
        Integer devid = (Integer)r.getArgs();
        // The false flag differs from the file transfer paths, which call this with true.
        DeviceInfo myDeviceInfo = client.determinePathMaxAPDU(devid, false);
        // The DeviceInfo goes into the request's results; no exception is caught here.
        r.setResults(myDeviceInfo);
    }

    /**
     * Dumps results of file uploads to debug/trace.
     *
     * @param buffer data
     */
    private void dumpFileResult(Buffer buffer) {
        String valuestr ="";
        // The buffer must be an ASNBuffer; callers pass a clone so decoding here does not move the
        // original's position.
        ASNBuffer asnbuffer = (ASNBuffer) buffer;
        try {
            boolean endOfFile = asnbuffer.decodeBoolean(-1);
            asnbuffer.decodeOpen(0);
            int startPosition = asnbuffer.decodeInteger(-1);

            valuestr = "EndOfFile = " + endOfFile+" startPosition = "+ startPosition + " Value = ";
            // A one-element array holds the decoded octet string.
            byte[][] data = new byte[1][];
            data[0] =asnbuffer.decodeOctetString(-1);
            for(int i=0; i<data[0].length;i++){
                // Bytes are printed as unpadded hex, so 0x0a prints as "a".
                valuestr += Integer.toHexString(data[0][i] & 0x00ff) + " ";
            }
        }
        catch (CommException e) {
            // dump whatever was decoded so far
        }
        // The string is built regardless, but printed only at detail level.
        if(trace.detail){
            trace.info(valuestr);
        }
    }

    /**
     * Dumps results of uploads to debug/trace.
     *
     * @param type Symbolic type passed in through the Request object
     * @param result Data in an object
     */
    private void dumpPropertyResult(int type, Object result) {
        String valuestr = "";
        // Callers pass a clone, so the decoding here leaves the stored result unchanged.
        ASNBuffer buffer = (ASNBuffer) result;
        try {
            // Types 4, 5, 8 and 9 pick the unsigned, real, character string and enumerated
            // decoders; any other type, including the -1 passed by several handlers, gives a hex
            // dump.
            switch (type) {
                case 4:
                    int nvalue = buffer.decodeUnsigned(-1);
                    valuestr = "Value = " + nvalue ;
                    break;
                case 5:
                    float fvalue = buffer.decodeReal(-1);
                    valuestr = "Value = " + fvalue ;
                    break;
                case 8:
                    String svalue = buffer.decodeCharacterString(-1);
                    valuestr = "Value = " + svalue ;
                    break;
                case 9:
                    int evalue = buffer.decodeEnumerated(-1);
                    valuestr = "Value = " + evalue ;
                    break;
                default:
                    // Prints the buffer's whole data array, not only what follows the current
                    // position.
                    byte[] data = buffer.getData();
                    for(int i=0; i<data.length;i++){
                        valuestr += Integer.toHexString(data[i] & 0x00ff) + " ";
                    }
            }
        }
        catch (CommException e) {
            // dump whatever was decoded so far
        }
        // Text from a failed decode is still printed: the catch above leaves what was built so
        // far.
        if(trace.detail){
            trace.info(valuestr);
        }
    }

}
