/*
 * Carries out CMnet service requests for one protocol connection: processRequest refuses devices
 * on the helper's dead list, then dispatches by type to a private handler that resolves the
 * site/gateway binding, calls the helper and stores any result on the request's container, or on
 * the request itself for memory dumps and direct-network checks. initialize must run first, since
 * it creates the CMnetClientHelper used by the handlers, the dead-list methods and
 * accessPortEnabled. Downloads larger than one segment are split by writeViaSegmentation, which
 * hands each chunk to an IWriteSegment strategy. Memory images stream through the static
 * downloadS19. Handler failures pass through markError, so processRequest either returns 0 or
 * throws.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddressBinding;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetClientHelper;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * class that processes CMnet service requests. This class understands
 * service request types and uses a CMnetClientHelper to drive lower level comm.
 */
public class CMnetClientRequestProcessor implements RequestProcessor<CMnetServiceRequest> {
    /**
     * The trace flags (on, general, detail) gate the log calls throughout this class, so each
     * message is written only at the level it is tested against.
     */
    private static final CJTrace trace = new CJTrace(CMnetClientRequestProcessor.class);
    private CMnetProtocol myProtocol = null;
    /**
     * Captured from the protocol once, at construction, and left null when the protocol is null;
     * every handler resolves its site/gateway binding through this cached device.
     */
    private CMnetDevice myDevice = null;
    /**
     * Stays null until initialize creates it, so initialize must precede processRequest,
     * enumDeadList, clearDeadList and accessPortEnabled.
     */
    private CMnetClientHelper helper = null;
    private boolean isIPConnection = false;
    /**
     * The default observer discards messages and reports an empty status, so the progress updates
     * in writeViaSegmentation and processDownloadMemory have a target before setStatusObserver is
     * called.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        @Override
        public void setStatus(String msg) {}

        public String getStatus() { return ""; }
    };

    /**
     * Only stores the protocol, its device and the IP flag; no helper is created here, which is
     * left to initialize.
     */
    public CMnetClientRequestProcessor(boolean isIP, CMnetProtocol protocol) {
        myProtocol = protocol;
        if (myProtocol != null)
            myDevice = myProtocol.getDevice();
        isIPConnection = isIP;
    }

    /**
     * get the device associated with this processor
     * @return device
     */
    public CMnetDevice getDevice() {
        // Unlike the handlers, which use myDevice captured at construction, this asks the protocol
        // for its device on every call and so needs a non-null protocol.
        return myProtocol.getDevice();
    }

    /**
     * if this processor is on an IP connection
     * @return true if ip
     */
    public boolean isIPConnection() {
        return isIPConnection;
    }

    /**
     * is the process start-able?
     * @return true if cmnet product is set.
     */
    public boolean isServiceStartable() {
        // Depends only on the product-wide protocol setting, not on anything held by this
        // instance.
        return CJProduct.doesCMnetProtocol();
    }

    /**
     * initialize the processor.
     */
    public void initialize() {
        if (trace.on)
            trace.info("Starting client processor.");
        // Each call builds a fresh helper bound to the same protocol, replacing any helper made by
        // an earlier call.
        helper = new  CMnetClientHelper(myProtocol);

    }

    /**
     * terminate the processor.
     */
    public void terminate() {}

    /**
     * set a place to write messages out of this processor
     * @param statusObserver   place to write messages to
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver) {
        // Replaces the default no-op observer; progress from segmented writes and memory downloads
        // is reported to whatever is set here.
        this.statusObserver = statusObserver;
    }

    /**
     * interface to wrap calls to helper for writing segment.
     */
    public interface IWriteSegment {
        /**
         * offset is the absolute device offset of the chunk; within writeViaSegmentation writeEnd
         * can be true only for the last chunk, and only when the container's write-end flag is
         * set.
         */
        public void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException;
    }

    /**
     * download an s19 file to a device
     * @param addressBinding    the device to download to
     * @param helper            the helper to use
     * @param cc                a memory container describing the module and device.
     * @param status            the place to push messages out of.
     * @throws CommException    if anything wrong occurs.
     */
    public static void downloadS19(CMnetAddressBinding addressBinding, CMnetClientHelper helper, CMnetMemoryContainer cc, ServiceStatusObservable status) throws CommException {
        S19FileReader fr;
        // The image is looked up as the container's file name plus ".s19" inside the container's
        // source directory.
        File s19file = new File(cc.getSource(), cc.getFileName() + ".s19");
        try {
            fr = new S19FileReader(s19file);
        } catch (FileNotFoundException e) {
            // A missing file is reported as a CMnetException tagged with the container's site and
            // gateway, before the net grab or any record is sent.
            CMnetException ex =  new CMnetException(CMnetException.ERROR_CMNET, cc.getSite(), cc.getGateway(), 0,0);
            ex.addInfo("File " + cc.getSource() + cc.getFileName() + ".s19 could not be found and opened.");
            throw ex;
        }

        // The file's byte length is the progress denominator and current adds each record's size,
        // so with a fileSize of 2000 and a current of 500 the status reads 25%.
        long fileSize = s19file.length();
        long current = 0;
        // Formats with at most two decimals and no padding, so 33.333 becomes "33.33" and 100.0
        // becomes "100".
        DecimalFormat df = new DecimalFormat("###.##");
        S19FileReader.S19Record record;

        try {
            record = fr.readRecord();
            // The property defaults to false, in which case the net is grabbed once here before
            // any record is sent; when true no grab is made here and the flag is passed to each
            // downloadMemory call instead.
            boolean doGrabForDownload = CJProduct.getBooleanProperty("cmnet.download.grabnet", false);
            if (!doGrabForDownload)
                helper.doGrabNet(addressBinding);
            while (record != null) {
                current += record.getSize();
                double complete = ((double) current / (double) fileSize) * 100;
                status.setStatus("Percent complete " + df.format(complete) + "%");
                // The connect session, when present, is reset once per record, the same way
                // writeViaSegmentation resets it once per chunk.
                if (cc.getConnectSession() != null)
                    cc.getConnectSession().reset();
                // Only type 1 records are sent to the module; every other record type still
                // advances the progress figure but writes nothing.
                if (record.type == 1) {
                    helper.downloadMemory(addressBinding, cc.getModule(), record.data, false, false, doGrabForDownload );
                }

                // A null record ends the loop, so an empty file sends nothing beyond the optional
                // net grab.
                record = fr.readRecord();
            }
        } catch (IOException ioe) {
            if (trace.general)
                trace.error("IOException while parsing S19 records. ", ioe);
            // An IOException from reading is traced and converted into a CMnetException carrying
            // the container description and the original message.
            throw new CMnetException("IOException while parsing s19 records for " + cc.toString() + " Exception: " + ioe.getMessage(), CMnetException.ERROR_CMNET);
        } finally {
            // The reader is closed whether the loop finishes, reading fails, or a helper call
            // throws.
            fr.close();
        }
    }

    /**
     * get the dead list
     * @return the list
     */
    public List enumDeadList() {
        // Returns whatever list the helper keeps of dead entries, untyped.
        return helper.enumAllDead();
    }

    /**
     * clear the the dead list
     */
    public void clearDeadList() {
        // After this, checkDeadList no longer refuses devices whose entries were cleared.
        helper.clearAllDead();
    }

    /**
     * Refuses a request when the exact module, or module 0 at the same site and gateway, is on the
     * helper's dead list; a match throws CommDeadException carrying the exception stored with that
     * entry, so the request never reaches the helper's send calls.
     */
    private void checkDeadList(int site, int gateway, int module) throws  CommException {
        int devId = CMnetClientHelper.makeDevId(site, gateway, module);
        DeviceObjectList.Data deadData = helper.findInTheDeadList(devId);
        if (deadData == null) {
            // Fallback to the module-0 entry, so one such entry blocks every module at that site
            // and gateway: with (3,7,12) absent but (3,7,0) listed, a request for module 12 still
            // throws.
            int devId2 = CMnetClientHelper.makeDevId(site, gateway, 0);
            deadData = helper.findInTheDeadList(devId2);
        }
        if (deadData != null) {
            String msg = "Device (" + site + "," + gateway + "," + module + ") is temporarily disabled. Check communications";
            throw new CommDeadException(msg, deadData.getException());
        }
    }

    /**
     * process the current command
     * @param r       the command to process
     * @return    0 if all is ok. throws a CJException if failure.
     * @throws CJException
     */
    public int processRequest(CMnetServiceRequest r) throws CJException {
        // Args are cast to CMnetContainer up front for the dead-list check; each handler casts
        // them again to its own container subtype.
        CMnetContainer container = (CMnetContainer)r.getArgs();
        // Requests flagged not to execute return 0 at once, before the dead-list check and without
        // touching the helper.
        if (!r.shouldExecute()) {
            return 0;
        }

        checkDeadList(container.getSite(), container.getGateway(), container.getModule());

        // The helper's saved data carries over only into an upload-parameter request; every other
        // type, including TYPE_NULL and unknown types, clears it first.
        if (r.getType() != CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE) {
            helper.clearSavedData();
        }

        switch (r.getType()) {
            // TYPE_NULL still goes through the dead-list check and the saved-data clear, but sends
            // nothing.
            case CJServiceRequest.TYPE_NULL: {
                if (trace.detail)
                    trace.info("NULL service request responds with SC_OK");
                break;
            }
            case CMnetServiceRequest.TYPE_UPLOAD_STATUS_VALUE:
                processUploadStatusValue(r);
                break;
            case CMnetServiceRequest.TYPE_DOWNLOAD_PARAMETER_VALUE:
                processDownloadParameterValue(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_TRENDS:
                processUploadTrends(r);
                break;
            case CMnetServiceRequest.TYPE_SET_TIME:
                processSetTime(r);
                break;
            case CMnetServiceRequest.TYPE_DOWNLOAD_SCHEDULES:
                processDownloadSchedules(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE:
                processUploadParameterValue(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_SCHEDULES:
                processUploadSchedules(r);
                break;
            case CMnetServiceRequest.TYPE_MODULE_STATUS:
                processModuleStatus(r);
                break;
            case CMnetServiceRequest.TYPE_DOWNLOAD_END:
                processDownloadEnd(r);
                break;
            case CMnetServiceRequest.TYPE_DOYOUHAVEALARMS:
                processDoYouHave(r);
                break;
            case CMnetServiceRequest.TYPE_WHOAREYOU:
                processWRU(r);
                break;
            case CMnetServiceRequest.TYPE_GETALARMS:
                processGetAlarms(r);
                break;
            case CMnetServiceRequest.TYPE_CLEARALARMS:
                processClearAlarms(r);
                break;
            case CMnetServiceRequest.TYPE_DOYOUHAVETRENDS:
                processDoYouHaveTrends(r);
                break;
            case CMnetServiceRequest.TYPE_GETTRENDS:
                processGetTrends(r);
                break;
            case CMnetServiceRequest.TYPE_CLEARTRENDS:
                processClearTrends(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_OLD_TRENDS:
                processUploadOldTrends(r);
                break;
            case CMnetServiceRequest.TYPE_GETCOLORPRIME:
                processGetColorPrime(r);
                break;
            case CMnetServiceRequest.TYPE_QUERY:
                processQuery(r);
                break;
            case CMnetServiceRequest.TYPE_ZAP:
                processZap(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_OSPACE:
                processUploadOSpace(r);
                break;
            case CMnetServiceRequest.TYPE_SET_GCM:
                processSetGCM(r);
                break;
            case CMnetServiceRequest.TYPE_UPLOAD_REPORT_STATUS:
                processUploadReportStatus(r);
                break;
            case CMnetServiceRequest.TYPE_DOWNLOAD_MEMORY:
                processDownloadMemory(r);
                break;
            case CMnetServiceRequest.TYPE_ERROR_FLAGS:
                processErrorFlags(r);
                break;
            case CMnetServiceRequest.TYPE_MEMORY_DUMP:
                processDumpMemory(r);
                break;
            case CMnetServiceRequest.TYPE_ECHO_OFF:
                processEchoOff(r);
                break;
            case CMnetServiceRequest.TYPE_DIRECT_NETWORK:
                processDN(r);
                break;
            // Unmatched types throw CJException only after the dead-list check and saved-data
            // clear have already run.
            default: {
                String msg = "Unknown Request Type for this service. " + r.getType();
                if (trace.detail)
                    trace.info(msg);
                throw new CJException(msg);
            }
        }
        // Reached only when the handler returned normally; every handler failure leaves through an
        // exception instead.
        return 0;
    }

    /**
     * return a string with socket info
     * @return good stuff
     */
    public String getSocketDetails() {
        // Only an IP data link can describe its socket; any other data link type gets a fixed
        // message.
        if (myProtocol.getDataLink() instanceof DataLinkIP)
            return ((DataLinkIP)myProtocol.getDataLink()).detailsAboutSocket();
        return "NO SOCKET associated with this datalink type.";
    }

    /**
     * get useful info on what is going on with this  processor
     * @return info that should help in a diagnosis
     */
     public String getDiagnosticInfo() {
        // Reports the data link's thread as the receive thread and the net layer's thread as the
        // processing thread, then appends socket details for IP links only.
        StringBuffer tmpStr=new StringBuffer();
        tmpStr.append("\n");
        tmpStr.append(" Receive thread is "+((myProtocol.getDataLink().isAlive())?"alive":"dead"));
        tmpStr.append("\n");
        tmpStr.append(" Processing thread is "+((myProtocol.getNetLayer().isAlive())?"alive":"dead"));
        tmpStr.append("\n");
        if(myProtocol.getDataLink() instanceof DataLinkIP){
            tmpStr.append(" Socket info is ");
            tmpStr.append(this.getSocketDetails());
        }
        return tmpStr.toString();
    }

    /**
     * get a string representation
     * @return designator for this processor
     */
    public String toString() {
        // Delegates to the protocol, so processors sharing one protocol print the same text.
        return myProtocol.toString();
    }

    /**
     * if the helper's access port is enabled.
     * @return true if enabled
     */
    public boolean accessPortEnabled() {
        // Reads the flag from the helper, so initialize must have run.
        return helper.getAccessPort();
    }

    /**
     * Uploads partial status for the container's module, fb, offset and size, and stores the
     * returned buffer on the container for the caller to read after processRequest returns.
     */
    private void processUploadStatusValue(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer)r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.uploadPartialStatus(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize());
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Upload Partial Status failed. " + cc.toString(), e);
        }
    }

    /**
     * Splits cc's buffer into chunks of segment size, read in order from the buffer, and writes
     * each chunk at a running offset that starts at cc.getOffset(). With 100 bytes, offset 0 and
     * a segment size of 32, the chunks are 32, 32, 32 and 4 bytes at offsets 0, 32, 64 and 96.
     */
    private void writeViaSegmentation(IWriteSegment writer, CMnetFileContainer cc) throws CommException {
        // offset tracks the absolute device position of the next chunk and advances by each
        // chunk's size after that chunk is written.
        int offset = cc.getOffset();
        CMnetBuffer partBuffer;
        final Buffer buffer = cc.getBuffer();
        // last becomes true on the pass that takes the final chunk; only that pass may carry the
        // end marker.
        boolean last = false;
        // fileSize is fixed at the buffer size seen before any reading and serves as the progress
        // denominator.
        int  fileSize = buffer.getBufferSize();
        DecimalFormat df = new DecimalFormat("###.##");
        int remaining;
        do {
            // Each chunk gets a new CMnetBuffer sized to one full segment, even when the final
            // chunk is shorter.
            partBuffer = new CMnetBuffer(cc.getSegmentSize());
            // remaining is re-read from the source buffer at the top of each pass; the loop can
            // end only on a pass that takes the else branch, which sets remaining to 0.
            remaining = buffer.getBufferSize();
            int size;
            // A buffer exactly one segment long takes the else branch and goes out as a single
            // final chunk, with the end marker if the container asks for one.
            if (remaining > cc.getSegmentSize()) {
                size = cc.getSegmentSize();
            } else {
                size = remaining;
                remaining = 0;
                last = true;
            }
            try {
                partBuffer.writeBytes(buffer.readBytes(size), 0, size);
            } catch (CommException e) {
                String msg = "Can't create partial buffer to write: " + cc.toString() + ". ";
                if (trace.general)
                    trace.error(msg, e);
                e.addInfo(msg);
                CommEnvironment.writeCMnetDebugError(msg + e, e);
                throw e;
            }
            // The end marker goes out only with the last chunk and only if the container asked for
            // it, so earlier chunks never close the download.
            boolean doWriteEnd = cc.getWriteEnd() && last;
            writer.writeSegment(offset, partBuffer, doWriteEnd);
            // On the last pass remaining is 0, so the final status always reads 100%.
            double complete = ((double) (fileSize - remaining) / (double) fileSize) * 100;
            statusObserver.setStatus("Percent complete " + df.format(complete) + "%");
            // The connect session, if any, is reset after every chunk that is written.
            if (cc.getConnectSession() != null)
                cc.getConnectSession().reset();
            offset += size;
        } while (remaining > 0);
    }
    
    /**
     * Writes each chunk as parameter data to the container's module and fb through the enclosing
     * processor's helper, passing the container's check-status flag with every chunk.
     */
    private class ParameterWriteSegment implements IWriteSegment {
        CMnetAddressBinding addressBinding;
        CMnetFileContainer cc;

        ParameterWriteSegment(CMnetAddressBinding addr, CMnetFileContainer cc) {
            this.addressBinding = addr;
            this.cc = cc;
        }

        public void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException {
            try {
                helper.downloadParameters(addressBinding, cc.getModule(), cc.getFb(), offset, buffer, writeEnd, cc.getCheckStatus());
            } catch (CommException e) {
                // Failures are annotated with the failing offset and rethrown as the same
                // exception, so the caller's markError adds its own message to it.
                if (trace.general)
                    trace.error("DownloadParameterValue Failed:" + e);
                e.addInfo("Failed to write to offset " + offset);
                throw e;
            }
        }
    }

    /**
     * Sends the download-end message for the module on its own, using the container's check-status
     * flag.
     */
    private void processDownloadEnd(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer)r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.sendDownloadEndHelper(addressBinding, cc.getModule(), cc.getCheckStatus());
        } catch (CommException e) {
            String msg = "Download End failed for " + cc.getAddress() + ": ";
            markError(r, msg, e);
        }
    }

    private void processDownloadParameterValue(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer)r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Same property as in downloadS19: when false (the default) the net is grabbed here
            // before writing, and when true this method makes no grab call.
            boolean doGrabForDownload = CJProduct.getBooleanProperty("cmnet.download.grabnet", false);
            if (!doGrabForDownload)
                helper.doGrabNet(addressBinding);
            IWriteSegment writer = new ParameterWriteSegment(addressBinding, cc);
            // Buffers larger than one segment go through writeViaSegmentation starting at
            // cc.getOffset(). Smaller ones are written in one call at cc.getOffset(), with the container's own
            // end flag.
            if (cc.getBuffer().getBufferSize() > cc.getSegmentSize()) {
                writeViaSegmentation(writer, cc);
            } else {
                writer.writeSegment(cc.getOffset(), cc.getBuffer(),cc.getWriteEnd());
            }

        } catch (CommException e) {
            markError(r, "Download Parameter Failed. " + cc.toString() + ": ", e);
        }
    }

    /**
     * The result is stored on the container; because processRequest skips the saved-data clear for
     * this type, the helper's saved data from the previous request is still present when this
     * upload runs.
     */
    private void processUploadParameterValue(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer)r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.uploadParameters(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize());
            cc.setBuffer(buffer);
        } catch (CommException e) {
            markError(r, "Upload Parameter failed for " + cc.toString(), e);
        }
    }

    private void processSetTime(CMnetServiceRequest r) throws CommException {
        CMnetTimeContainer cc = ((CMnetTimeContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The time is taken at the moment of the request in the container's time zone and sent
            // as a Julian date, a Julian time and the seconds field.
            CJTimeStamp ts = CJTimeStamp.getDateAtTimeZone(cc.getTimeZone());
            if (trace.detail)
                trace.info("Sending TimeSync request to " + cc.getAddress() + ". Time :" + ts.getDate());
            helper.sendTimeSync(addressBinding, ts.getDateAsJulian(), ts.getTimeAsJulian(), ts.getTimeContent().second);
        } catch (CommException e) {
            markError(r, "Set Time failed for " + cc.getAddress(), e);
        }
    }

    /**
     * Stores the schedules uploaded for the container's module and fb on the container.
     */
    private void processUploadSchedules(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.uploadSchedules(addressBinding, cc.getModule(), cc.getFb());
            cc.setBuffer(buffer);
        } catch (CommException e) {
            markError(r, "Upload Schedules failed for " + cc.getAddress(), e);
        }
    }

    /**
     * Building this writer overwrites the container's segment size and check-status flag from
     * product properties (defaults 32 and true), so any values the caller put there are replaced.
     */
    private class ScheduleWriteSegment implements IWriteSegment {
        CMnetAddressBinding addressBinding;
        CMnetFileContainer cc;

        ScheduleWriteSegment(CMnetAddressBinding addr, CMnetFileContainer cc) {
            this.addressBinding = addr;
            this.cc = cc;
            int segmentSize = CJProduct.getIntProperty("cmnet.schedule.segmentsize", 32);
            cc.setSegmentSize(segmentSize);  // hard set segment size
            boolean checkStatus = CJProduct.getBooleanProperty("cmnet.schedule.checkstatus", true);
            cc.setCheckStatus(checkStatus);  // hard set status check
            if (trace.general)
                trace.info("Segment size for schedule download is: " + cc.getSegmentSize());

        }

        public void writeSegment(int offset, Buffer buffer, boolean writeEnd) throws CommException {
            try {
                helper.downloadSchedules(addressBinding, cc.getModule(), cc.getFb(), offset, buffer,  writeEnd, cc.getCheckStatus());
            } catch (CommException e) {
                if (trace.general)
                    trace.error("Schedule Write Segment Failed:" + e);
                e.addInfo("Failed to write to offset " + offset);
                throw e;
            }
        }
    }

    private void processDownloadSchedules(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The writer must be built before the size test below, because its constructor sets
            // the segment size that test compares against; with the default of 32, a 40-byte
            // buffer is split into chunks of 32 and 8 bytes.
            IWriteSegment writer = new ScheduleWriteSegment(addressBinding, cc);
            if (cc.getBuffer().getBufferSize() > cc.getSegmentSize()) {
                // Split schedules still follow the container's write-end flag, since
                // writeViaSegmentation reads it for the last chunk.
                writeViaSegmentation(writer, cc);
            } else {
                // A schedule that fits in one segment is always written with the end marker,
                // whatever the container's write-end flag says, unlike the single-call parameter
                // path.
                writer.writeSegment(cc.getOffset(), cc.getBuffer(), true);
            }


        } catch (CommException e) {
            markError(r, "Download Schedules failed for " + cc.getAddress(), e);
        }

    }

    /**
     * Stores the module status buffer on the container.
     */
    private void processModuleStatus(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer buffer = helper.getModuleStatus(addressBinding, cc.getModule());
            cc.setBuffer(buffer);
        } catch (CommException e) {
            markError(r, "Module Status failed for " + cc.getAddress(), e);
        }
    }

    /**
     * Zaps the container's module; processDownloadMemory makes the same call before streaming an
     * image.
     */
    private void processZap(CMnetServiceRequest r) throws CommException {
        CMnetContainer cc = ((CMnetContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.zapModule(addressBinding, cc.getModule());
        } catch (CommException e) {
            markError(r, "Zap failed for " + cc.getAddress(), e);
        }
    }

    /**
     * This handler has no catch, so helper failures skip markError and reach the caller without
     * the extra trace, debug log and message; the on/off answer is set as the request's result
     * rather than on the container.
     */
    private void processDN(CMnetServiceRequest r) throws CommException {
        CMnetContainer cc = ((CMnetContainer) r.getArgs());
        CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
        boolean result;
        result = helper.usingDirectNetwork(addressBinding);
        r.setResults(result);
        if (trace.general)
            trace.info("Direct Network status is " + ((result) ? "on" : "off") + ".");
    }

    /**
     * The ACK/NAK answer is only traced; a NAK does not fail the request, only an exception does.
     */
    private void processEchoOff(CMnetServiceRequest r) throws CommException {
        CMnetContainer cc = ((CMnetContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            boolean answer = helper.echoOff(addressBinding);
            if (trace.general)
                trace.info("Echo off answer was " + ((answer) ? "ACK" : "NAK"));
        } catch (CommException e) {
            markError(r, "Echo Off failed to get a response. ", e);
        }
    }

    private void processWRU(CMnetServiceRequest r) throws CommException {
        CMnetWRUContainer cc = ((CMnetWRUContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result;
            try {
                result = helper.whoAreYou(addressBinding, false);
                cc.oldVersion = false;
            } catch (CommException e) {
                // retry with the old version of the WRU message
                helper.clearAllDead();
                result = helper.whoAreYou(addressBinding, true);
                // oldVersion tells the caller which message form got the answer; if the retry also
                // fails, the outer catch reports it.
                cc.oldVersion = true;
            }
            cc.setBuffer(result);

        } catch (CommException ex) {
            markError(r, "WRU Failed for " + cc.getAddress(), ex);
        }
    }

    /**
     * Clears the alarm buffer at the site/gateway binding; no module number is sent.
     */
    private void processClearAlarms(CMnetServiceRequest r) throws CommException {
        CMnetAlarmContainer cc = ((CMnetAlarmContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            helper.clearAlarmBuffer(addressBinding);
        } catch (CommException e) {
            markError(r, "Clear Alarms failed for " + cc.getAddress(), e);
        }
    }

    /**
     * Stores the alarms read at the binding on the container.
     */
    private void processGetAlarms(CMnetServiceRequest r) throws CommException {
        CMnetAlarmContainer cc = ((CMnetAlarmContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.getAlarms(addressBinding);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Get Alarms failed for " + cc.getAddress(), e);
        }
    }

    /**
     * Stores the helper's alarm-availability answer on the container.
     */
    private void processDoYouHave(CMnetServiceRequest r) throws CommException {
        CMnetAlarmContainer cc = ((CMnetAlarmContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = helper.doYouHaveAlarms(addressBinding);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "DoYouHave Alarms failed for " + cc.getAddress(), e);
        }
    }

    private void processUploadTrends(CMnetServiceRequest r) throws CommException {
        CMnetTrendContainer cc = (CMnetTrendContainer) r.getArgs();
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The container's exp and channel fields are passed straight to the helper along with
            // module and fb.
            Buffer result = helper.getModuleTrend(addressBinding, cc.getModule(), cc.getFb(), cc.exp, cc.channel);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Upload Trends Failed " + cc.getAddress(), e);
        }
    }

    private void processUploadOldTrends(CMnetServiceRequest r) throws CommException {
        CMnetOldTrendContainer cc = (CMnetOldTrendContainer) r.getArgs();
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The older trend upload takes only the module and fb, with no exp or channel.
            Buffer result = helper.getOldModuleTrend(addressBinding, cc.getModule(), cc.getFb());
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Upload Old Trends Failed for " + cc.getAddress(), e);
        }
    }

    private void processClearTrends(CMnetServiceRequest r) throws CommException {
        CMnetTrendEventContainer cc = ((CMnetTrendEventContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Clears the trend buffer at the site/gateway binding; no module number is sent.
            helper.clearTrendBuffer(addressBinding);
        } catch (CommException e) {
            markError(r, "Clear Trends failed for " + cc.getAddress(), e);
        }
    }

    private void processGetTrends(CMnetServiceRequest r) throws CommException {
        CMnetTrendEventContainer cc = ((CMnetTrendEventContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Stores the trends read at the binding on the container.
            Buffer result = helper.getTrends(addressBinding);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Get trends Failed for " + cc.getAddress(), e);
        }
    }

    private void processDoYouHaveTrends(CMnetServiceRequest r) throws CommException {
        CMnetTrendEventContainer cc = ((CMnetTrendEventContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Stores the helper's trend-availability answer on the container.
            Buffer result = helper.doYouHaveTrends(addressBinding);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "DoYouHaveTrends Failed for " + cc.getAddress(), e);
        }
    }

    private void processGetColorPrime(CMnetServiceRequest r) throws CommException {
        CMnetColorPrimeContainer cc = ((CMnetColorPrimeContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result = null;
            // A type matching none of the three cases leaves result null, and null is stored on
            // the container without any error.
            switch (cc.getType()) {
                case CMnetColorPrimeContainer.TYPE_BOTH:
                    result = helper.getColorAndPrime(addressBinding);
                    break;
                case CMnetColorPrimeContainer.TYPE_COLOR_ONLY:
                    result = helper.getColorForFb(addressBinding, cc.getModule(), cc.getFb());
                    break;
                case CMnetColorPrimeContainer.TYPE_PRIME_ONLY:
                    result = helper.getPrimeForFb(addressBinding, cc.getModule(), cc.getFb());
                    break;
            }
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Colors Failed for " + cc.getAddress(), e);
        }
    }

    private void processQuery(CMnetServiceRequest r) throws CommException {
        CMnetQueryContainer cc = ((CMnetQueryContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            Buffer result;
            // typeAlarms picks the alarm query; anything else queries trends, and both store their
            // result on the container.
            if (cc.typeAlarms())
                result = helper.getQueryAlarms(addressBinding);
            else
                result = helper.getQueryTrends(addressBinding);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Query alarms failed for " + cc.getAddress(), e);
        }
    }

    private void processUploadOSpace(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // This read uses the logic-page timeout from CMnetUtility, passed along with the
            // module, fb, offset and size.
            int timeout = CMnetUtility.getLogicPageTimeout();
            Buffer result = helper.getOSpace(addressBinding, cc.getModule(), cc.getFb(), cc.getOffset(), cc.getSize(), timeout);
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Reading OSpace failed " + cc.getAddress(), e);
        }
    }

    private void processUploadReportStatus(CMnetServiceRequest r) throws CommException {
        CMnetContainer cc = ((CMnetContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Stores the module's report-status buffer on the container.
            Buffer result = helper.uploadReportStatus(addressBinding, cc.getModule());
            cc.setBuffer(result);
        } catch (CommException e) {
            markError(r, "Reading Report Status failed for " + cc.getAddress(), e);
        }
    }

    private void processSetGCM(CMnetServiceRequest r) throws CommException {
        CMnetGCMContainer cc = ((CMnetGCMContainer)r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            boolean complete = helper.downloadGCM(addressBinding,  cc.getSystemName(), cc.getDeadTimeout(), cc.getMaxNet());
            // A false result from downloadGCM is turned into a CMnetException for the container's
            // site and gateway.
            if (!complete)
                throw new CMnetException(CMnetException.ERROR_CMNET, cc.getSite(), cc.getGateway(), 15, 1);
        } catch (CommException e) {
            markError(r, "Set GCM failed " + cc.getAddress() + " ", e);
        }
    }

    private void processDownloadMemory(CMnetServiceRequest r) throws CommException {
        CMnetMemoryContainer cc = ((CMnetMemoryContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // The steps run in a fixed order: halt and clear the module, zap it, wait 3 seconds,
            // then stream the S19 image, reporting each stage to the status observer.
            statusObserver.setStatus("Halting module " + cc.getAddress());
            helper.haltAndClear(addressBinding, cc.getModule());
            statusObserver.setStatus("Zapping module " + cc.getAddress());
            helper.zapModule(addressBinding, cc.getModule());
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) { }
            statusObserver.setStatus("Download Memory to " + cc.getAddress());
            // downloadS19 reports per-record progress to the same observer that receives the stage
            // messages.
            downloadS19(addressBinding, helper, cc, statusObserver);
            statusObserver.setStatus("Download Memory complete for " + cc.getAddress());
        } catch (CommException e) {
            // The failure is stored on the container as well, so the caller can read it there as
            // well as from the thrown exception.
            cc.setException(e);
            String msg = "Download Memory failed for " + cc.getAddress();
            statusObserver.setStatus(msg);
            markError(r, msg, e);
        }
    }

    private void processErrorFlags(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Reads one unit from a fixed address in the module rather than from the container's
            // offset, and stores the buffer on the container.
            Buffer buffer = helper.dumpMemory(addressBinding, cc.getModule(), 18382, 1);
            cc.setBuffer(buffer);
        } catch (CommException e) {
            markError(r, "Read Error Flags Failed " + cc.getAddress(), e);
        }
    }

    private void processDumpMemory(CMnetServiceRequest r) throws CommException {
        CMnetFileContainer cc = ((CMnetFileContainer) r.getArgs());
        try {
            CMnetAddressBinding addressBinding = myDevice.getBinding(cc.getSite(), cc.getGateway());
            // Reads one unit from the container's offset; unlike most handlers, the buffer is set
            // as the request's result, not on the container.
            Buffer buffer = helper.dumpMemory(addressBinding, cc.getModule(), cc.getOffset(), 1);
            r.setResults(buffer);
        } catch (CommException e) {
            markError(r, "Dump Memory Failed " + cc.getAddress(), e);
        }
    }

    /**
     * Always throws: the same exception is traced, written to the CMnet debug log and given msg as
     * extra info, so no handler continues past this call.
     */
    private void markError(CJServiceRequest r, String msg, CommException e) throws CommException {
        if (trace.general)
            trace.error(msg, e);
        CommEnvironment.writeCMnetDebugError(msg, e);
        e.addInfo(msg);
        throw e;
    }
}
