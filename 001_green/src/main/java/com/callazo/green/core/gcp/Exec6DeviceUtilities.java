package com.callazo.green.core.gcp;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetMemoryContainer;
import com.callazo.green.comm.cmnet.service.CMnetReportStatusContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetTimeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.TimeSyncService;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

/**
 * Here are the device utilities that we need for Exec6
 */
public class Exec6DeviceUtilities {
    private final static CJTrace trace = new CJTrace(Exec6DeviceUtilities.class);

    /**
     * Taken from the connection at construction; setTime and zapModule throw if it is null.
     */
    private CJService commService;
    private TuningParameter doSyncTimeout;

    public Exec6DeviceUtilities(Connection connection) {
        this.commService = connection.getClientService();
        this.doSyncTimeout = connection.getTuningParameter(TuningParameter.DOSYNC);
    }

    /**
     * This method downloads the memory related to the device.
     * @param device to download
     * @throws CJException if there is a problem.
     */
    public void downloadMemory(CoreNode device) throws CJException {

        // getEquipment below needs a CoreHWDevice, so other nodes are rejected first.
        if(!(device instanceof CoreHWDevice))
            throw new CJException("Given node must be a device object." + device);

        InteropMemDownload dl = InteropMemDownload.getInstance();
        dl.init();
        String status = null;

        Connection conn = ConnectionManager.connectTo(device).getConnection();

        // Find device status for the SGMP of this device.
        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);
        CMnetReportStatusContainer cc = new CMnetReportStatusContainer(addr.site, addr.gateway, addr.module);
        CMnetBuffer buffer = cc.execute(conn.getClientService(),conn.getTuningParameter(TuningParameter.DOSYNC));
        // A null status means the report did not give a usable answer, and the download cannot
        // continue.
        status = cc.getFblinkStatus(buffer);
        if (status == null)
            throw new CJException("Can't obtain report status for device " + device);

        // Such devices are skipped quietly, with no error, so callers see success.
        if (CMnetReportStatusContainer.isNonDownloadableDevice(status)) {
            if(trace.general) trace.info("Device " + device + " is not MEMORY downloadable so we stop here.");
            return;
        }

        // get the equipment underneath this node.
        List fbnodes = ((CoreHWDevice) device).getEquipment();
        if(trace.general) trace.info("Found " + fbnodes.size() + " equipments under device " + device);

        // The ARG file allows for a master plus 59 other fb file blocks (= 60 blocks). If there are too many fb
        // files, this code WILL crash in LINK.EXE or the ARG file will be garbage.  Either way it won't work.
        if (fbnodes.size() > 60)
            throw new CJException("Too many equipment files are attached to device " +
                    device + ".  Maximum is 60 (including the driver).  You have " + fbnodes.size());


        // This is where the files actually live.
        File myfile = Core.getSystemDirectory();
        String sourcePath = myfile.getAbsolutePath() + File.separator + "m68" + File.separator;
        if (trace.detail) trace.info("Source Path = " + sourcePath);

        String screenFile = null;
        if (device.hasAttribute(CoreNodeConstants.SCREENFILE)) {
            screenFile = device.getAttribute(CoreNodeConstants.SCREENFILE, "");
            if (trace.detail) trace.info("Screen file=" + screenFile);
        }

        String filename = device.getReferenceName();

        // Old output is cleared first so the existence check for the .s19 file cannot be satisfied
        // by a stale file.
        dl.clearFiles(sourcePath, filename);
        // CREATE THE ARG FILE
        dl.createArgFile(filename, sourcePath, fbnodes, status, screenFile);
        if(trace.verbose) trace.info("Created ARG file " + filename);

        // CREATE THE S19 FILE.
        dl.createS19File(filename, sourcePath);
        if(trace.verbose) trace.info("Created S19 file " + filename);

        // bomb if the S19 file was not made
        File s19file = new File(sourcePath, filename + ".s19");
        // The S19 step does not report failure itself, so the file's presence is the only success
        // signal.
        if (!s19file.exists()) {
            throw new CJException("S19 file for " + device + " was not created.  See " + sourcePath +
                    filename + ".log for details. ");
        }


        // The session is wrapped so the memory container can reset it during the transfer.
        ConnectionSession session = ConnectionManager.getConnectionSession(device);

        CMnetMemoryContainer container = new CMnetMemoryContainer(
                addr.site, addr.gateway, addr.module, filename, sourcePath, new ConnectionSessionResetImpl(session));

        CJService service = conn.getClientService();

        if (service == null)
            throw new CJException("Service is invalid in connection " + conn + " can not download memory to " + device);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_MEMORY, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            service.doSyncServiceRequest(request, doSyncTimeout);
        } catch (CJException e) {
            String msg = "Service failed with request memory download (" +
                    addr.site + "," + addr.gateway + "," + addr.module + ",) failed. " + " Error: ";
            if(trace.general) trace.error(msg, e);
            // Every failure is turned into a CMnetException with code 110, keeping the original
            // message text.
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
    }

    /**
     * This service cleans up after the download of memory.  It sends a zap command and sets the time.
     * @param device being downloaded for.
     * @throws CJException if there is a problem
     */
    public void downloadMemoryEnd(CoreNode device) throws CJException {
        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);

        // Node type 0x131 also gets setGCM before the zap; the same type is checked for IP
        // settings before driver parameters.
        if (device.getNodeType() == 0x131) {
            CommServiceUtility.setGCM(device);
        }

        if(trace.verbose) trace.info("Before final zap of module");
        // The zap runs before the time is set, so the time is written to the module after it has
        // been zapped.
        zapModule(addr);

        if(trace.verbose) trace.info("Set time on module");
        setTime(device, addr);

        if(trace.detail) trace.info("Download Memory End complete");
    }

    /**
     * Set the time on the module.
     * @param device used to find the site for the device.
     * @param addr   for the site/module/gateway kind of data.
     * @throws CJException if there is a problem.
     */
    private void setTime(CoreNode device, CmnetAddressInfo addr) throws CJException {
        // Add setting the time on module
        CoreNode mySite = device.findMySite();
        TimeZone timezone = TimeSyncService.getTimeZoneForSite(mySite);
        boolean useDST = TimeSyncService.getUseDSTForSite(mySite);
        CMnetTimeContainer container = new CMnetTimeContainer(addr.site, addr.gateway, timezone, useDST);

        if (commService == null)
            throw new CJException("Service is invalid. Can not set Time in module " + addr);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_SET_TIME, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        } catch (CJException e) {
            String msg = "Service failed with request to set time (" +
                    addr.site + "," + addr.gateway + "," + addr.module + ",) failed. Error: ";
            if(trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }
    }


    /**
     * Zap the module.
     * @param addr object for this site/gateway/module.
     * @throws CJException if there is a problem
     */
    public void zapModule(CmnetAddressInfo addr) throws CJException {
        CMnetContainer container = new CMnetContainer(addr.site, addr.gateway, addr.module, 0, 0, 0);

        if (commService == null)
            throw new CJException("Service is invalid can not download memory to " + addr);


        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_ZAP, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        } catch (CJException e) {
            String msg = "Request for ZAP failed (" +
                    addr.site + "," + addr.gateway + "," + addr.module + ",) failed. Error: ";
            if(trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), CMnetException.ERROR_CMNET);
        }

    }

    /**
     * Tell the module that we're done downloading.
     * @param device  to download end.
     * @throws CJException if there is a problem.
     */
    public void downloadEnd(CoreNode device) throws CJException {
        CmnetAddressInfo addrInfo = new CmnetAddressInfo();
        device.getSGMP(addrInfo);
        int module = addrInfo.module;
        int gateway = addrInfo.gateway;
        int site = addrInfo.site;
        // File block 0 is used to signal download end, unlike driver parameters on 0x0f.
        int fb = 0;

        CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, fb, 0, 0);
        // Status checking is enabled so a bad status from the module surfaces as a failure.
        container.setCheckStatus(true);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_END, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        } catch (CJException e) {
            String msg = "Failed while trying to write download end (" +
                    site + "," + gateway + "," + module + "," + fb + ") failed. Error: ";
            if(trace.general) trace.error(msg, e);
            throw new Exec6Exception(msg + e.getMessage(), ErrorNumber.FILE_ERROR);
        }
    }


    /**
     * Download driver parameters for the device underneath this index.
     *
     * @param device index for device
     * @throws CJException if there is a problem.
     */
    public void downloadDriverParameters(CoreNode device) throws CJException {
        // Driver parameters must be built from a session without field data, so a wrong session is
        // refused outright.
        if(device.getSession().getFieldDataSession() != null)
            throw new CJException("Trying to download driver parameters to " + device +
                    " on a session that contains a field data session.  Programmer error.  " +
                    "You must get a new session and convert this node before calling " +
                    "DownloadDriverParameters.");

        CmnetAddressInfo addrInfo = new CmnetAddressInfo();
        device.getSGMP(addrInfo);
        int module = addrInfo.module;
        int gateway = addrInfo.gateway;
        int site = addrInfo.site;

        if (device.getNodeType() == 0x131) {
            // Only checked when verifyIPParameters reports the custom address as all zero on an IP
            // connection.
            if(!verifyIPParameters(device)) {
                throw new Exec6Exception("IP settings are not set up appropriately for a download for " + device +
                        ". Go to the parameters page for this device and setup the IP settings then try to download again");
            }
        }

        int fb = 0x0f;

        if(trace.detail)
            trace.info("Downloading driver parameters to " + device + " (" + site + "," + gateway + "," + module + "). ");

        // The segment size can be overridden by a property; without it, 0x20 bytes are sent per
        // datagram.
        int segmentSize = Core.getIntProperty("cmnet.parameter.segmentsize", 0x20);
        if(trace.general) trace.info("Segment size for parameter download is: " + segmentSize);
        // for devices we want the driver not the equipment
        CMnetBuffer buffer = createParameterBuffer(device.getChild("driver"));
        ConnectionSession connSession = ConnectionManager.getConnectionSession(device);
        writeParameters(site, gateway, module, fb, buffer, segmentSize, connSession);

        if(trace.detail) trace.info("Download Driver parameters complete");
    }

    /**
     * Make sure we have IP params set properly if we are sending the download over IP connections
     *
     * @param device Node to check IP params here
     * @return true or false depending on above
     */
    private boolean verifyIPParameters(CoreNode device) {
        try {
            // Non IP connections need no IP settings, so they always pass.
            if (!((CMnetClientService) commService).isIPConnection())
                return true;  // Don't bother checkiing here if we are not on an IP connection.
            boolean useDefault = device.getChild("driver").getChild("device").getChild("use_default_ip").getBooleanAttribute(CoreNode.VALUE, false);
            if (useDefault)
                return true;   // If there are default IP settings then presumably they are correct so return as valid.
            CoreNode netNumbers = device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");
            byte[] ipAddress = new byte[4];
            // The octets are read from ip3 down to ip0, so ip3 becomes the first byte.
            ipAddress[0] = (byte)netNumbers.getChild("cstm").getChild("ip3").getIntAttribute(CoreNode.VALUE, 0);
            ipAddress[1] = (byte)netNumbers.getChild("cstm").getChild("ip2").getIntAttribute(CoreNode.VALUE, 0);
            ipAddress[2] = (byte)netNumbers.getChild("cstm").getChild("ip1").getIntAttribute(CoreNode.VALUE, 0);
            ipAddress[3] = (byte)netNumbers.getChild("cstm").getChild("ip0").getIntAttribute(CoreNode.VALUE, 0);
            if (ipAddress[0] != 0 || ipAddress[1] != 0 || ipAddress[2] != 0 || ipAddress[3] != 0)
                return true;

            return false;

        } catch (Exception e) {
            // Can't verify, so treat as valid.  Other types of drivers may not have these settings.
            if (trace.general)
                trace.error("I can't verify the IP parameters for " + device + ".  If this is a 'generic' driver than this is probably an OK message. ");
            // Any exception, such as a missing child on another driver type, counts as valid so
            // downloads are not blocked.
            return true;
        }
    }

    /**
     * Download parameters to everything underneath this node.
     *
     * @param equipment index of equipment to be downloaded.
     * @throws CJException if there is a problem.
     */
    public void downloadParameters(CoreNode equipment) throws CJException {

        if(equipment.getSession().getFieldDataSession() != null)
            throw new CJException("Trying to download parameters to " + equipment +
                    " on a session that contains a field data session.  Programmer error.  " +
                    "You must get a new session and convert this node before calling " +
                    "DownloadParameters.");

        // Only nodes of type 302 can take equipment parameters.
        if (equipment.getNodeType() != 302) {
            if (trace.general)
                trace.info("Can't download parameters to " + equipment.getFullPath());
            throw new CJException("Can't download parameters to " + equipment + ".  This node must be of type " +
                    "'CEQU'. ");
        }

        CmnetAddressInfo addrInfo = new CmnetAddressInfo();
        equipment.getSGMP(addrInfo);
        int module = addrInfo.module;
        int gateway = addrInfo.gateway;
        int site = addrInfo.site;
        // Equipment parameters go to the equipment's own program number as the file block.
        int fb = addrInfo.program;

        if (trace.detail) {
            trace.info("Downloading parameters to " + equipment + " (" + site + "," + gateway + "," + module + "," + fb + "). ");
        }

        int segmentSize = 0x20;
        CMnetBuffer buffer = createParameterBuffer(equipment);
        ConnectionSession connSession = ConnectionManager.getConnectionSession(equipment);
        writeParameters(site, gateway, module, fb, buffer, segmentSize, connSession);

        if(trace.detail) trace.info("Download complete");
    }

    /**
     * Walk through the valid parameters and get them ready to assemble into a buffer
     *
     * @param equipment CoreNode used recursively
     * @return a CMnetBuffer with all of the parameters set correctly
     * @throws CJException if there is a problem.
     */
    private CMnetBuffer createParameterBuffer(CoreNode equipment) throws CJException {
        try {
            // The buffer size comes from PARFILESIZE set by Exec6AccessComputer, so that must have
            // run first.
            int size = equipment.getIntAttribute(CoreNode.PARFILESIZE);
            CMnetBuffer cmnetBuffer = new CMnetBuffer(size);
            String nodeID;
            if (equipment.getNodeType() == 0x132)
                //since we are doing a driver and not an equipment get the ID from the device level
                nodeID = equipment.getParent().getReferenceName();
            else
                nodeID = equipment.getReferenceName();
            // Uses the platform default charset to turn the id into bytes.
            byte[] nodeBytes = nodeID.getBytes();

            //Add the ID Code to the C Mnet Buffer
            int i = 0;
            int charPos = 0;
            // charAt(0) throws on an empty id, which is not caught here because only CJException
            // is.
            if (nodeID.charAt(0) == '#')
                charPos = 1;    // the '#' char is not a valid ID char for FBLINK so we skip it
            // The id fills exactly 8 bytes: "#AB" writes 'A','B' then six spaces; longer ids are
            // cut to 8.
            while (i < 8) {  // First write 8 bytes of the ID code (space padded)
                if (charPos >= nodeBytes.length) {
                    cmnetBuffer.writeByte((byte) 0x20);
                } else {
                    cmnetBuffer.writeByte(nodeBytes[charPos]);
                }
                i++;
                charPos++;
            }

            // Parameters are written after the id at their own offsets, which start at 8 because
            // of the reserved id bytes.
            GcpWalker.walkInstanceProperties(equipment, new makeParameterBufferCallback(cmnetBuffer));

            return cmnetBuffer;
        } catch(CJException e) {
            e.addInfo("Can not make a parameter buffer for " + equipment);
            throw e;
        }
    }

    private class makeParameterBufferCallback implements GcpWalker.NodeCallback {
        Buffer buffer;

        private makeParameterBufferCallback(Buffer buffer) {
            this.buffer = buffer;
        }

        public void gcpNodeCallback(CoreNode node) throws CJException {
            // Properties not marked as downloaded are left out, keeping whatever bytes the buffer
            // already holds.
            if (!node.getIsDownloaded())
                return;

            AccessSpecifier access = node.getAccess();

            if (access.isInvalid())
                throw new Exec6Exception("Access specifier for \"" + node.getFullPath() +
                        "\" is invalid: " + access, ErrorNumber.DOWNLOAD_CP_FAILED);

            // only want properties that are on cmnet
            if (access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_CMNET)
                return;

            // only want parameters
            if (access.getTypeAsEnum() != AccessType.ACCESS_TYPE_PAR)
                return;

            int offset = access.getOffset();
            int size = access.getSize();
            Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();

            // The cursor jumps to each property's offset, so walk order does not decide where a
            // value lands.
            buffer.setWriteCursor(offset);

            FileCoder coder = FileCoder.getCoder();
            coder.writeFile(node, buffer, size, encoding, "");
        }
    }



    /**
     * Write the parameters to this index.
     *
     * @param site       of module
     * @param gateway    of module
     * @param module     of module
     * @param fb         we are doing
     * @param contents   to write
     * @param segmentSize how big a datagram we want to send
     * @param connSession so we can reset if necessary.
     * @throws CJException if there is a problem
     */
    private void writeParameters(int site, int gateway, int module, int fb, CMnetBuffer contents, int segmentSize, ConnectionSession connSession)
            throws CJException {
        CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, fb, 0, contents.getBufferSize(), new ConnectionSessionResetImpl(connSession));

        container.setSegmentSize(segmentSize);
        // Write end is off here; downloadEnd sends that separately.
        container.setWriteEnd(false);
        container.setBuffer(contents);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_PARAMETER_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        } catch (CJException e) {
            String msg = "Failed to write parameters to (" +
                    site + "," + gateway + "," + module + "," + fb + "). ";
            if(trace.general) trace.error(msg, e);
            // Failures become Exec6Exception 4012, the same code downloadEnd uses.
            throw new Exec6Exception(msg + e.getMessage(), ErrorNumber.FILE_ERROR);
        }
    }

}
