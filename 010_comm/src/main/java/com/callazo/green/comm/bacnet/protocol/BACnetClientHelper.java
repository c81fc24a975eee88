package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommDeadException;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoProtocolException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.Gen5Property;
import com.callazo.green.comm.Gen5PropertyGroup;
import com.callazo.green.comm.Gen5PropertyGroupSet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.AlarmHelper;
import com.callazo.green.comm.objects.NotificationClassObject;
import com.callazo.green.comm.objects.structures.BACnetDestination;
import com.callazo.green.comm.objects.structures.BACnetNotificationParameters;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Contains functions used directly by the Client to communicate with BACNet devices on the network.
 * This class is a thin wrapper on the ApplicationLayer. It contains methods to create the BACNet
 * packet for the request desired by the client.
 */
public class BACnetClientHelper {
    private static final CJTrace trace = new CJTrace(BACnetClientHelper.class);
    Map routerNetworkCache = null;
    private DeviceObjectList deadList = null;
    private BACnetDevice myDevice = null;
    private String startupResult = "";
    private int myNetwork = 0;

    private int timeout = CJProduct.getIntProperty("deadlist.timeout", 30000);
    private long lastTimeClearedDeadList = 0;

    public static final int MAX_SEGMENTS_ALLOWED = CJProduct.getIntProperty("bacnet.max_segments.size", 255);

    private BACnetProtocol myProtocol;

    public BACnetClientHelper(BACnetProtocol protocol) {
        if (!protocol.isRunning()) throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
        myProtocol = protocol;
        myDevice = protocol.getDevice();
        myNetwork = protocol.getNetworkNumber();
        deadList = new DeviceObjectList();
        if (protocol.getSendIAM()) sendIAmBroadcast(myDevice.getInstance());
    }

    public void close() {
        if (deadList != null) {
            deadList.clear();
            deadList = null;
        }
    }

    public BACnetDevice getDevice() {
        return myDevice;
    }

    public String getStartupResult() {
        return startupResult;
    }

    /**
     * Issue a ReadRange request for the given property on the given device/object and return the response buffer.
     *
     * @param devid
     * @param objid
     * @return Buffer containing the response, positioned after the echoed object, property and index
     * @throws CommException
     */
    public Buffer readRange(int devid, int objid, int propid, int index) throws CommException {
        if (trace.detail)
            trace.info("readRange: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p = readRangeHelperEnd(p);

        // An echoed array index sits between the property and the result, so it is skipped
        // whenever one was sent.
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    public Buffer readRangeByPosition(int devid, int objid, int propid, int index, int referenceIndex, int count) throws CommException {
        if (trace.detail)
            trace.info("readRangeByPosition: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);
        p.encodeOpen(3);
        p.encodeUnsigned(-1, referenceIndex);
        p.encodeInteger(-1, count);
        p.encodeClose(3);

        p = readRangeHelperEnd(p);
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    public Buffer readRangeByTime(int devid, int objid, int propid, int index, CJTimeStamp referenceDateTime, int count) throws CommException {
        if (trace.detail)
            trace.info("readRangeByTime: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);

        p.encodeOpen(4);
        p.encodeDateTime(-1, referenceDateTime);
        p.encodeInteger(-1, count);
        p.encodeClose(4);

        p = readRangeHelperEnd(p);
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    public Buffer readRangeTimeRange(int devid, int objid, int propid, int index, CJTimeStamp beginningDateTime, CJTimeStamp endingDateTime) throws CommException {
        if (trace.detail)
            trace.info("readRangeTimeRange: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);

        p.encodeOpen(5);
        p.encodeDateTime(-1, beginningDateTime);
        p.encodeDateTime(-1, endingDateTime);
        p.encodeClose(5);

        p = readRangeHelperEnd(p);
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    /**
     * Open Range Specifier Service Request - Just return the Returned buffer with ReadRangeACK - Seq ID
     */
    public Buffer readRangeBySequence(int devid, int objid, int propid, int index, int refIndex, int count) throws CommException {
        if (trace.detail)
            trace.info("readRangeBySequence: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);

        p.encodeOpen(6);
        p.encodeUnsigned(-1, refIndex);
        p.encodeInteger(-1, count);
        p.encodeClose(6);

        p = readRangeHelperEnd(p);
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    /**
     * Open Range Specifier Service Request - Just return the Returned buffer with ReadRangeACK - by time
     */
    public Buffer readRangeByTimeNew(int devid, int objid, int propid, int index, CJTimeStamp refDateTime, int count) throws CommException {
        if (trace.detail)
            trace.info("readRangeByTimeNew: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readRangeHelperStart(devid, objid, propid, index);

        p.encodeOpen(7);
        p.encodeDateTime(-1, refDateTime);
        p.encodeInteger(-1, count);
        p.encodeClose(7);

        p = readRangeHelperEnd(p);
        if (index != -1) p.skipContext(2);
        return p.getBuffer();
    }

    public Buffer readAtomicStreamFile(int devid, int objid, int startPosition, int requestCount) throws CommException {
        if (trace.detail)
            trace.info("readAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " startPosition=[" + startPosition + "] requestCount=[" + requestCount + "]");
        BACnetPacket p = AtomicReadFileHelper(devid, objid, 1, startPosition, requestCount);

        return p.getBuffer();
    }

    public Buffer readAtomicRecordFile(int devid, int objid, int startPosition, int requestCount) throws CommException {
        if (trace.detail)
            trace.info("readAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));

        BACnetPacket p = AtomicReadFileHelper(devid, objid, 0, startPosition, requestCount);
        return p.getBuffer();
    }

    /**
     * Ask for the value of the given property on the given device/object and return a buffer containing it.
     *
     * @param devid
     * @param objid
     * @return Buffer containing response
     * @throws CommException
     */
    public Buffer readProperty(int devid, int objid, int propid, int index) throws CommException {
        if (trace.detail)
            trace.info("readProperty: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = readPropertyHelper(devid, objid, propid, index);
        return p.getBuffer();
    }

    /**
     * This function is Used to write/append value(s) into a File Container.
     *
     * @param devid
     * @param objid
     * @param fileStart
     * @param buffer
     * @return int indicating start position of file after data is written at fileStart
     * @throws CommException
     */
    public int writeAtomicStreamFile(int devid, int objid, int fileStart, Buffer buffer) throws CommException {
        if (trace.detail)
            trace.info("writeAtomicStreamFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " at " + fileStart);
        BACnetPacket p = writeAtomicFileHelperStart(devid, objid, 1, fileStart, 0);
        p.encodeOctetString(-1, buffer.getData(), buffer.getBufferSize());

        p = writeAtomicFileHelperEnd(p, 1);
        int fileStartPosition = p.decodeInteger(0); //0 - Stream and 1 - Record
        return fileStartPosition;
    }

    /**
     * This function is Used to write/append value(s) into a File Container
     *
     * @param devid        - Destination device
     * @param objid        - File object identifier
     * @param fileStart    - Record number of starting point
     * @param recordCount  -The number of file records to  be written/utilized
     * @param buffer       - buffer containing the encoded records
     * @return int indicating, starting of file
     * @throws CommException
     */
    public int writeAtomicRecordFile(int devid, int objid, int fileStart, int recordCount, Object buffer) throws CommException {
        if (trace.detail)
            trace.info("writeAtomicRecordFile: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));

        int method = 0;
        BACnetPacket p = writeAtomicFileHelperStart(devid, objid, method, fileStart, recordCount);

        //encode record_Access follows
        p.putBuffer((Buffer) buffer);
        p = writeAtomicFileHelperEnd(p, method);

        int fileStartRecord = p.decodeInteger(1); //0 - Stream and 1 - Record
        return fileStartRecord;
    }

    /**
     * Write the given property on the given device/object with the given buffer containing it.
     *
     * @throws CommException
     */
    public void writeProperty(int devid, int objid, int propid, int index, int priority, Object value) throws CommException {
        if (trace.detail)
            trace.info("writeProperty: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid) + " property: " + propid);
        BACnetPacket p = writePropertyHelperStart(devid, objid, propid, index);
        if (value != null) p.putBuffer((Buffer) value);
        writePropertyHelperEnd(p, priority);
    }

    /**
     * send an 'AcknowledgeAlarm' service message across the BACnet network.
     * 1st parameter = devid of device to send to
     * 2nd parameter = objid of the object whose alarm is acknowledged
     * 3rd parameter = acknowledging process identifier
     */
    public void acknowledgeAlarm(int devid, int objid, int processId, int state, CJTimeStamp timeStamp,
                                 String source, CJTimeStamp timeOfAck, byte encoding) throws CommException {
        // send a message to the desired device indicating that origin has ack'd it's alarm

        // first encode the alarm acknowledgment into the Buffer

        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.ACKNOWLEDGE_ALARM);
        // -- now add the service-specific components

        p.encodeUnsigned(0, processId);
        p.encodeObjectId(1, objid);
        p.encodeEnumerated(2, state);
        p.encodeOpen(3);
        p.encodeDateTime(2, timeStamp);
        p.encodeClose(3);
        p.encodeCharacterString(4, source, encoding);
        p.encodeOpen(5);
        p.encodeDateTime(2, timeOfAck);
        p.encodeClose(5);

        confirmedRequestHelper(p);
    }

    /**
     * Sent an 'EventNotification' service-request message across the BACnet network.
     */
    public void eventNotification(NotificationClassObject nc, int sourceobjid, AlarmHelper ah,
                                  BACnetNotificationParameters np)
            throws CommException {
        List<BACnetDestination> rl = nc.getRecipientList();
        if (rl == null) return;

        // iterate thru recipient list, sending event to all concerned recipients
        for (BACnetDestination dl : rl) {
            int devid = dl.getRecipient().getDeviceIdentifier();
            BACnetPacket p = new BACnetPacket(devid, devid);
            if (devid != -1) {
                setPacketAddressing(p, devid);
            } else {
                p.setDestinationAddress(dl.getRecipient().getAddress());
                p.setMaxAPDU(myDevice.getMaxApduLengthAccepted());
                p.setSegSupported((byte) myDevice.getSegmentationSupported());
                p.setMaxSegs((byte) myDevice.getMaxSegmentsAccepted());

                int destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
                if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork())
                    p.setDLDestinationAddress(getRouterAddress(((BACnetAddress) p.getDestinationAddress()).getNetwork(), devid));
            }
            p.setServiceChoice(dl.getIssueConfirmedNotifications() ? 2 : 3);

            p.encodeUnsigned(0, dl.getProcessIdentifier());
            p.encodeObjectId(1, myDevice.getObjid());
            p.encodeObjectId(2, sourceobjid);
            p.encodeOpen(3);
            ah.getEventTimeStamp().encodeProperty(p.getAsnBuffer());
            p.encodeClose(3);
            p.encodeUnsigned(4, ah.getNotificationClass());
            p.encodeUnsigned(5, ah.getPriority(nc));
            p.encodeEnumerated(6, ah.getEventType().ordinal());
            p.encodeCharacterString(7, ah.getMessageText(), (byte) BACnet.ANSI_X34);
            p.encodeEnumerated(8, ah.getNotifyType().ordinal());
            p.encodeBoolean(9, ah.getAckRequired(nc));
            p.encodeEnumerated(10, ah.getOldState().ordinal());
            p.encodeEnumerated(11, ah.getEventState().ordinal());
            p.encodeOpen(12);
            np.encodeProperty(p.getAsnBuffer());
            p.encodeClose(12);

            if (dl.getIssueConfirmedNotifications()) confirmedRequestHelper(p);
            else myProtocol.getAppLayer().sendUnconfirmed(p);
        }
    }

    /**
     * send an 'ReinitializeDevice' service message across the BACnet network.
     */
    public boolean reinitializeDevice(int devid, int state, String password) throws CommException {
        if (trace.detail) trace.info("reinitializeDevice: " + BACnetDebug.tsObjid(devid));
        reinitializeDeviceHelper(devid, state, password);
        return true;
    }

    /**
     * Perform a bacnet private transfer to a specific destination device (or a broadcast when unconfirmed
     * and no device instance is given).
     * <p/>
     * 1st parameter = devid of device to send to
     * 2nd parameter = Service Number
     * 3rd is the message that will contain the command ID and the payload required for the command ID if any.
     * The vendor identifier of this device is sent with the request and must be echoed in the response.
     */
    public Buffer confirmedPrivateTransfer(int devid, int serviceNumber, Buffer buf, boolean confirmed) throws CommException {
        if (trace.detail) trace.info("privateTransfer: " + BACnetDebug.tsObjid(devid) + " serviceNumber: " + serviceNumber);
        int vendorID = myDevice.getVendorIdentifier();
        BACnetPacket p = new BACnetPacket(devid, devid);
        // An unconfirmed transfer with no device instance is broadcast to network 65535.
        if ((BACnet.getObjidInstance(devid) == -1) && !confirmed)
            p.setDestinationAddress(new BACnetAddress(65535, null));
        else
            setPacketAddressing(p, devid);

        if (confirmed)
            p.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);
        else
            p.setServiceChoice(BACnet.UNCONFIRMED_PRIVATE_TRANSFER);

        p.encodeUnsigned(0, vendorID);
        p.encodeUnsigned(1, serviceNumber);
        p.encodeOpen(2);
        p.putBuffer(buf);
        p.encodeClose(2);

        if (confirmed) {
            BACnetPacket returnP = null;
            IPTServiceConsumer ptsc = myDevice.findConsumer(serviceNumber);
            if ((ptsc != null) && (!ptsc.useDeadList()))
                returnP = confirmedRequestHelper(p, false);
            else
                returnP = confirmedRequestHelper(p, true);

            // The reply must echo this device's vendor ID and the same service number, or it is
            // rejected.
            int returnVendorID = returnP.decodeUnsigned(0);
            if (returnVendorID != vendorID)
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Vendor not recognized for Cache information");

            int returnServiceNum = returnP.decodeUnsigned(1);
            if (returnServiceNum != serviceNumber)
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Service number not what expected");

            if (returnP.isContext(2)) {
                returnP.decodeOpen(2);

            }
            return returnP.getBuffer();
        } else {
            myProtocol.getAppLayer().sendUnconfirmed(p);
            return null;
        }
    }

    /**
     * Creates a confirmed private transfer for Gen5 server property group read requests
     * @param deviceId
     * @param requestSetID
     * @param gen5PropertyGroups
     * @param reuseState
     * @param saveRequest
     * @return
     * @throws CommException
     */
    public Buffer confirmedGen5PrivateTransferRead(int deviceId, int requestSetID, List<Gen5PropertyGroup> gen5PropertyGroups,
                                                   Object reuseState, boolean saveRequest)
            throws CommException {

        ASNBuffer buffer = new ASNBuffer(50);
        buffer.encodeUnsigned(0, requestSetID);

        if (reuseState != null) buildFollowUpRequest(reuseState, buffer);
        else buildFullReadRequest(gen5PropertyGroups, saveRequest, buffer);

        return confirmedPrivateTransfer(deviceId, 20, buffer, true);
    }

    private void buildFollowUpRequest(Object reuseState, ASNBuffer buffer) throws CommException {
        // A follow-up request sends only the reuse state under tag 3, in place of the full group
        // list.
        buffer.encodeUnsigned(3, (Integer) reuseState);
    }

    private void buildFullReadRequest(List<Gen5PropertyGroup> gen5PropertyGroups, boolean saveRequest, ASNBuffer buffer) throws CommException {

        buffer.encodeBoolean(1, saveRequest);
        buffer.encodeOpen(2);


        for (Gen5PropertyGroup gen5PropertyGroup : gen5PropertyGroups) {
            List<Gen5Property> gen5Properties = gen5PropertyGroup.getGen5Properties();
            gen5PropertyGroup.encodePath(buffer);

            buffer.encodeOpen(2);
            for (Gen5Property gen5Property : gen5Properties)
                gen5Property.encodeId(buffer);
            buffer.encodeClose(2);
        }
        buffer.encodeClose(2);
    }

    public Buffer confirmedGen5PrivateTransferWrite(int deviceId, Gen5PropertyGroupSet propertyGroupSet)
            throws CommException {

        ASNBuffer buffer = new ASNBuffer(50);
        buffer.encodeUnsigned(0, propertyGroupSet.getId());

        buffer.encodeOpen(1); //start requests

        for (Gen5PropertyGroup gen5PropertyGroup : propertyGroupSet.getPropertyGroups()) {
            Gen5Xfer21EncodingHelper.encodeGen5PropertyGroup(buffer, gen5PropertyGroup);
        }

        //end requests
        buffer.encodeClose(1);
        // This closes a tag 2 that this method never opens. It pairs with whatever the encoding
        // helper leaves open.
        buffer.encodeClose(2);

        return confirmedPrivateTransfer(deviceId, 21, buffer, true);
    }

    /**
     * create a file object
     *
     * @param devid       device to create file on
     * @param objid       objid to create with.  May be -1, if so, then the next available objid will be used.
     * @param fileSize    size of the file
     * @param objName     name of the new fileobject,
     * @param description file description
     * @param fileTime    file time stamp
     * @return buffer containing actual objid of new fileobject
     */
    public Buffer createFileObject(int devid, int objid, int fileSize, String objName, String description, CJTimeStamp fileTime) throws CommException {
        if (trace.general)
            trace.info("createFileObject: " + BACnetDebug.tsObjid(objid) +
                    " objName=" + objName + " desc=" + description + " size=" + fileSize);

        // -1 lets the device choose the instance of a new file object, type 10.
        if (objid == -1)
            objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, -1);

        BACnetPacket p = createObjectStart(devid, objid);
        p.encodeOpen(1);
        if (fileSize != -1)
            addPropertyValue(p, BACnet.PROPID_FILE_SIZE, -1, String.valueOf(fileSize), BACnet.DATATYPE_UNS, -1);
        if (objName != null)
            addPropertyValue(p, BACnet.PROPID_OBJECT_NAME, -1, objName, BACnet.DATATYPE_CHRSTR, -1);
        if (description != null)
            addPropertyValue(p, BACnet.PROPID_DESCRIPTION, -1, description, BACnet.DATATYPE_CHRSTR, -1);
        if (fileTime != null) {
            p.encodeUnsigned(0, 71);
            p.encodeOpen(2);
            p.encodeDateTime(-1, fileTime);
            p.encodeClose(2);
        }
        p.encodeClose(1);

        p = confirmedRequestHelper(p);
        return p.getBuffer();
    }

    /**
     * Send a CreateObject request.
     *
     * @param devid   The devid of the BACnet device to which the packet is sent.
     * @param objtype The type of object to create.
     * @param objinst If -1 then a new object instance is selected by the receiving device.
     *                If set to another value, the indicated type and instance must be created.
     * @param objname If null, the receiving device will choose the name, otherwise, this
     *                object is to be named as it is created.
     */
    public Buffer createObjectHelper(int devid, int objtype, int objinst, String objname) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, -1);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.CREATE_OBJECT);
        p.encodeOpen(0);
        if (objinst != -1) {
            int objid = BACnet.makeObjid(objtype, objinst);
            p.encodeObjectId(1, objid);
        } else p.encodeEnumerated(0, objtype);
        p.encodeClose(0);
        if (objname != null) {
            p.encodeOpen(1);
            p.encodeUnsigned(0, 77);
            p.encodeOpen(2);
            p.encodeCharacterString(-1, objname, (byte) BACnet.ANSI_X34);
            p.encodeClose(2);
            p.encodeClose(1);
        }
        p = confirmedRequestHelper(p);
        return p.getBuffer();
    }

    /**
     * send a 'DeleteObject' service message across the BACnet network.
     */
    public void deleteObject(int devid, int objid) throws CommException {
        if (trace.detail) trace.info("deleteObject: " + BACnetDebug.tsObjid(devid) + " " + BACnetDebug.tsObjid(objid));
        deleteObjectHelper(devid, objid);
    }

    /**
     * Send a 'TimeSynchronization' message to a device, or broadcast it when devid is -1.
     */
    public void sendTimeSynchronization(int devid, CJTimeStamp timestamp) throws CommException {
        BACnetPacket p = new BACnetPacket();
        if (devid != -1) setPacketAddressing(p, devid);
        else p.setDestinationAddress(new BACnetAddress(65535, null));
        sendTimeSynchronizationHelper(p, timestamp);
    }

    /**
     * Send a 'UTCTimeSynchronization' message to a device, or broadcast it when devid is -1.
     */
    public void sendUTCTimeSynchronization(int devid, CJTimeStamp timestamp) throws CommException {
        BACnetPacket p = new BACnetPacket();
        if (devid != -1) setPacketAddressing(p, devid);
        else p.setDestinationAddress(new BACnetAddress(65535, null));
        sendUTCTimeSynchronizationHelper(p, timestamp);
    }

    /**
     * Send a 'TimeSynchronization' message to the given network and mac address.
     */
    public void sendTimeSynchronization(int net, byte[] mac, CJTimeStamp timestamp) throws CommException {
        // Our own network is sent as local, network 0, so no router lookup happens.
        if (net == myNetwork) net = 0;
        BACnetPacket p = timeSynchPacketHelper(net, mac);
        sendTimeSynchronizationHelper(p, timestamp);
    }

    /**
     * Send a 'UTCTimeSynchronization' message to the given network and mac address.
     */
    public void sendUTCTimeSynchronization(int net, byte[] mac, CJTimeStamp timestamp) throws CommException {
        if (net == myNetwork) net = 0;
        BACnetPacket p = timeSynchPacketHelper(net, mac);
        sendUTCTimeSynchronizationHelper(p, timestamp);
    }

    private BACnetPacket timeSynchPacketHelper(int net, byte[] mac) throws CommException {
        BACnetPacket p = new BACnetPacket();

        p.setDestinationAddress(new BACnetAddress(net, mac));

        if (net != 0 && net != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork())
            p.setDLDestinationAddress(getRouterAddress(net, -1));
        return p;
    }

    /**
     * sendWhoIs -
     *
     * @param devidLow  the low end of the objid range
     * @param devidHigh the high end of the objid range
     */
    public void sendWhoIs(BACnetAddress toAddr, int devidLow, int devidHigh) {
        if (trace.detail)
            trace.info("sendWhoIs(" + BACnet.getObjidInstance(devidLow) + "," + BACnet.getObjidInstance(devidHigh) + ") to " + toAddr);
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(toAddr);
        try {
            p.setServiceChoice(BACnet.WHO_IS);
            if (BACnet.getObjidInstance(devidLow) != -1) {
                p.encodeUnsigned(0, BACnet.getObjidInstance(devidLow));
                if (BACnet.getObjidInstance(devidHigh) == -1) {
                    // A low limit with no high limit extends the range up to the largest instance,
                    // 4194303.
                    p.encodeUnsigned(1, 4194303);
                } else {
                    p.encodeUnsigned(1, BACnet.getObjidInstance(devidHigh));
                }
            }
            myProtocol.getAppLayer().sendUnconfirmed(p);
        } catch (CommException comm) {
        }
    }

    /**
     * sendWhoIs -
     *
     * @param devidLow  the low end of the objid range
     * @param devidHigh the high end of the objid range
     */
    public void sendWhoIs(int network, int devidLow, int devidHigh) {
        BACnetAddress toaddr = null;
        if (network == -1) toaddr = new BACnetAddress(65535, null);
        else toaddr = new BACnetAddress(network, null);

        sendWhoIs(toaddr, devidLow, devidHigh);
    }

    /**
     * sendWhoIs - to a single network and mac address.
     */
    public void sendWhoIs(int network, byte[] mac) {
        if (trace.detail) trace.info("sendWhoIs(" + network + ":" + mac + ")");
        assert (network > -1);
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(new BACnetAddress(network, mac));
        try {
            p.setServiceChoice(BACnet.WHO_IS);
            myProtocol.getAppLayer().sendUnconfirmed(p);
        } catch (CommException comm) {
        }
    }

    /**
     * Send a 'Who-Is-Router' message across the BACnet network.
     */
    public void sendWhoIsRouter(BACnetAddress dest, int network) {
        myProtocol.getNetLayer().sendWhoIsRouter(dest, network);
    }

    /**
     * Send a 'Who-Is-Router' broadcast message across the BACnet network.
     */
    public void sendWhoIsRouter(int network) {
        myProtocol.getNetLayer().sendWhoIsRouter(network);
    }

    /**
     * Send an 'Initialize-Routing-Table' query to the given router.
     */
    public List sendGetRouterInformation(BACnetAddress toRouter) {
        return myProtocol.getNetLayer().sendInitializeRoutingTable(toRouter);
    }

    public void sendRequestRouterPortInfo(int net) {
        myProtocol.getNetLayer().sendRequestRouterPortInfo(net);
    }

    public void sendRequestRouterPortInfo(int net, byte[] mac) {
        myProtocol.getNetLayer().sendRequestRouterPortInfo(net, mac);
    }

    /**
     * test sendWhoHas - send a 'Who-Has' by object name across the BACnet network.
     */
    public void testSendWhoHas(int devidLow, int devidHigh, String name) {
        sendWhoHasByName(devidLow, devidHigh, name);
    }

    /**
     * testSendWhoIs - test sending a 'Who-is' service message across the BACnet network.
     */
    public void testSendWhoIs(int devidLow, int devidHigh) {
        this.sendWhoIs(-1, devidLow, devidHigh);
    }

    /**
     * testSendPacket - send a packet assuming it has already been created...used for testing.
     *
     * @param devid
     * @param objid
     * @param buffer
     */
    public void testSendPacket(int devid, int objid, Buffer buffer) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.putBuffer(buffer);
        confirmedRequestHelper(p);
    }

    /**
     * Enabled is sent as 0 and disabled as 1.
     */
    public void deviceCommandControl(int devid, int objid, boolean enabled, int timeout, String password) throws CommException {
        deviceCommandControl(devid, objid, enabled ? 0 : 1, timeout, password);
    }

    /**
     * This function sends, in a lump, all the required data for the DeviceCommunicationControl command.
     *
     * @param devid
     * @param objid
     * @param enabled
     * @param timeout
     * @param password
     */
    public void deviceCommandControl(int devid, int objid, int enabled, int timeout, String password) throws CommException {
        /*--- Device Command Control -------------------------------------------
        | DeviceCommandControlReq ::= SEQUENCE {
        |	timeoute					[0]	Unsigned16 OPTIONAL,
        |	endisabled					[1]	Enumerated,
        |	password					[2]	CharacterString OPTIONAL }
        `--------------------------------------------------------------------*/
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.DEVICE_COMMUNICATION_CONTROL);
        if (timeout > 0)
            p.encodeUnsigned(0, timeout);
        p.encodeEnumerated(1, enabled);
        if (password.length() > 0) {
            p.encodeCharacterString(2, password, (byte) BACnet.ANSI_X34);
        }

        confirmedRequestHelper(p);
    }

    /**
     * This function sends, in a lump, all the required data for the ADD_LIST_ELEMENT command.
     *
     * @param devid
     * @param objid
     * @param propid
     * @param index
     * @param buf
     */
    public void addListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException {
        BACnetPacket p = aleHelperStart(devid, objid, propid, index);
        p.putBuffer(buf);
        p.encodeClose(3);
        confirmedRequestHelper(p);
    }

    /**
     * This function sends, in a lump, all the required data for the REMOVE_LIST_ELEMENT command.
     *
     * @param devid
     * @param objid
     * @param propid
     * @param index
     * @param buf
     */
    public void removeListElement(int devid, int objid, int propid, int index, Buffer buf) throws CommException {
        BACnetPacket p = rleHelperStart(devid, objid, propid, index);
        p.putBuffer(buf);
        p.encodeClose(3);
        confirmedRequestHelper(p);
    }

    /*
   The WritePropertyMultiple service may be used to modify the values of one or more properties
in one or more BACnet objects. Changes are made by the responding device sequentially in the
order listed without any intervening intermediate processing. Changes may be made to
different properties of the same object, to the same property of different objects, or to different
properties of different objects. The only restriction is that no change may be made to the same
property of the same object more than once in an initiation of the service, however this case
should be detected by the receiving device, and it shall not perform any of the writes.
Applications that desire to assure that all changes specified have been made to all properties at
the same instant in time shall implement a COV mechanism.
          */
    private int calculateWPMRequestSize(BACnetObjectPropertyContainer opc) {
//DeviceId
//Objectid
        int encodedSize = 6;
        // Open/Close
        encodedSize += 2;

        encodedSize += opc.getPropertySize();
        return encodedSize;
    }

    /**
     * Splits a WritePropertyMultiple list into requests that each fit the path max APDU. With
     * segmentation the whole list goes out as one request.
     */
    private List<List<BACnetObjectPropertyContainer>> createSublists(int devid, List<BACnetObjectPropertyContainer> lopc) throws CJException {
        DeviceInfo devInfo = determinePathMaxAPDU(devid, false);
        List<List<BACnetObjectPropertyContainer>> listofsubs = new ArrayList<List<BACnetObjectPropertyContainer>>();
        if (devInfo.isSegmentationSupported()) {
            listofsubs.add(lopc);
            return listofsubs;
        }
        int initialSize = 0;
        List<BACnetObjectPropertyContainer> sublist = new ArrayList<BACnetObjectPropertyContainer>();
        listofsubs.add(sublist);
        for (int i = 0; i < lopc.size(); i++) {
            BACnetObjectPropertyContainer bopc = lopc.get(i);
            int requestSize = calculateWPMRequestSize(bopc);
            if (requestSize < devInfo.getMaxAPDU()) {
                //[0] 6 [1] 7 [2] 8 [3] 9 - 5
                //[0] 6 [1] 7 [2] 8 [3] [3] [4] - 6
                if (initialSize + calculateWPMRequestSize(bopc) + 5 > devInfo.getMaxAPDU()) {
                    sublist = new ArrayList<BACnetObjectPropertyContainer>();
                    listofsubs.add(sublist);
                    initialSize = 0;
                }
                sublist.add(bopc);
                initialSize += requestSize;
            } else {
                // object too large for one request: split its value pairs across several requests
                List<BACnetPropertyContainer> lbpc = bopc.getValuePairList();
                BACnetObjectPropertyContainer newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
                if (sublist.size() != 0) {
                    sublist = new ArrayList<BACnetObjectPropertyContainer>();
                    listofsubs.add(sublist);
                }
                sublist.add(newbopc);
                int vpSize = 0;
                for (BACnetPropertyContainer pc : lbpc) {
                    // 13 bytes are kept back for the request header and object tags. An object too
                    // big for one request has its value pairs split across several requests, each
                    // carrying its own copy of the object identifier.
                    if ((vpSize + pc.getEncodedSize()) >= (devInfo.getMaxAPDU() - 13)) {
                        newbopc = new BACnetObjectPropertyContainer(bopc.getDevidAsString(), bopc.getObjidAsString());
                        sublist = new ArrayList<BACnetObjectPropertyContainer>();
                        sublist.add(newbopc);
                        listofsubs.add(sublist);
                        vpSize = 0;
                    }

                    newbopc.addValuePair(pc);
                    vpSize += pc.getEncodedSize();
                }
                // object id (6) and open/close (2), as counted in calculateWPMRequestSize
                initialSize = vpSize + 8;
            }
        }
        return listofsubs;
    }

    /**
     * This function sends, in a lump, all the required data for the WRITE_PROPERTY_MULTIPLE command.
     *
     * @param devid
     * @param objectValuePairs
     */
    public void writePropertyMultiple(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException {
        //We don't know we need to split this thing up. So before we do anything see if segmentation is supported.
        if (objectValuePairs.size() == 0)
            throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to write was too small. ");

        // This call's result is discarded. createSublists computes the path again.
        determinePathMaxAPDU(objectValuePairs.get(0).getDevid(), false);
        List<List<BACnetObjectPropertyContainer>> listofsublists = null;
        try {
            listofsublists = createSublists(objectValuePairs.get(0).getDevid(), objectValuePairs);
        } catch (CJException e) {
            throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_PARAMETER_DATA_TYPE, e.getMessage());
        }

        for (List<BACnetObjectPropertyContainer> sublist : listofsublists) {
            writePropertyMultiple_internal(devid, sublist);
        }


    }

    /**
     * This function sends, in a lump, all the required data for the WRITE_PROPERTY_MULTIPLE command.
     *
     * @param devid
     * @param objectValuePairs
     */
    private void writePropertyMultiple_internal(int devid, List<BACnetObjectPropertyContainer> objectValuePairs) throws CommException {
        BACnetPacket p = wpmHelperStart(devid);
        for (BACnetObjectPropertyContainer obj : objectValuePairs) {
            p.encodeObjectId(0, obj.getObjid());
            List<BACnetPropertyContainer> vplist = obj.getValuePairList();

            p.encodeOpen(1);
            for (BACnetPropertyContainer vp : vplist) {
                propertyValueHelper(p, vp.getPropertyId(), vp.getIndex(), vp.getPriority(), vp.getBuffer());
            }
            p.encodeClose(1);
        }
        confirmedRequestHelper(p);
    }

    /**
     * ALERT!!!!!
     * This function re lies solely on the accuracy of the information sent to it
     * to perform the RPM request no error checking is done.
     * <p/>
     *
     * @param mpc_list
     * @param useFallback      Fallback is expensive.
     * @return
     */
    public Buffer readPropertyMultiple(List<BACnetMultiplePropertyContainer> mpc_list, boolean useFallback) throws CommException {
        if (mpc_list.size() == 0) throw new BACnetRejectException(BACnetRejectException.REJECT_OTHER, "List of properties to read was too small. ");
        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
        int initialChunkSize = calculateInitialChunkSize(mpc_list);
        RPM_results results = new RPM_results(0, mpc_list.size());

        if (initialChunkSize == 0) {
            for (BACnetMultiplePropertyContainer pc : mpc_list) {
                doWorkByObject(pc, useFallback);
                results.getBufferList().add((ASNBuffer) pc.getBuffer());
            }
            mpc.setBuffer(results.getResultBuffer());
        } else {
            rpm_helper(mpc_list, initialChunkSize, results, useFallback);
            mpc.setBuffer(results.getResultBuffer());
        }
        return mpc.getBuffer();
    }

    public Buffer readPropertyMultiple(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties) throws CommException {
        String sdevid = BACnet.intToString(devid);
        String sobjid = BACnet.intToString(objid);
        List<BACnetMultiplePropertyContainer> ObjectPropertyReferences = new ArrayList<BACnetMultiplePropertyContainer>(1);
        BACnetMultiplePropertyContainer mpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
        ObjectPropertyReferences.add(mpc);
        return readPropertyMultiple(ObjectPropertyReferences, true);
    }

    /**
     * Ask RNet gateway device for its host id
     *
     * @return the RnetHost reported by the RNet datalink
     */
    public RnetHost askHostId() throws CommException {
        BACnetDataLink datalink = myProtocol.getDataLink();
        if (datalink instanceof BACnetDataLinkRnet)
            return ((BACnetDataLinkRnet) datalink).askHostId();
        else throw new CommException("Not RNet datalink!", CommException.DATALINK_IS_NOT_RNET);
    }

    /**
     * helper functions. need to write one of these to do the job each of major subfunction, and
     * call them.
     */

    private BACnetPacket confirmedRequestHelper(BACnetPacket p) throws CommException {
        return confirmedRequestHelper(p, true);
    }

    /**
     * Sends a confirmed request and turns any answer other than a matching ACK into an exception.
     * A missing answer, whether from no reply or a TSM timeout abort, throws
     * CommNoResponseException, or CommNoProtocolException when the protocol is stopped. When
     * useDeadList is true, that failure also puts the device on the dead list.
     */
    private BACnetPacket confirmedRequestHelper(BACnetPacket p, boolean useDeadList) throws CommException {
        int sentServiceChoice = p.getServiceChoice();
        int saveDevid = p.getDevid();
        int saveObjid = p.getObjid();
        BACnetPacket answer = null;
        boolean isProtocolRunning = myProtocol.isRunning();
        boolean isTimeoutException = false;
        if (isProtocolRunning){
			try {
				answer = myProtocol.getAppLayer()
						.sendConfirmed(p);
			} catch ( BACnetAbortException ab ) {
				// Only a TSM timeout abort is folded into the no-response path. Every other abort
				// is rethrown unchanged.
				if ( ab.isTSMTimeout() ) {
					if (trace.on) trace.error( "Abort Exception from TSM: " , ab);
					isTimeoutException = true;
					answer = null;
				} else {
					throw ab;
				}
			}
		}

        // Check for receive timeout...
        if (answer == null) {
            // The invoke ID is masked to 0..255, so a negative byte value still prints as a
            // positive number.
            String displayDestination = saveDevid == -1 ? "" : BACnet.intToDisplayString(saveDevid);
        	// Build a string that helps identify the destination of the packet that timed out.
            // The format of the string: [device address:invokeId]

            displayDestination = "[" + displayDestination +
					" " + p.getDestinationAddress() +
					":" + (p.getInvokeID() & 0xff) + "]";
            
            CommException ex;

            if (!isProtocolRunning)
                ex = new CommNoProtocolException("No response - protocol not running.");
            else{
            	String message = "No response from: " + displayDestination + " in " + myProtocol.getClientRetries() +
    			" attempts at " + myProtocol.getConfirmedRequestTimeout() + " millis. ";
            	if (isTimeoutException)
            		message += "Controller timeout.";
            	else
            		message += "No response.";
            	ex = new CommNoResponseException(message);
            }
            // Private transfers whose consumer opts out of the dead list pass false here, so their
            // failures do not disable the whole device.
            if (useDeadList) addDeviceToDeadList(saveDevid, ex);
            throw ex;
        }

        // Dispatch on the PDU type of the answer: 32 is a Simple ACK, 48 a Complex ACK, 80 an
        // Error, 96 a Reject and 112 an Abort. Any other value is treated as a bad response.
        switch (answer.receivedPduType) {
            case BACnet.APCI_TYPE_SIMPLE_ACK:
                if (answer.receivedServiceChoice != sentServiceChoice)
                    throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Simple ACK");
                // otherwise, service was correct and we are happy.
                return answer;

            case BACnet.APCI_TYPE_COMPLEX_ACK:
                if (answer.receivedServiceChoice != sentServiceChoice)
                    throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Complex ACK");
                return answer;

            case BACnet.APCI_TYPE_ERROR: {
                // An error PDU echoes the service choice it answers. Each group below decodes the
                // error layout used by that group of services.
                switch (answer.receivedServiceChoice) {
                    // services answering with a plain error class/code
                    case BACnet.ACKNOWLEDGE_ALARM:
                    case BACnet.CONFIRMED_EVENT_NOTIFICATION:
                    case BACnet.ATOMIC_READ_FILE:
                    case BACnet.ATOMIC_WRITE_FILE:
                    case BACnet.DELETE_OBJECT:
                    case BACnet.READ_PROPERTY:
                    case BACnet.READ_PROPERTY_MULTIPLE:
                    case BACnet.WRITE_PROPERTY:
                    case BACnet.DEVICE_COMMUNICATION_CONTROL:
                    case BACnet.REINITIALIZE_DEVICE:
                    case BACnet.READ_RANGE: {
                        int reason = answer.decodeError(-1);
                        CommException ex = new BACnetErrorException(reason);
                        BACnetErrorException.ErrorCode errorCode = BACnetErrorException.getErrorCodeEnum(reason);
                        // Only object-class errors mark the object dead for the deadlist timeout.
                        // Unknown-property and unknown-object are left out, so a request that
                        // names a missing item does not block later reads of that object.
                        if (BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT
                                && errorCode != BACnetErrorException.ERROR_UNKNOWN_PROPERTY
                                && errorCode != BACnetErrorException.ERROR_UNKNOWN_OBJECT
                                && deadList != null
                                && useDeadList) {
                            if (trace.detail) trace.info("Put dead object in list");
                            deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                        }
                        throw ex;
                    }

                    // AddListElement and RemoveListElement errors carry a context-tagged error
                    // followed by the first failed element number.
                    case BACnet.ADD_LIST_ELEMENT:
                    case BACnet.REMOVE_LIST_ELEMENT: {
                        int reason = answer.decodeError(0);
                        int element = answer.decodeUnsigned(1);
                        throw new BACnetErrorException(BACnetErrorException.getErrorClassEnum(reason), BACnetErrorException.getErrorCodeEnum(reason), null, -1, -1, -1, -1, element);
                    }

                    case BACnet.CREATE_OBJECT: {
                        int reason = answer.decodeError(0);
                        int firstFailed = answer.decodeUnsigned(1);
                        CommException ex = new BACnetErrorException(reason);
                        if (trace.detail) trace.info("Failed Create Object: " + reason + " - " + firstFailed);
                        if ((BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT)
                                && deadList != null
                                && useDeadList) {
                            if (trace.detail) trace.info("Put dead object in list");
                            deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                        }
                        throw ex;
                    }

                    // A WritePropertyMultiple error names the first failed write: its object, its
                    // property, and an array index that is -1 when the index is absent.
                    case BACnet.WRITE_PROPERTY_MULTIPLE: {
                        int reason = answer.decodeError(0);
                        answer.decodeOpen(1);
                        int objid = answer.decodeObjectId(0);
                        int propid = answer.decodeEnumerated(1);
                        int index = answer.isContext(2) ? answer.decodeUnsigned(2) : -1;
                        answer.decodeClose(1);
                        // Buffer containing correct data on error class + error code + etc
                        throw new WritePropertyMultipleException(reason, objid, propid, index);
                    }

                    case BACnet.CONFIRMED_PRIVATE_TRANSFER: {
                        int reason = answer.decodeError(0);
                        int vendId = answer.decodeUnsigned(1);
                        int serviceNumber = answer.decodeUnsigned(2);

                        CommException ex = new BACnetErrorException(reason,
                                "Confirmed private transfer failure: " + vendId + "," + serviceNumber);

                        if (trace.general)
                            trace.error("Confirmed Private Transfer Error reason=" + reason);

                        if ((BACnetErrorException.getErrorClassEnum(reason) == BACnetErrorException.ERROR_OBJECT)
                                && deadList != null
                                && useDeadList) {
                            if (trace.detail) trace.info("Put dead object in list");
                            deadList.putDeviceObject(saveDevid, saveObjid, timeout, ex);
                        }
                        throw ex;
                    }

                    default:
                        throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_OTHER, "Error from unexpected service");
                }
            }
            case BACnet.APCI_TYPE_REJECT: {
                // The reason is the single byte left in a Reject PDU.
                short reason = (short) answer.readByte();
                BACnetRejectException.RejectReason rejectreason = BACnetRejectException.getRejectReason(reason);
                throw new BACnetRejectException(rejectreason, "Reject Response");
            }

            case BACnet.APCI_TYPE_ABORT: {
                // The reason is the single byte left in an Abort PDU.
                short reason = (short) answer.readByte();
                BACnetAbortException.AbortReason abortreason = BACnetAbortException.getAbortReason(reason);
                throw new BACnetAbortException(abortreason, "Abort Response");
            }

            default:
                // bad packet type back..
                throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_BAD_RESPONSE, "Other");
        }
    }

    private BACnetPacket readPropertyHelper(int devid, int objid, int propid, int index) throws CommException {
        return readPropertyHelper(devid, objid, propid, index, false);
    }

    private BACnetPacket readPropertyHelper(int devid, int objid, int propid, int index, boolean ignoreBindingState) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);

        setPacketAddressing(p, devid, ignoreBindingState);
        p.setServiceChoice(BACnet.READ_PROPERTY);

        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);
        if (index != -1) p.encodeUnsigned(2, index);

        if (trace.verbose)
            trace.info("readPropertyHelper for " + BACnet.intToDisplayString(devid) + ":" + BACnet.intToDisplayString(objid) + " Property: " + propid);

        p = confirmedRequestHelper(p);
        // Moves past the echoed object, property and optional index, then opens the value, so the
        // returned buffer starts at the value data.
        p.skipContext(0);
        p.skipContext(1);
        if (index != -1) p.skipContext(2);
        p.decodeOpen(3);
        return p;
    }

    private BACnetPacket writePropertyHelperStart(int devid, int objid, int propid, int index) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.WRITE_PROPERTY);
        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);
        if (index != -1) p.encodeUnsigned(2, index);
        p.encodeOpen(3);

        return p;
    }

    private void writePropertyHelperEnd(BACnetPacket p, int priority) throws CommException {
        p.encodeClose(3);
        if (priority != -1) p.encodeUnsigned(4, priority);

        confirmedRequestHelper(p);
    }

    private BACnetPacket AtomicReadFileHelper(int devid, int objid, int method, int start, int count) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.ATOMIC_READ_FILE);
        p.encodeObjectId(-1, objid);
        if (method == 1) {
            p.encodeOpen(0);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
            p.encodeClose(0);
        }
        if (method == 0) {
            p.encodeOpen(1);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
            p.encodeClose(1);
        }
        p = confirmedRequestHelper(p);
        return p;
    }


    private BACnetPacket writeAtomicFileHelperStart(int devid, int objid, int method, int start, int count) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.ATOMIC_WRITE_FILE);
        p.encodeObjectId(-1, objid);

        if (method == 1) {
            p.encodeOpen(0);
            p.encodeInteger(-1, start);
        }
        if (method == 0) {
            p.encodeOpen(1);
            p.encodeInteger(-1, start);
            p.encodeUnsigned(-1, count);
        }
        return p;
    }

    private BACnetPacket writeAtomicFileHelperEnd(BACnetPacket p, int method) throws CommException {
        if (method == 1) p.encodeClose(0);
        if (method == 0) p.encodeClose(1);
        p = confirmedRequestHelper(p);
        return p;
    }

    private BACnetPacket readRangeHelperStart(int devid, int objid, int propid, int index) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.READ_RANGE);
        p.encodeObjectId(0, objid);
        p.encodeUnsigned(1, propid);
        if (index != -1) p.encodeUnsigned(2, index);
        return p;
    }

    private BACnetPacket readRangeHelperEnd(BACnetPacket p) throws CommException {
        p = confirmedRequestHelper(p);

        p.skipContext(0);
        p.skipContext(1);
        return p;
    }

    private BACnetPacket reinitializeDeviceHelper(int devid, int state, String password) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, -1);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.REINITIALIZE_DEVICE);
        p.encodeEnumerated(0, state);
        if (password.length() > 0)
            p.encodeCharacterString(1, password, (byte) BACnet.ANSI_X34);
        p = confirmedRequestHelper(p);

        return p;
    }

    private BACnetPacket createObjectStart(int devid, int objid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.CREATE_OBJECT);
        int objInstance = BACnet.getObjidInstance(objid);
        int objType = BACnet.getObjidType(objid);
        p.encodeOpen(0);
        if (objInstance == -1) {
            p.encodeEnumerated(0, objType);
        } else p.encodeObjectId(1, objid);
        p.encodeClose(0);
        return p;
    }

    private BACnetPacket deleteObjectHelper(int devid, int objid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.DELETE_OBJECT);
        p.encodeObjectId(-1, objid);
        p = confirmedRequestHelper(p);

        return p;
    }

    private void sendTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp) throws CommException {
        p.setServiceChoice(BACnet.TIME_SYNCHRONIZATION);
        p.encodeDateTime(-1, timestamp);
        myProtocol.getAppLayer().sendUnconfirmed(p);
    }

    private void sendUTCTimeSynchronizationHelper(BACnetPacket p, CJTimeStamp timestamp) throws CommException {
        p.setServiceChoice(BACnet.UTC_TIME_SYNCHRONIZATION);
        p.encodeDateTime(-1, timestamp);
        myProtocol.getAppLayer().sendUnconfirmed(p);
    }

    private void addPropertyValue(BACnetPacket p, int propid, int index, String value, int datatype, int priority) throws CommException {
        p.encodeUnsigned(0, propid);
        if (index != -1) p.encodeUnsigned(1, index);

        p.encodeOpen(2);
        p.encodeAnyFromString(-1, value, datatype);
        p.encodeClose(2);

        if (priority != -1) p.encodeUnsigned(3, priority);
    }

    private BACnetPacket rpmHelperStart(int devid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, -1);

        // The destination devid is set here before addressing.
        p.destinationDevid = devid;
        setPacketAddressing(p, devid);

        p.setServiceChoice(BACnet.READ_PROPERTY_MULTIPLE);
        return p;
    }

    //Multiple Properties can be referenced by one object.
    //End of each reference is delineated by a the Close Tag
    private void rpmHelperAddPropertyReference(BACnetPacket p, int propid, int index) throws CommException {
        p.encodeUnsigned(0, propid);
        if (index != -1) p.encodeUnsigned(1, index);
    }

    //Multiple Objects can be referenced in a RPM Request.
    //Each begins with a Context tag of 0
    //closing the Context 1 Open Tag, Delineates the end of an object.
    private void rpmHelperEndObject(BACnetPacket p) throws CommException {
        p.encodeClose(1);
    }

    private BACnetPacket wpmHelperStart(int devid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, -1);

        p.destinationDevid = devid;
        setPacketAddressing(p, devid);

        p.setServiceChoice(BACnet.WRITE_PROPERTY_MULTIPLE);
        return p;
    }

    private void propertyValueHelper(BACnetPacket p, int propid, int index, int priority, Buffer value) throws CommException {
        p.encodeEnumerated(0, propid);
        if (index != -1) p.encodeUnsigned(1, index);
        p.encodeOpen(2);
        p.putBuffer(value);
        p.encodeClose(2);
        if (priority != -1) p.encodeUnsigned(3, priority);
    }

    private BACnetPacket aleHelperStart(int devid, int objid, int propid, int index) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);

        p.destinationDevid = devid;
        setPacketAddressing(p, devid);

        p.setServiceChoice(BACnet.ADD_LIST_ELEMENT);

        p.encodeObjectId(0, objid);
        p.encodeEnumerated(1, propid);
        if (index != -1) p.encodeUnsigned(2, index);
        p.encodeOpen(3);

        return p;
    }

    private BACnetPacket rleHelperStart(int devid, int objid, int propid, int index) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, objid);

        p.destinationDevid = devid;
        setPacketAddressing(p, devid);

        p.setServiceChoice(BACnet.REMOVE_LIST_ELEMENT);

        p.encodeObjectId(0, objid);
        p.encodeEnumerated(1, propid);
        if (index != -1) p.encodeUnsigned(2, index);
        p.encodeOpen(3);

        return p;
    }

    private Set<Integer> outstandingMakeBindingValid = new TreeSet<Integer>();

    private synchronized boolean registerPendingMakeBindingValid(int devid) {
        return outstandingMakeBindingValid.add(devid);
    }

    private synchronized void unregisterPendingMakeBindingValid(int devid) {
        outstandingMakeBindingValid.remove(devid);
    }


    public void updateBindingInfo(String devstr)  throws CommException {
        int devid = BACnet.stringToInt(devstr);
        BACnetAddressBinding addrbind = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
        if (addrbind != null) {
            addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);
            BACnetAddressBinding binding = makeBindingValid(addrbind);
            myDevice.getAddressBindingTable().addAddressBinding(binding, true);
        }
    }

    /**
     * Fills in max APDU, segmentation support and max segments for a binding by reading the
     * device's own object. It moves through NOT_VALID, then PENDING, then PARTIAL, then VALID.
     * Only one thread per devid does the reads, and any other caller waits on the binding for up
     * to the confirmed request timeout.
     */
    private BACnetAddressBinding makeBindingValid(BACnetAddressBinding addrbind) throws CommException {
        int devid = addrbind.getDevid();
        // add() returns false when another thread already owns this devid. The finally block
        // always removes the devid so later callers are not blocked.
        if (registerPendingMakeBindingValid(devid)) {
            if (trace.detail) trace.info("Making Binding Valid for " + BACnet.intToDisplayString(devid));
            if (trace.verbose) trace.info("Making Binding Valid for " + BACnet.intToDisplayString(devid) + "Binding: " + addrbind.toString());

            try {
                try {
                    if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID) {
                        addrbind.setDataValid(BACnetAddressBinding.ValidState.PENDING);
                        // Read Max APDU Length Accepted
                        BACnetPacket p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), BACnet.PROPID_MAX_APDU_LENGTH_ACCEPTED, -1, true);
                        ASNBuffer buf = p.getAsnBuffer();
                        int maxAPDU = buf.decodeUnsigned(-1);
                        addrbind.setMaxApdu(maxAPDU);

                        //Read Segmentation Support
                        p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), BACnet.PROPID_SEGMENTATION_SUPPORTED, -1, true);
                        buf = p.getAsnBuffer();
                        int seg_supported = buf.decodeEnumerated(-1);
                        addrbind.setSegSupport(seg_supported);
                        addrbind.setDataValid(BACnetAddressBinding.ValidState.PARTIAL);
                    }

                    if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.PARTIAL) {
                        // 3 = no segmentation
                        if (addrbind.getSegSupport() == 3) {
                            addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                        } else {
                            // Read Max Segments Accepted
                            BACnetPacket p = readPropertyHelper(addrbind.getDevid(), addrbind.getDevid(), BACnet.PROPID_MAX_SEGMENTS_ACCEPTED, -1, true);
                            ASNBuffer buf = p.getAsnBuffer();
                            int max_seg_accepted = buf.decodeUnsigned(-1);
                            // A device that reports 0 max segments accepted is treated as having
                            // no segmentation.
                            if (max_seg_accepted == 0) addrbind.setSegSupport(3);
                            addrbind.setMaxSegsAccepted(max_seg_accepted);
                            addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                        }
                    }
                    return addrbind;
                } catch (CommException e) {
                    if (trace.on) trace.error("Address binding was not updated with valid 'Segmentation' or 'APDU' settings for some reason.  Using default values.");
                    addrbind.setSegSupport(3);
                    addrbind.setMaxApdu(BACnet.maxResponseTranslationArray[3]);
                    addrbind.setMaxSegsAccepted(BACnet.maxSegsTranslationArray[0]);
                    addrbind.setDataValid(BACnetAddressBinding.ValidState.VALID);
                    return addrbind;
                }
            } finally {
                unregisterPendingMakeBindingValid(devid);
            }
        }
        // Await completion of other thread if pending...
        else {
            int timeout = myProtocol.getConfirmedRequestTimeout();
            // This local timeout shadows the deadlist timeout field. It is the confirmed request
            // timeout in ms.
            addrbind.waitForValid(timeout);

            if (addrbind.isDataValid()) return addrbind;
            else {
                CommException ex = new CommNoResponseException("AddressBinding was not updated. --- Modify <" + myProtocol.confirmedRequestTimeout + "> tuning parameter. --- ");
                // The waiting thread does not read the device itself. If the owner thread fails to
                // finish in time, the device is marked dead.
                addDeviceToDeadList(devid, ex);
                throw ex;
            }
        }
    }

    private boolean isRnetDataLink() {
        if (myProtocol.getDataLink() instanceof BACnetDataLinkRnet)
            return true;
        return false;
    }

    /**
     * gets the physical destination address for specified device
     *
     * @param devid device to get address for
     * @return physical address
     */
    private BACnetAddressBinding getDestinationAddress(int devid, boolean ignoreBindingState) throws CommException {
        if (trace.verbose) trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());
        BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
        if (binding != null) {
            // An RNet datalink always uses the binding as it stands and never runs the validation
            // reads.
            if (binding.isDataValid() || ignoreBindingState || isRnetDataLink()) {
                if (trace.detail)
                    trace.info("Binding is valid or ignoring: " + BACnet.intToDisplayString(devid) + " size=" + binding.getMaxApdu());
                return binding;
            }
            binding = makeBindingValid(binding);
            return binding;
        }
        checkForDeadDeviceObject(devid, devid);

        // Only the first caller for a devid sends a Who-Is. Other callers just wait on the same
        // table lookup.
        if (myDevice.registerPendingWhoIs(devid)) sendWhoIs(-1, devid, devid);

        // wait up to the confirmed request timeout for the I-Am answer
        try {
            int timeout = myProtocol.getConfirmedRequestTimeout();
            // The binding table lookup takes its wait in seconds, so a confirmed request timeout
            // of 3000 ms waits 3 s. Any timeout under 1000 ms waits 0 s.
            binding = myDevice.getAddressBindingTable().getAddressBinding(devid, timeout / 1000);
            if (trace.verbose) trace.info(myDevice.getAddressBindingTable().getAddressBindings().toString());
            if (binding == null) {
                CommException ex = new CommNoResponseException("No response to WHO-IS for " + BACnet.intToDisplayString(devid) + ". ");
                addDeviceToDeadList(devid, ex);
                throw ex;
            }
        } finally {
            myDevice.unregisterPendingWhoIs(devid);
        }
        return binding;
    }

    /**
     * search for a BACnet object on device, searching by object name.  If not unique, more than one device
     * will return an objid.
     *
     * @param devInstanceLow  device instance low value
     * @param devInstanceHigh device instance high value
     * @param name            name to search for
     */
    public void sendWhoHasByName(int devInstanceLow, int devInstanceHigh, String name) {
        BACnetPacket p = new BACnetPacket();

        p.setDestinationAddress(new BACnetAddress(65535, null));
        try {
            if (devInstanceLow != -1) {
                p.encodeUnsigned(0, devInstanceLow);
                p.encodeUnsigned(1, devInstanceHigh);
            }
            // objectName
            p.encodeCharacterString(3, name, (byte) BACnet.ANSI_X34);

            p.setServiceChoice(BACnet.WHO_HAS);
            myProtocol.getAppLayer().sendUnconfirmed(p);
        } catch (CommException comm) {
        }
    }

    /**
     * sendIAmBroadcast -
     */
    public void sendIAmBroadcast(int devid) {
        BACnetPacket p = new BACnetPacket();

        p.setDestinationAddress(new BACnetAddress(65535, null));
        try {
            myDevice.sendIAmResponse(p, myProtocol.getServer());
        } catch (CommException e) {
            if (trace.general) trace.error("Sending IAM response failed");
        }
    }

    /**
     * Create a new BACnetPacket object, for the desired device.  This sets the destination
     * address and segmentation support from the device's binding, and routes through a
     * router when the device is on a remote network.
     */
    private BACnetPacket getNewPacket(int devid, int objid) throws CommException {
        BACnetAddressBinding binding = getDestinationAddress(devid, false);
        BACnetPacket p = BACnetPacket.createApduPacket(binding.getMaxApdu());
        p.setDestinationAddress(binding.address);
        p.setSegSupported((byte) binding.getSegSupport());

        // remote network: send to the router instead of directly to the destination device
        int destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
        if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork())
            p.setDLDestinationAddress(getRouterAddress(((BACnetAddress) p.getDestinationAddress()).getNetwork(), devid));

        return p;
    }

    /**
     * return binding for first device advertised via WHO-HAS with requested name
     */
    public BACnetObjectBinding getObjectBinding(int devid, String name, int timeout) {
        synchronized (myDevice.objectBindingLock) {
            BACnetObjectBinding objectBinding = null;
            CJTimer timer = null;
            if (timeout > 0) timer = new CJTimer(timeout, TimeUnit.MILLISECONDS);

            objectBinding = myDevice.getObjectBinding(devid, name);
            // The Who-Is query is sent once. The loop then waits on the lock in 1 s steps until
            // the timer runs out, and with no timeout it returns at once.
            if (objectBinding == null) sendWhoHasByName(-1, devid, name);
            while (objectBinding == null && timer != null && !timer.expired()) {
                try {
                    myDevice.objectBindingLock.wait(1000);
                } catch (InterruptedException e) {
                }
                objectBinding = myDevice.getObjectBinding(devid, name);
            }
            return objectBinding;
        }
    }

    private void setPacketAddressing(BACnetPacket p, int devid) throws CommException {
        setPacketAddressing(p, devid, false);
    }

    /**
     * Set the destination of a packet from the device's address binding, along with this device's
     * APDU and segmentation settings, and route through a router when the device is on a remote network.
     *
     * @param p                  - packet
     * @param devid              - destination device
     * @param ignoreBindingState - use the binding even if its data is not valid yet
     * @throws CommException
     */
    private void setPacketAddressing(BACnetPacket p, int devid, boolean ignoreBindingState) throws CommException {
        BACnetAddressBinding binding = getDestinationAddress(devid, ignoreBindingState);
        p.setDestinationAddress(binding.address);
        p.setMaxAPDU(myDevice.getMaxApduLengthAccepted());
        p.setSegSupported((byte) myDevice.getSegmentationSupported());
        p.setMaxSegs((byte) myDevice.getMaxSegmentsAccepted());

        int destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();
        if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork())
            p.setDLDestinationAddress(getRouterAddress(((BACnetAddress) p.getDestinationAddress()).getNetwork(), devid));
    }

    private BACnetRouterAddress getRouterAddress(int network, int devid) throws CommException {
        // On RNet the gateway itself is always the router, whatever network is asked for.
        if (myProtocol.getDataLink() instanceof BACnetDataLinkRnet)
            return new BACnetRouterAddress(((BACnetDataLinkRnet) myProtocol.getDataLink()).myNetwork, myProtocol.getDataLink().getAddress().getMacAddress(), 0, 0);

        // Router already known for this network
        BACnetRouterAddress routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 0);
        if (routerAddress != null) return routerAddress;

        // Await pending WHO-IS-ROUTER or send a new one...
        if (myDevice.registerPendingWhoIsRouter(network)) myProtocol.getNetLayer().sendWhoIsRouter(network);

        try {
            CommTimer t = new CommTimer();
            int timeout = myProtocol.getConfirmedRequestTimeout();
            while (true) {
                if (t.elapsed() >= timeout) {
                    CommException ex = new CommNoResponseException("No response to WHO-IS-ROUTER. --- Modify <" + myProtocol.confirmedRequestTimeout + "> tuning parameter. --- ");
                    // devid -1 is used for time sync to a bare network address. In that case no
                    // device is put on the dead list.
                    if (devid != -1) addDeviceToDeadList(devid, ex);
                    throw ex;
                }
                routerAddress = myDevice.getAddressBindingTable().getNetBinding(network, 10);
                if (routerAddress != null) break;
            }
            return routerAddress;
        } finally {
            myDevice.unregisterPendingWhoIsRouter(network);
        }
    }

    public BACnetAddressBinding[] readAddressBindingListProperty(int devid, int objid, int propid, int index) throws CommException {
        BACnetPacket p = readPropertyHelper(devid, objid, propid, index);
        int count = 0;
        int cursor = p.getReadCursor();
        // count the entries up to the closing tag, then rewind and decode them
        while (!p.isTagType((byte) BACnet.DATATYPE_CLOSE)) {
            p.decodeAddressBinding(-1);
            count++;
        }
        p.setReadCursor(cursor);
        BACnetAddressBinding[] result = new BACnetAddressBinding[count];
        for (int i = 0; i < count; i++)
            result[i] = p.decodeAddressBinding(-1);
        return result;
    }

    public void checkForDeadDeviceObject(int devid, int objid) throws CommDeadException {

        DeviceObjectList deadlist = getDeadList();
        if (deadlist != null) {
            DeviceObjectList.Data deadData = deadlist.findDeviceObject(devid, objid);
            if (deadData != null) {
                // This is a dead device object...
                throw new CommDeadException("Object is temporarily disabled.", deadData.getException());
            }
            // Check to see if device only is dead...
            deadData = deadlist.findDevice(devid);
            if (deadData != null) {
                throw new CommDeadException("Device is temporarily disabled. Check communications",
                        deadData.getException());
            }
            // Check to see if the network is dead...
            int network = -1;
            BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
            if (binding != null) {
                network = binding.getAddress().getNetwork();
            }
            // Network 0 and an unknown network (-1) are never looked up as dead networks.
            if (network != -1 && network != 0) {
                deadData = deadlist.findNetwork(network);
            }
            if (deadData != null) {
                // This is a dead network...
                throw new CommDeadException("Network is temporarily disabled. Check communications",
                        deadData.getException());
            }
        }
    }

    public void clearExpired() {
        if (deadList == null) {
            return;
        }
        // The dead list is swept at most once per deadlist timeout, 30000 ms by default, no matter
        // how often this is called.
        if (lastTimeClearedDeadList + timeout < CJIO.currentTimeMillis()) {
            deadList.clearExpired();
            lastTimeClearedDeadList = CJIO.currentTimeMillis();
        }
    }

    public DeviceObjectList getDeadList() {
        return deadList;
    }

    public void clearAllDead() {
        if (deadList != null) {
            deadList.clear();
        }
    }

    public List enumAllDead() {
        if (deadList != null) {
            return deadList.getDeviceObjectList();
        }
        return null;
    }

    /**
     * Add a device to the dead list, and also add all networks that are known to be 'serviced' by this device.
     *
     * @param devId
     * @param ex
     */
    private void addDeviceToDeadList(int devId, CommException ex) {
        if (deadList != null) {

            // When the device is a router listed in the router cache, every network it serves is
            // marked dead as well.
            deadList.putDevice(devId, timeout, ex);

            // Look up the nets serviced by this router and add them to the dead list
            String deviceId = BACnet.intToString(devId);
            if (routerNetworkCache != null && routerNetworkCache.containsKey(deviceId)) {
                List networks = (List) routerNetworkCache.get(deviceId);
                for (Object network : networks) {
                    int networkNumber = (Integer) network;
                    deadList.putNetwork(networkNumber, timeout, ex);
                }
            }
        }
    }

    public void setRouterCache(Map routerNetworkCache) {
        this.routerNetworkCache = routerNetworkCache;
    }

    public Buffer getEventInformation(int devid, int objid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.GET_EVENT_INFORMATION);
        if (objid > 0) p.encodeObjectId(0, objid);
        p = confirmedRequestHelper(p);
        return p.getBuffer();
    }

    public Buffer getAlarmSummary(int devid) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.GET_ALARM_SUMMARY);
        p = confirmedRequestHelper(p);
        return p.getBuffer();
    }

    public Buffer getEnrollmentSummary(int devid, Buffer buf) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);
        p.setServiceChoice(BACnet.GET_ENROLLMENT_SUMMARY);
        p.putBuffer(buf);
        p = confirmedRequestHelper(p);

        return p.getBuffer();
    }

    public Buffer bxmlRequest(int devid, Buffer buffer, boolean confirmed) throws CommException {
        BACnetPacket p = new BACnetPacket(devid, devid);
        setPacketAddressing(p, devid);

        // first byte of the buffer is the service choice
        int serviceChoice = buffer.readByte();
        p.setServiceChoice(serviceChoice);
        p.putBuffer(buffer);

        if (confirmed) {
            BACnetPacket response = confirmedRequestHelper(p);
            return response.getBuffer();
        } else {
            myProtocol.getAppLayer().sendUnconfirmed(p);
            return null;
        }
    }

    private boolean canReceiveSegments(int seg_supported) {
        return (seg_supported == 0 || seg_supported == 2);
    }

    public DeviceInfo determinePathMaxAPDU(int devid, boolean searchFor) {
        try {
            // First get max_apdu tolerable by device itself
            BACnetAddressBinding binding = myDevice.getAddressBindingTable().getAddressBinding(devid, 0);
            if (searchFor) binding = getDestinationAddress(devid, false);
            if (binding == null)
                throw new CommException(ErrorNumber.ADDRESS_NOT_BOUND, "Binding is not available at this time. Cannot determine path APDU.");
            else {
                int toDeviceMaxAPDU = binding.getMaxApdu();
                int myDeviceMaxAPDU = BACnet.maxResponseTranslationArray[myDevice.getMaxApduLengthAccepted()];
                // Get the smallest max_apdu of ourselves and the destination device
                int pathDeviceMaxAPDU = Math.min(toDeviceMaxAPDU, myDeviceMaxAPDU);

                // Segmentation is used only when both ends can receive segments, meaning their
                // segmentation value is 0 or 2.
                boolean allSupportSegmentation = canReceiveSegments(binding.segSupport) && canReceiveSegments(myDevice.getSegmentationSupported());
                int toDeviceMaxSegsAccepted = binding.getMaxSegsAccepted();
                int myDeviceMaxSegsAccepted = BACnet.maxSegsTranslationArray[myDevice.getMaxSegmentsAccepted()];
                int pathDeviceMaxSegs = Math.min(toDeviceMaxSegsAccepted, myDeviceMaxSegsAccepted);
                // If the device is behind a router, the router's max_apdu limits the path as well.
                int destinationNetwork = binding.getAddress().getNetwork();
                if (destinationNetwork != 0 && destinationNetwork != ((BACnetAddress) myProtocol.getDataLink().getAddress()).getNetwork()) {
                    BACnetRouterAddress rAddress = getRouterAddress(destinationNetwork, devid);
                    BACnetAddressBinding rbinding = myDevice.getAddressBindingTable().getAddressBinding(rAddress);
                    if (rbinding != null) {
                        // The router's max APDU is used only when we already hold a binding for
                        // that router.
                        int routerDeviceMaxAPDU = rbinding.getMaxApdu();
                        pathDeviceMaxAPDU = Math.min(pathDeviceMaxAPDU, routerDeviceMaxAPDU);
                    }
                }
                return new DeviceInfo(pathDeviceMaxAPDU, allSupportSegmentation, pathDeviceMaxSegs);
            }
        } catch (CommException e) {
            if (trace.on)
                trace.info("Default MAX APDU of 480 is being used due to error. " + e.getMessage());
            // Any failure falls back to the default DeviceInfo.
            return new DeviceInfo();
        }
    }

    /**
     * Collects the response buffers of a chunked RPM request, along with the scan position
     * and the number of entries still to be read.
     */
    private static class RPM_results {
        int remaining;
        int lastscan;
        List<ASNBuffer> resultBuffers;

        public RPM_results(int start, int size) {
            this.lastscan = start;
            this.remaining = size;
            this.resultBuffers = new ArrayList<ASNBuffer>(1);
        }

        public int getLastScan() {
            return lastscan;
        }

        public int getRemaining() {
            return remaining;
        }

        public List<ASNBuffer> getBufferList() {
            return resultBuffers;
        }

        /**
         * Appends every later buffer onto the first one, changing it in place. There must be at
         * least one buffer.
         */
        public ASNBuffer getResultBuffer() throws CommException {
            ASNBuffer buf = resultBuffers.get(0);
            for (int i = 1; i < resultBuffers.size(); i++) {
                ASNBuffer nextBuf = resultBuffers.get(i);
                byte[] data = nextBuf.getData();
                buf.writeBytes_fast(data, 0, data.length);
            }
            return buf;
        }

        public void update(int start, int size) {
            this.lastscan = start;
            this.remaining = size;
        }
    }

    private boolean isArray(int propid) {
        if(propid == 110)
            return true;

        if(propid == 76)
            return true;

        return false;
    }

    /**
     * Stitches the per-element RPM answers back into one whole-array result. An element index of 1
     * starts the object and property header, and the closing tags are written once after all
     * buffers. The method assumes all the buffers hold one array of one property.
     */
    private ASNBuffer convertArrayResultsToWholeArrayResults(RPM_results arrayresults){
//[0] Objid
        int objid = -1;
//[1] Open
//    [2] PropId
        int propid = -1;
//    [3] Index
        int index;
//    [4] Open
//       ....
//    [4] Close

//[1] Close
        ASNBuffer fullBuffer = new ASNBuffer(50);
        try {
            for(ASNBuffer buf : arrayresults.getBufferList()){
                objid = buf.decodeObjectId(0);
                buf.decodeOpen(1);
                while(buf.hasMore() && !buf.isClose(1)){
                    propid = buf.decodeEnumerated(2);
                    index = buf.decodeUnsigned(3);
                    if(index == 1){
                        fullBuffer.encodeObjectId(0,objid);
                        fullBuffer.encodeOpen(1);
                        fullBuffer.encodeEnumerated(2,propid);
                        fullBuffer.encodeOpen(4);
                    }
                    buf.decodeOpen(4);
                    BACnetAnyType any = buf.decodeAny(-1);
                    fullBuffer.encodeAny(-1, any);
                    buf.decodeClose(4);
                }
                
            }
            fullBuffer.encodeClose(4);
            fullBuffer.encodeClose(1);

        } catch (CommException e) {
            trace.error("Could not convert array type buffer results into whole array type buffer results for "+ BACnet.intToDisplayString(objid) + " Property " + propid );
        }

        return fullBuffer;
    }

    private void rpm_helper_byObject(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> props,
                                             int chunk_size, RPM_results results, boolean useFallback) throws CommException {
        int start = results.getLastScan();

        while (results.getRemaining() > 0) {
            int remaining = results.getRemaining();
            chunk_size = Math.min(chunk_size, remaining);
            List<BACnetMultiplePropertyContainer.PropertyData> sublist = props.subList(start, start + chunk_size);
            
            try {
                Buffer buffer = readPropertyMultipleInternal(devid, objid, sublist);
                results.getBufferList().add((ASNBuffer) buffer);
                start += chunk_size;
                remaining -= chunk_size;
                results.update(start, remaining);
            } catch (BACnetException e) {
                if (!useFallback)
                    throw e;

                if (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()
                    || e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue()
                    || e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue()) {
                    if (trace.detail) trace.info("RPM fallback by object occurred: chunk_size = " + chunk_size);
                    // On an overflow or segmentation abort the chunk is halved and the same range
                    // is retried. A chunk of 1 that still fails is read array element by element,
                    // or rethrown when the property is not an array.
                    int new_chunk_size = chunk_size / 2;
                    if (new_chunk_size == 0 && chunk_size != 1) {
                        new_chunk_size = 1;
                    }

                    if (new_chunk_size < 1) {
                        // a single property is still too big: read arrays element by element
                        BACnetMultiplePropertyContainer.PropertyData pd = sublist.get(0);
                        if(isArray(pd.propid)){
                            List<BACnetMultiplePropertyContainer.PropertyData> properties = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
                            // Index 0 of an array returns its length. Elements are then requested
                            // from position 1 up to that length.
                            ASNBuffer asnResultBuffer = (ASNBuffer)readProperty(devid, objid, pd.propid, 0);
                            int size = asnResultBuffer.decodeUnsigned(-1);
                            RPM_results arrayresults = new RPM_results(0, size);
                            int position = 1;
                            while(size-- > 0){
                                BACnetMultiplePropertyContainer.PropertyData pda = new BACnetMultiplePropertyContainer.PropertyData(pd.propid, position, -1);
                                properties.add(pda);
                                position++;
                            }

                            int chunk = calculateInitialChunkSize(devid, properties);
                            rpm_helper_byObject(devid, objid, properties, chunk, arrayresults, true);
                            ASNBuffer mynewbuffer = convertArrayResultsToWholeArrayResults(arrayresults);
                            results.getBufferList().add(mynewbuffer);
                            // One whole array stands in for the single property that failed.
                            results.update(start++, (results.getRemaining() - 1));
                        }else{
                            e.addInfo("This request cannot be made using RPM.  Reverting this device to use RP requests.");
                            throw e;
                        }
                    }
                    else{
                        rpm_helper_byObject(devid, objid, props, new_chunk_size, results, useFallback);
                    }
                }
                else
                    throw e;
            }
        }
    }
    
    private void rpm_helper(List<BACnetMultiplePropertyContainer> mpc_List, int chunk_size, RPM_results results, boolean useFallback) throws CommException {
        int start = results.getLastScan();

        while (results.getRemaining() > 0) {
            int remaining = results.getRemaining();
            chunk_size = Math.min(chunk_size, remaining);
            List<BACnetMultiplePropertyContainer> sublist = mpc_List.subList(start, start + chunk_size);
            
            try {
                BACnetMultiplePropertyContainer mpc = sublist.get(0);
                Buffer buffer = readPropertyMultipleInternal(mpc.getDevid(), sublist);
                results.getBufferList().add((ASNBuffer) buffer);
                start += chunk_size;
                remaining -= chunk_size;
                results.update(start, remaining);
            } catch (BACnetException e) {
                if (!useFallback)
                    throw e;

                if (e.getReason() == BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue()
                    || e.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue()
                    || e.getReason() == BACnetAbortException.ABORT_BUFFER_OVERFLOW.getValue()) {
                    if (trace.detail) trace.info("RPM fallback occurred: chunk_size = " + chunk_size);
                    int new_chunk_size = chunk_size / 2;

                    // Below 2 objects per request, every object in the chunk is read on its own
                    // with per-property chunking.
                    if (new_chunk_size < 2) {
                        
                        try {
                        	
                        	for ( BACnetMultiplePropertyContainer pc : sublist) {
	                        	doWorkByObject( pc, useFallback );
	                        	results.getBufferList().add((ASNBuffer) pc.getBuffer());
	                            results.update(start++, (results.getRemaining() - 1));
                        	}
                        }
                        catch ( CommException ex ) {
                            ex.addInfo("Attempt to RPM by object failed. Retry using RP service.");
                            throw ex;
                        }
                    }
                    else
                        rpm_helper(mpc_List, new_chunk_size, results, useFallback);
                }
                else
                    throw e;
            }
        }
    }
    
    private void doWorkByObject(BACnetMultiplePropertyContainer pc, boolean useFallback) throws CommException {
    	try {
	    	RPM_results results = new RPM_results(0, pc.getPropertyReferences().size());
	    	
	    	int chunk_size = calculateInitialChunkSize( pc.getDevid(), pc.getPropertyReferences() );
	    	if ( chunk_size == 0 ) {
	    		// A chunk size of 0 means not even one property fits, so this raises a
	    		// segmentation abort to trigger the fallback path.
	    		throw new BACnetAbortException( BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "Too Big for Object write");
	    	}
	    	else {
	    		rpm_helper_byObject( pc.getDevid(), pc.getObjid(), pc.getPropertyReferences(), chunk_size, results, useFallback );
	  	        pc.setBuffer( results.getResultBuffer() );
	    	}
    	}
    	catch ( CommException e ) {
            String msg = "RPM error ("
            			+ pc.whoIs()
            			+ ") ";
            e.addInfo(msg);
            throw e;
    	}
    }

    /**
     * Estimate how many properties of one object can be read in a single RPM request, based on the
     * path max APDU and the expected response size. When segmentation is supported, the whole list is
     * used unless it needs more segments than allowed.
     *
     * @param devid
     * @param mpcp
     * @return
     */
    private int calculateInitialChunkSize(int devid, List<BACnetMultiplePropertyContainer.PropertyData> mpcp) {
        // chunk_size = (maxAPDU - 10) / average response size. For example, 480 bytes and an
        // average of 47 bytes gives (480 - 10) / 47 = 10 properties per request.
        DeviceInfo devInfo = determinePathMaxAPDU(devid, false);
        int expectedResponseSize = calculateObjectResponseSize(mpcp);
        // This divides by zero when the list is empty, so callers must pass a non-empty list.
        int averageResponseSize = expectedResponseSize / mpcp.size();
        int chunk_size = (devInfo.getMaxAPDU() - 10) / averageResponseSize;

        chunk_size = Math.min(mpcp.size(), chunk_size);

        
        if (devInfo.isSegmentationSupported()) {//They support Segmentation
            // With segmentation the whole list is sent unless it needs more segments than allowed.
            // In that case the limit is the per-APDU chunk multiplied by the allowed segment
            // count.
            int segmentsRequired = expectedResponseSize / devInfo.getMaxAPDU();
            int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
            if (segmentsRequired > maxSegmentsAllowed) {
                int seg_chunk_size = chunk_size * maxSegmentsAllowed;
                return Math.min(mpcp.size(), seg_chunk_size);
            } else {
                return mpcp.size();
            }
        } else {
            return chunk_size;

        }
    }

    private int getPropertyType(short propid){
         return BACnetPropertyIdentifier.getEnum(propid).getDataType();
    }
    
    /**
     * A rough estimate in bytes: 3 for the tag, 4 more for an index, 2 for the open and close,
     * plus a fixed size for each data type. Strings count as 30 bytes and unknown types as 50.
     */
    private int calculateObjectResponseSize(List<BACnetMultiplePropertyContainer.PropertyData> mpcp) {
        int prop_size = 0;
        for (BACnetMultiplePropertyContainer.PropertyData pd : mpcp) {
        	int type = getPropertyType( (short) pd.propid );
            prop_size += 3;//Tag + PropLength
            if (pd.index != -1) {
                prop_size += 4;
            }
            prop_size += 2;
            switch(type){
            	//Other types (e.g. timestamps) are estimated at 50
            	//Character strings are estimated at 30 characters
                case BACnet.DATATYPE_BOOL:
                    prop_size += 2;
                    break;
                case BACnet.DATATYPE_UNS:
                    prop_size += 4;
                    break;
                case BACnet.DATATYPE_INT:
                    prop_size += 4;
                    break;
                case BACnet.DATATYPE_REAL:
                    prop_size += 5;
                    break;
                case BACnet.DATATYPE_CHRSTR:
                    prop_size += 30;
                    break;
                case BACnet.DATATYPE_BITSTR:
                    prop_size += 3;
                    break;
                case BACnet.DATATYPE_ENUM:
                    prop_size += 2;
                    break;
                case BACnet.DATATYPE_DATE:
                    prop_size += 5;
                    break;
                case BACnet.DATATYPE_TIME:
                    prop_size += 5;
                    break;
                case BACnet.DATATYPE_OBJID:
                    prop_size += 5;
                    break;
                default:
                    prop_size += 50;
            }
        }
        return prop_size;
    }

    private int getExpectedResponseSize(List<BACnetMultiplePropertyContainer> mpc_list){
        int expectedResponseSize = 0;
        for (BACnetMultiplePropertyContainer mpc : mpc_list)
            expectedResponseSize += calculateObjectResponseSize(mpc.getPropertyReferences());
        return expectedResponseSize;
    }

    /**
     * Estimate how many objects can be read in a single RPM request, based on the path max APDU
     * and the expected response size. When segmentation is supported, the whole list is used
     * unless it needs more segments than allowed.
     */
    private int calculateInitialChunkSize(List<BACnetMultiplePropertyContainer> mpc_list) {
        BACnetMultiplePropertyContainer mpc = mpc_list.get(0);
        // The true argument lets this look up the binding through Who-Is when it is not known yet.
        DeviceInfo devInfo = determinePathMaxAPDU(mpc.getDevid(), true);
        int expectedResponseSize = getExpectedResponseSize(mpc_list);
        
        int averageResponseSize = expectedResponseSize / mpc_list.size();
        // Each object adds about 10 bytes of tags on top of its properties. For example, 480 bytes
        // with an average of 50 gives 470 / 60 = 7 objects per request.
        int chunk_size = (devInfo.getMaxAPDU() - 10) / (10+averageResponseSize);

        chunk_size = Math.min(mpc_list.size(), chunk_size);

        
        if (devInfo.isSegmentationSupported()) {//They support Segmentation
            int segmentsRequired = expectedResponseSize / devInfo.getMaxAPDU();
            int maxSegmentsAllowed = Math.min(MAX_SEGMENTS_ALLOWED, devInfo.getMaxSegmentsAccepted());
            if (segmentsRequired > maxSegmentsAllowed) {
                int seg_chunk_size = chunk_size * maxSegmentsAllowed;
                return Math.min(mpc_list.size(), seg_chunk_size);
            } else {
                return mpc_list.size();
            }
        } else {
            return chunk_size;

        }
    }

    private Buffer readPropertyMultipleInternal(int devid, int objid, List<BACnetMultiplePropertyContainer.PropertyData> properties) throws CommException {
        String sdevid = BACnet.intToString(devid);
        String sobjid = BACnet.intToString(objid);
        List<BACnetMultiplePropertyContainer> ObjectPropertyReferences = new ArrayList<BACnetMultiplePropertyContainer>(1);
        BACnetMultiplePropertyContainer mpc = new BACnetMultiplePropertyContainer(sdevid, sobjid, properties);
        ObjectPropertyReferences.add(mpc);
        return readPropertyMultipleInternal(devid,ObjectPropertyReferences);
    }

    private Buffer readPropertyMultipleInternal(int devid, List<BACnetMultiplePropertyContainer> ObjectPropertyReferences) throws CommException {
//        Structures:
//        [0] Object ID
//[1] OPEN
//    [2] Propertyid
//    [3] Index - Optional
//    [x]
//    [2] Propertyid
//    [3] Index - Optional
//[1] CLOSE
//        [0] Object ID
//[1] OPEN
//    [2] Propertyid
//    [3] Index - Optional
// Obtained by getAsnBuffer() call
//        Structures:
//        [0] Object ID
//[2] Open Propertyid
//    [3] Index - Optional
//The above structure is then encapsulated inside of a[1] context type
//[1] Open
//    [3] Error -optional
//[1] Close
//on error this should end up with the following structure
//    [0] Error Class
//    [1] Error Code
//[1] Open
//    [3]FirstFailedElementNumber
//        [0] Object ID
//[2] Open Property ID
//    [3] Index - Optional
//    [5] Open error
//    [0] ErrorClass
//    [1] ErrorCode
//[5] Close
//        [x]
//    [0] Object ID
//[2] Open Property ID
//    [3] Index - Optional
//    [5] Error Class
//    [5] Error Code
//[1] Close
//

        BACnetPacket p = rpmHelperStart(devid);
        for (BACnetMultiplePropertyContainer obj : ObjectPropertyReferences) {
            // Objects that belong to another device are silently left out of the request.
            if (devid == obj.getDevid()) {
                List<BACnetMultiplePropertyContainer.PropertyData> properties = obj.getPropertyReferences();
                if (trace.verbose)
                    trace.info("RPM Object: " + BACnet.intToDisplayString(obj.getObjid()));
                p.encodeObjectId(0, obj.getObjid());

                p.encodeOpen(1);
                for (BACnetMultiplePropertyContainer.PropertyData pd : properties) {
                    rpmHelperAddPropertyReference(p, pd.propid, pd.index);
                }
                p.encodeClose(1);
            }
        }
        BACnetPacket response = confirmedRequestHelper(p);
        return response.getBuffer();
    }

    /**
     * Does nothing; this program does not handle any arguments.
     */
    public static void main(String[] args) {
    }
}
