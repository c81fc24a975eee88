/*
 * A placeholder BACnet device that a connection uses as its local device when none has been set.
 * It stores descriptive device settings that callers fill in through setters. When init is given a
 * protocol, it registers handlers for private transfer, I-Am and I-Have on that protocol's server.
 * It refuses property access: reads and writes raise unknown-property errors, list changes are
 * rejected, and every property id list is empty, while tsProperty turns a fixed set of the stored
 * values into text.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.IAmServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IHaveServiceExecute;
import com.callazo.green.comm.bacnet.protocol.PrivateTransferServiceExecute;
import com.callazo.green.common.CJTrace;

public class NonActiveDevice extends BACnetDevice
{
    private static final CJTrace trace = new CJTrace(NonActiveDevice.class);

    private String name;
    private String vendorName;
    private String modelName;
    private String softwareVersion;

    /**
     * The segment timeout has no setter, so getApduSegmentTimeout always returns 2000.
     */
    private int apdu_segment_timeout = 2000;
    private int apdu_timeout = 60000;
    private int apdu_retries = 0;

    /**
     * The constructor overwrites this with 0, so the initial 4 is never reported.
     */
    private byte deviceStatus = 4;
    /**
     * An index into BACnet.maxResponseTranslationArray rather than a length; tsProperty looks the
     * value up there, so anything passed to setMaxAPDU has to be a valid index into that array.
     */
    private short max_apdu_length_accepted = 3;
    private int segmentation_supported = 3;
    private int vendor_identifier = 24;
    private int max_segments_accepted = 0;

    private String firmware_revision = "0.0";

    public int getProtocolRevision() {
        return 4;
    }

    public NonActiveDevice(int instance, String name, AddressBindingTable addrBinding) {
        super(instance, addrBinding);
        this.deviceStatus = 0;
        // Name is the text that tsProperty reports for OBJECT_NAME.
        this.name = name;
    }

    /**
     * Registers confirmed and unconfirmed private transfer handlers, with true only for the
     * confirmed one, plus I-Am and I-Have handlers on the protocol's server. Then it calls
     * buildServicesSupported with those handlers already in place.
     */
    public void init(BACnetProtocol protocol)
    {
        BACnetServer myServer = protocol.getServer();
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(true));
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(false));
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_AM, new IAmServiceExecute());
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_HAVE, new IHaveServiceExecute());
        buildServicesSupported(protocol);
    }

    /**
     * Shows only the object id, formatted through BACnet.intToString.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" objid=");
        buf.append(BACnet.intToString(objid));
        return buf.toString();
    }

    public void setDesc(String newDesc) {
    }

    public void setVendorName(String newVendorName) {
        this.vendorName = newVendorName;
    }

    public void setModelName(String newModelName) {
        this.modelName = newModelName;
    }

    public void setSoftwareVersion(String newSoftwareVersion) {
        this.softwareVersion = newSoftwareVersion;
    }

    public void setSegmentationSupported(int supported) {
        segmentation_supported = supported;
    }

    public void setMaxAPDU(short max) {
        this.max_apdu_length_accepted = max;
    }

    public void setMaxSegmentsAccepted(int maxSegs) {
        this.max_segments_accepted = maxSegs;
    }

    public void setFirmwareRevision(String newFirmwareRevision) {
        this.firmware_revision = newFirmwareRevision;
    }

    public void setApduTimeout(int timeout) {
        this.apdu_timeout = timeout;
    }

    public void setNumberOfApduRetries(int retries) {
        this.apdu_retries = retries;
    }

    public int getVendorIdentifier() {
        return vendor_identifier;
    }

    public short getMaxApduLengthAccepted() {
        return max_apdu_length_accepted;
    }

    public int getSegmentationSupported() {
        return segmentation_supported;
    }

    public int getApduTimeout() {
        return apdu_timeout;
    }

    public int getApduSegmentTimeout() {
        return apdu_segment_timeout;
    }

    public int getNumberOfApduRetries() {
        return apdu_retries;
    }
    /**
     * Returns just the instance part of objid; IPConnection passes this value to protocol.start.
     */
    public int getInstance() {
        return BACnet.getObjidInstance(objid);
    }

    public int getMaxSegmentsAccepted() {
        return max_segments_accepted;
    }

    protected void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException {

    }

    protected void sendIHaveResponse(BACnetPacket p, int objid, String name, BACnetServer server) throws CommException {

    }

    public int getObjid() {
        return BACnet.getObjidInstance(objid);
    }

    public String getName() {
        return name;
    }

    /**
     * All three property id lists are empty arrays, never null.
     */
    public short[] getAllPropids() {
        return new short[0] ;
    }

    public short[] getRequiredPropids() {
        return new short[0] ;
    }

    public short[] getOptionalPropids() {
        return new short[0] ;
    }

    /**
     * Every property read fails with an unknown-property error, including OBJECT_NAME, whatever
     * propid and index are given.
     */
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
   {
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
   }

    /**
     * Writes fail the same way, so only the setters on this class change the stored values.
     */
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    /**
     * List changes are rejected as an unrecognized service rather than answered with a property
     * error.
     */
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, objid, propid, index);
    }

   public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
       throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, objid, propid, index);
   }

    /**
     * Text for display only, and index is ignored. String fields return null until their setters
     * run. MAX_APDU_LENGTH_ACCEPTED shows the translated value, by default the entry at index 3.
     * Any other propid yields "(unknown property)".
     */
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION:
                return softwareVersion;
            case BACnet.PropertyId.APDU_TIMEOUT:
                return "" + apdu_timeout;
            case BACnet.PropertyId.SYSTEM_STATUS:
                return BACnetDebug.tsDeviceStatus(deviceStatus);
            case BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED:
                return "" + BACnet.maxResponseTranslationArray[max_apdu_length_accepted];
            case BACnet.PropertyId.MODEL_NAME:
                return modelName;
            case BACnet.PropertyId.NUMBER_OF_APDU_RETRIES:
                return "" + apdu_retries;
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case BACnet.PropertyId.OBJECT_NAME:
                return name;
            case BACnet.PropertyId.OBJECT_TYPE:
                return "device";
            case BACnet.PropertyId.SEGMENTATION_SUPPORTED:
                return "" + segmentation_supported;
            case BACnet.PropertyId.VENDOR_NAME:
                return vendorName;
            default:
                return "(unknown property)";
        }
    }
}
