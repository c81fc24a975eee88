/*
 * Holds the property values of the local BACnet Device object and serves them to the protocol
 * layer. The constructor records the instance, name and public vendor id and marks the device
 * operational, and init then registers the service handlers on the protocol's server and builds
 * the supported-services and supported-objects data. Incoming reads go through encodeProperty and
 * writes through decodeProperty; each switches on the property id and passes any id it does not
 * handle to the base class. tsProperty gives the same values as text for tracing, and
 * sendIAmResponse and sendIHaveResponse build and send the discovery replies. cleanUp puts the
 * status back to the value it had before the constructor ran.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/*
 *
 *  The BACnetDeviceSpec class stores the device information for the BACnet Device object.
 *  It also handles the I-Am response.
 *
 */

public class BACnetDeviceSpec extends BACnetDevice
{
    /**
     * Used only by the two send methods, and only when detail tracing is on.
     */
    private final static CJTrace trace = new CJTrace(BACnetDeviceSpec.class);

    private String name = "";

    private String desc = "";
    private String vendorName = "";
    private String modelName = "";
    /**
     * This has no initializer, so it stays null until setSoftwareVersion is called; encodeProperty
     * and tsProperty hand it on as it is.
     */
    private String softwareVersion;
    /**
     * APDU_TIMEOUT, NUMBER_OF_APDU_RETRIES and APDU_SEGMENT_TIMEOUT are encoded unchanged as
     * unsigned values; only the first two have setters.
     */
    private int apdu_timeout = 3000;
    private int apdu_retries = 3;
    private int apdu_segment_timeout = 2000;
    /**
     * The constructor overwrites this start value with 0x00, and cleanUp sets it back to 0x04.
     */
    private byte deviceStatus = 0x04;
    private String firmwareRevision = "0.0";
    /**
     * This is an index into BACnet.maxResponseTranslationArray, not a byte count; encodeProperty,
     * tsProperty and sendIAmResponse all look the real value up through that array.
     */
    private short max_apdu_length_accepted = 4;
    /**
     * Encoded as the raw enumerated value; getSegmentationStatus turns it into text for toString.
     */
    private int segmentation_supported = 0;
    /**
     * Values below 7 are indexes into BACnet.maxSegsTranslationArray, and 7 or more are reported
     * literally; see the MAX_SEGMENTS_ACCEPTED case in encodeProperty.
     */
    private int max_segments_supported = 0;
    private int protocol_version = 1;
    private int protocol_revision = 12; // is this the right value?
    /**
     * getVendorIdentifier returns this field, while VENDOR_IDENTIFIER encoding, tsProperty and the
     * I-Am reply all use public_vendor_identifier instead.
     */
    private int vendor_identifier = 24; // is this the right value?
    /**
     * The constructor replaces this start value with its publicVendorId argument.
     */
    private int public_vendor_identifier = 24; // is this the right value?
    private int database_revision = 1;

    /**
     * Reported unchanged for ACTIVE_LOCALE, and this class has no setter for it.
     */
    private int locale = 11;
    private String serial_number = "";


    /**
     * Requires the name and instance.
     *
     * @param instance This is the device instance.
     * @param name     This is the device name.
     */
    public BACnetDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding)
    {
        // objid, which this class reads throughout, is a base-class field; the instance and
        // binding table are handed to the base constructor.
        super(instance, addrBinding);

        deviceStatus = 0x00; // operational
        this.name = name;
        // This is the id that reaches the network, both in VENDOR_IDENTIFIER reads and in I-Am
        // replies.
        public_vendor_identifier = publicVendorId;
    }

    // Property identifiers of the device object, added to those of the base class
    private short[] requiredPropidArray = new short[]{
            BACnet.PropertyId.OBJECT_IDENTIFIER, BACnet.PropertyId.OBJECT_NAME, BACnet.PropertyId.OBJECT_TYPE, BACnet.PropertyId.SYSTEM_STATUS, BACnet.PropertyId.VENDOR_NAME, BACnet.PropertyId.VENDOR_IDENTIFIER, BACnet.PropertyId.MODEL_NAME, BACnet.PropertyId.FIRMWARE_REVISION, BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION, BACnet.PropertyId.PROTOCOL_VERSION,
            BACnet.PropertyId.PROTOCOL_REVISION, BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED, BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED, BACnet.PropertyId.OBJECT_LIST, BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED, BACnet.PropertyId.SEGMENTATION_SUPPORTED, BACnet.PropertyId.APDU_TIMEOUT, BACnet.PropertyId.NUMBER_OF_APDU_RETRIES, BACnet.PropertyId.DEVICE_ADDRESS_BINDING, BACnet.PropertyId.DATABASE_REVISION
    };

    /**
     * These 7 ids are added to the base class's optional list by getOptionalPropids.
     */
    private short[] optionalPropidArray = new short[]{
            BACnet.PropertyId.DESCRIPTION, BACnet.PropertyId.LOCAL_TIME, BACnet.PropertyId.LOCAL_DATE, BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED, BACnet.PropertyId.APDU_SEGMENT_TIMEOUT, BACnet.PropertyId.ACTIVE_LOCALE, BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER
    };

    private short[] restartPropertiesArray = new short[]{
            BACnet.PropertyId.LAST_RESTART_REASON, BACnet.PropertyId.TIME_OF_DEVICE_RESTART
    };

    /**
     * Returns the base class's required ids combined with the 20 device ids above, through
     * BACnet.concatArrays, as a new array on each call.
     */
    public short[] getRequiredPropids()
    {
        short[] mylist = super.getRequiredPropids();
        mylist = BACnet.concatArrays(mylist, requiredPropidArray);
        return mylist;
    }

    /**
     * Same combination as getRequiredPropids, with the optional array in place of the required
     * one.
     */
    public short[] getOptionalPropids()
    {
        short[] mylist = super.getOptionalPropids();
        mylist = BACnet.concatArrays(mylist, optionalPropidArray);
        return mylist;

    }

    /**
     * Registers confirmed and unconfirmed service handlers on the protocol's server, then builds
     * the supported-services data and registers and builds the supported-object data;
     * encodeProperty later reports these through getServicesSupported and getObjectsSupported.
     */
    public void init(BACnetProtocol protocol)
    {
        BACnetServer myServer = protocol.getServer();

        // The event-notification, COV and private-transfer handlers take true when registered as
        // confirmed services and false when registered as unconfirmed ones.
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY, new ReadPropertyServiceExecute());
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.WRITE_PROPERTY, new WritePropertyServiceExecute());
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_EVENT_NOTIFICATION, new EventNotificationServiceExecute(true, protocol.getServerName()));
        myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(true));

        // Both COV services are opt-in through product properties that default to false, so
        // without configuration neither COV handler is registered.
        if (CJProduct.getBooleanProperty("bacnet.service.confirmed_cov_notification", false))
            myServer.registerConfirmedServiceHandler(BACnetServicesSupported.CONFIRMED_COV_NOTIFICATION, new COVNotificationServiceExecute(true, protocol.getServerName()));
        if (CJProduct.getBooleanProperty("bacnet.service.unconfirmed_cov_notification", false))
            myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_COV_NOTIFICATION, new COVNotificationServiceExecute(false, protocol.getServerName()));
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_EVENT_NOTIFICATION, new EventNotificationServiceExecute(false, protocol.getServerName()));
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER, new PrivateTransferServiceExecute(false));
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_AM, new IAmServiceExecute());
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.I_HAVE, new IHaveServiceExecute());
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.WHO_IS, new WhoIsServiceExecute());
        myServer.registerUnconfirmedServiceHandler(BACnetServicesSupported.WHO_HAS, new WhoHasServiceExecute());

        // This runs only after every handler above has been registered.
        buildServicesSupported(protocol);

        myServer.registerObjectSupport(BACnetObjectsSupported.DEVICE);
        buildObjectsSupported(protocol);
    }

    /**
     * Shows only the object id and the segmentation text; name and the other properties are left
     * out.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(" objid=").append(BACnet.intToString(objid));
        buf.append(" Segmentation state: " + getSegmentationStatus());
        return buf.toString();
    }

    /**
     * Maps the four segmentation constants to labels; any other stored value, which
     * setSegmentationSupported does not reject, prints as "UNKNOWN".
     */
    private String getSegmentationStatus()
    {
        switch (getSegmentationSupported())
        {
            case BACnet.SEGMENTED_BOTH:
                return "BOTH";
            case BACnet.SEGMENTED_TRANSMIT:
                return "TRANSMIT ONLY";
            case BACnet.SEGMENTED_RECEIVE:
                return "RECEIVE ONLY";
            case BACnet.NO_SEGMENTATION:
                return "NONE";
            default:
                return "UNKNOWN";
        }
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public void setVendorName(String vendorName)
    {
        this.vendorName = vendorName;
    }

    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    public void setSoftwareVersion(String softwareVersion)
    {
        this.softwareVersion = softwareVersion;
    }

    public void setFirmwareRevision(String firmwareRevision)
    {
        this.firmwareRevision = firmwareRevision;
    }

    public void setApduTimeout(int timeout)
    {
        apdu_timeout = timeout;
    }

    public void setNumberOfApduRetries(int retries)
    {
        apdu_retries = retries;
    }

    /**
     * Returns the vendor identifier.
     *
     * @return The vendor identifier.
     */
    public int getVendorIdentifier()
    {
        return vendor_identifier;
    }

    /**
     * Returns the max apdu length accepted. Use translation array to get real value.
     *
     * @return The max apdu length accepted.
     */
    public short getMaxApduLengthAccepted()
    {
        return max_apdu_length_accepted;
    }

    /**
     * Returns the segmentation supported.
     *
     * @return The segmentation supported.
     */
    public int getSegmentationSupported()
    {
        return segmentation_supported;
    }

    /**
     * Returns the max segments supported.
     *
     * @return The max segments supported.
     */
    public int getMaxSegmentsAccepted()
    {
        return max_segments_supported;
    }

    /**
     * Returns the APDU timeout property value.
     *
     * @return The APDU timeout property value.
     */
    public int getApduTimeout()
    {
        return apdu_timeout;
    }

    /**
     * Returns the APDU segment timeout property value.
     *
     * @return The APDU segment timeout property value.
     */
    public int getApduSegmentTimeout()
    {
        return apdu_segment_timeout;
    }

    /**
     * Returns the number of APDU retries property value.
     *
     * @return The number of APDU retries property value.
     */
    public int getNumberOfApduRetries()
    {
        return apdu_retries;
    }

    /*
     * Returns the device instance.
     *
     * @return The device instance.
     */
    public int getInstance()
    {
        return BACnet.getObjidInstance(objid);
    }

    /**
     * Sets the segmentation support.
     *
     * @param supported The supported value 0-BOTH, 1-Transmit, 2-Receive, 3-None.
     */
    public void setSegmentationSupported(int supported)
    {
        segmentation_supported = supported;
    }

    /**
     * Sets the max apdu length accepted.
     *
     * @param max The maximum number of bytes in unsegmented apdu.
     */
    public void setMaxAPDU(short max)
    {
        max_apdu_length_accepted = max;
    }

    /**
     * Sets the max segments accepted.
     *
     * @param max The maximum number of segments that are accepted.
     */
    public void setMaxSegmentsAccepted(int max)
    {
        max_segments_supported = max;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public void setALCSerialNumber(String sn)
    {
        serial_number = sn;
    }

    public int getProtocolRevision()
    {
        return protocol_revision;
    }

    public String getSerialNumber()
    {
        return serial_number;
    }

    public String getModelName()
    {
        return modelName;
    }

    /**
     * Cleans up the device; here it only resets the device status.
     */
    public void cleanUp()
    {
        deviceStatus = 0x04; // not reachable
    }


    public int getObjid()
    {
        return objid;
    }

    public String getName()
    {
        return name;
    }

    /*
     * The following methods are used to service the read/write property services.
     */

    /**
     * Encode a property.
     *
     * @param p       This is the packet being built with data to send to target device.
     * @param propid  This is the property id to encode.
     * @param asnIndex
     */
    public void encodeProperty(BACnetPacket p, int propid, int asnIndex) throws CommException
    {
        switch (propid)
        {
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, objid);
                break;

            case BACnet.PropertyId.OBJECT_NAME:
                p.encodeCharacterString(-1, name, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.OBJECT_TYPE:
                // 8 is the same code that BACnetObjectsSupported.DEVICE carries.
                p.encodeEnumerated(-1, 8);
                break;

            case BACnet.PropertyId.SYSTEM_STATUS:
                p.encodeEnumerated(-1, deviceStatus);
                break;

            case BACnet.PropertyId.VENDOR_NAME:
                p.encodeCharacterString(-1, vendorName, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.VENDOR_IDENTIFIER:
                p.encodeUnsigned(-1, public_vendor_identifier);
                break;

            case BACnet.PropertyId.MODEL_NAME:
                p.encodeCharacterString(-1, modelName, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.FIRMWARE_REVISION:
                p.encodeCharacterString(-1, firmwareRevision, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION:
                p.encodeCharacterString(-1, softwareVersion, (byte) BACnet.ANSI_X34);
                break;

            case BACnet.PropertyId.PROTOCOL_VERSION:
                p.encodeUnsigned(-1, protocol_version);
                break;

            case BACnet.PropertyId.PROTOCOL_REVISION:
                p.encodeUnsigned(-1, protocol_revision);
                break;

            case BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED:
                p.encodeBitStringFromString(-1, getServicesSupported());
                break;

            case BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED:
                p.encodeBitStringFromString(-1, getObjectsSupported());
                break;

            case BACnet.PropertyId.OBJECT_LIST:
                // This is the only case that passes asnIndex on, which is why the check at the end
                // exempts one property id.
                encodeObjectListProperty(p, asnIndex);
                break;

            case BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED:
                // Translates the stored index; with the default of 4 this sends
                // BACnet.maxResponseTranslationArray[4], not the number 4.
                p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[max_apdu_length_accepted]);
                break;

            case BACnet.PropertyId.SEGMENTATION_SUPPORTED:
                p.encodeEnumerated(-1, segmentation_supported);
                break;

            case BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED:
                // With max_segments_supported at 3, this sends maxSegsTranslationArray[3]; with
                // 20, it sends 20 as it is.
                if (max_segments_supported < 7)
                    p.encodeUnsigned(-1, BACnet.maxSegsTranslationArray[max_segments_supported]);
                else
                    p.encodeUnsigned(-1, max_segments_supported);
                break;

            case BACnet.PropertyId.APDU_TIMEOUT:
                p.encodeUnsigned(-1, apdu_timeout);
                break;

            case BACnet.PropertyId.APDU_SEGMENT_TIMEOUT:
                p.encodeUnsigned(-1, apdu_segment_timeout);
                break;

            case BACnet.PropertyId.NUMBER_OF_APDU_RETRIES:
                p.encodeUnsigned(-1, apdu_retries);
                break;

            case BACnet.PropertyId.DEVICE_ADDRESS_BINDING:
                encodeDeviceAddressBindingProperty(p);
                break;

            case BACnet.PropertyId.DATABASE_REVISION:
                p.encodeUnsigned(-1, database_revision);
                break;

            case BACnet.PropertyId.LOCAL_DATE:
                // This property is optional...
                byte[] date = new byte[4];
                Date datetime = new Date();
                // Date.getYear already gives the year minus 1900, and that offset is what goes
                // into the first byte; the month needs the +1 because Date counts months from 0.
                date[0] = (byte) (datetime.getYear());
                date[1] = (byte) (datetime.getMonth() + 1);
                date[2] = (byte) (datetime.getDate());
                // Date.getDay() gives 0 for Sunday through 6 for Saturday; BACnet counts Monday
                // as 1 through Sunday as 7, so Sunday is stored as 7.
                date[3] = (byte) (datetime.getDay() == 0 ? 7 : datetime.getDay());
                p.encodeDate(-1, date, 4);
                break;

            case BACnet.PropertyId.LOCAL_TIME:
                // This property is optional...
                byte[] time = new byte[4];
                Date timedate = new Date();
                // Fields come from the JVM's default time zone at the moment of the read, and
                // hundredths are always sent as zero.
                time[0] = (byte) (timedate.getHours());
                time[1] = (byte) (timedate.getMinutes());
                time[2] = (byte) (timedate.getSeconds());
                time[3] = 0; // 1/100 of a second
                p.encodeTime(-1, time, 4);
                break;

            case BACnet.PropertyId.ACTIVE_LOCALE:
                p.encodeUnsigned(-1, locale);
                break;

            case BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER:
                p.encodeCharacterString(-1, serial_number, (byte) BACnet.ANSI_X34);
                break;

            default:
                super.encodeProperty(p, propid, asnIndex);
                break;
        }
        // asnIndex -1 means no array index was given.
        if (asnIndex != -1 && propid != 76)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, asnIndex, -1);
    }

    /**
     * Decode a property.
     *
     * @param p        This is the packet holding the received value.
     * @param propid   This is the property id to decode.
     * @param asnIndex
     */
    public void decodeProperty(BACnetPacket p, int propid, int asnIndex, int priority) throws CommException
    {
        switch (propid)
        {
            /* These properties cannot be written... */
            case BACnet.PropertyId.OBJECT_NAME:
            case BACnet.PropertyId.OBJECT_TYPE:
            case BACnet.PropertyId.OBJECT_IDENTIFIER:
            case BACnet.PropertyId.SYSTEM_STATUS:
            case BACnet.PropertyId.VENDOR_NAME:
            case BACnet.PropertyId.VENDOR_IDENTIFIER:
            case BACnet.PropertyId.MODEL_NAME:
            case BACnet.PropertyId.FIRMWARE_REVISION:
            case BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION:
            case BACnet.PropertyId.PROTOCOL_VERSION:
            case BACnet.PropertyId.PROTOCOL_REVISION:
            case BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED:
            case BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED:
            case BACnet.PropertyId.OBJECT_LIST:
            case BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED:
            case BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED:
            case BACnet.PropertyId.SEGMENTATION_SUPPORTED:
            case BACnet.PropertyId.APDU_TIMEOUT:
            case BACnet.PropertyId.APDU_SEGMENT_TIMEOUT:
            case BACnet.PropertyId.NUMBER_OF_APDU_RETRIES:
            case BACnet.PropertyId.DEVICE_ADDRESS_BINDING:
            case BACnet.PropertyId.DATABASE_REVISION:
            case BACnet.PropertyId.LOCAL_DATE:
            case BACnet.PropertyId.LOCAL_TIME:
                /* Exceptions thrown here... */
                if (asnIndex != -1)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                   BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                                   null, -1, objid, propid, asnIndex, -1);
                else
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                   BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                                                   null, -1, objid, propid, asnIndex, -1);

            case BACnet.PropertyId.DESCRIPTION:
                if (asnIndex != -1)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                                   BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                                   null, -1, objid, propid, asnIndex, -1);
                // The new text replaces desc, which encodeProperty and tsProperty then report.
                desc = p.decodeCharacterString(-1);
                break;

            default:
                super.decodeProperty(p, propid, asnIndex, priority);
        }
    }


    /**
     * Only DEVICE_ADDRESS_BINDING is handled here; list additions to any other property go to the
     * base class.
     */
    public void decodeAddListElement(BACnetPacket p, int propid, int asnIndex) throws CommException
    {
        switch (propid)
        {
            case BACnet.PropertyId.DEVICE_ADDRESS_BINDING:
                decodeAddListElementDeviceAddressBinding(p);
                break;

            default:
                super.decodeAddListElement(p, propid, asnIndex);
        }
    }


    /**
     * Mirrors decodeAddListElement for removals.
     */
    public void decodeRemoveListElement(BACnetPacket p, int propid, int asnIndex) throws CommException
    {
        switch (propid)
        {
            case BACnet.PropertyId.DEVICE_ADDRESS_BINDING:
                decodeRemoveListElementDeviceAddressBinding(p);
                break;

            default:
                super.decodeRemoveListElement(p, propid, asnIndex);
        }
    }


    /**
     * Gives each property as text, using the same translations as encodeProperty. Unlike
     * encodeProperty it does not fall back to the base class, so any id not listed gives "(unknown
     * property)", and index is ignored.
     */
    public String tsProperty(int propid, int index)
    {
        switch (propid)
        {
            case BACnet.PropertyId.OBJECT_NAME:
                return name;

            case BACnet.PropertyId.OBJECT_TYPE:
                return "device";

            case BACnet.PropertyId.OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);

            case BACnet.PropertyId.VENDOR_NAME:
                return vendorName;

            case BACnet.PropertyId.VENDOR_IDENTIFIER:
                return "" + public_vendor_identifier;

            case BACnet.PropertyId.MODEL_NAME:
                return modelName;

            case BACnet.PropertyId.FIRMWARE_REVISION:
                return firmwareRevision;

            case BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION:
                return softwareVersion;

            case BACnet.PropertyId.PROTOCOL_VERSION:
                return "" + protocol_version;

            case BACnet.PropertyId.PROTOCOL_REVISION:
                return "" + protocol_revision;

            case BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED:
                return getServicesSupported();

            case BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED:
                return getObjectsSupported();

            case BACnet.PropertyId.OBJECT_LIST:
                return getLocalObjectTableAsString();

            case BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED:
                return "" + BACnet.maxResponseTranslationArray[max_apdu_length_accepted];

            case BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED:
                if (max_segments_supported < 7)
                    return "" + BACnet.maxSegsTranslationArray[max_segments_supported];
                else
                    return "" + max_segments_supported;

            case BACnet.PropertyId.SEGMENTATION_SUPPORTED:
                return "" + segmentation_supported;

            case BACnet.PropertyId.APDU_TIMEOUT:
                return "" + apdu_timeout;

            case BACnet.PropertyId.APDU_SEGMENT_TIMEOUT:
                return "" + apdu_segment_timeout;

            case BACnet.PropertyId.NUMBER_OF_APDU_RETRIES:
                return "" + apdu_retries;

            case BACnet.PropertyId.DEVICE_ADDRESS_BINDING:
                return "(addr binding)";

            case BACnet.PropertyId.DATABASE_REVISION:
                return "" + database_revision;

            case BACnet.PropertyId.SYSTEM_STATUS:
                return BACnetDebug.tsDeviceStatus(deviceStatus);

            case BACnet.PropertyId.LOCAL_DATE:
                // This property is optional...
                Date date = new Date();
                // Gives month-day-year with the full year, without zero padding.
                return (date.getMonth() + 1) + "-" + date.getDate() + "-" + (date.getYear() + 1900);

            case BACnet.PropertyId.LOCAL_TIME:
                // This property is optional...
                Date time = new Date();
                // No zero padding, so five seconds past nine o'clock reads "9:0:5".
                return time.getHours() + ":" + time.getMinutes() + ":" + time.getSeconds();

            case BACnet.PropertyId.DESCRIPTION:
                return desc;

            case BACnet.PropertyId.ACTIVE_LOCALE:
                return "" + locale;

            case BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER:
                return serial_number;

            default:
                return "(unknown property)";
        }
    }

    //########################################################

    private String getLocalObjectTableAsString()
    {
        StringBuffer buf = new StringBuffer();
        List list = getLocalObjectTable();
        String objid;
        boolean firsttime = true;
        for (Iterator iter = list.iterator(); iter.hasNext(); )
        {
            objid = (String) iter.next();
            if (!firsttime)
                buf.append("\r\n");
            firsttime = false;
            buf.append(objid);
        }
        return buf.toString();
    }


    /**
     * Sends the I-Have response.
     *
     * @param objid The object identifier to respond about.
     * @param name  The object name to respond about.
     * @throws com.callazo.green.comm.CommException
     *
     */
    protected void sendIHaveResponse(BACnetPacket p, int objid, String name, BACnetServer server)
    throws CommException
    {
        // A fresh 100-byte buffer is set on the packet before the write pointers are reset. The
        // reply holds the device id, then the found object's id, then its name.
        p.setBuffer(new ASNBuffer(100));

        int devid = getObjid();
        if (trace.detail)
            trace.info("Sending I-am :" + BACnet.intToDisplayString(devid));

        p.resetWritePointers();
        p.encodeObjectId(-1, devid);
        p.encodeObjectId(-1, objid);
        p.encodeCharacterString(-1, name, (byte) BACnet.ANSI_X34);
        p.setServiceChoice(BACnet.I_HAVE);
        server.sendUnconfirmed(p);
    }

    /**
     * Sends the I-Am response.
     *
     * @throws com.callazo.green.comm.CommException
     *
     */
    protected void sendIAmResponse(BACnetPacket p, BACnetServer server)
    throws CommException
    {
        // Fields are written in order: device object id, translated max APDU length, segmentation
        // code, public vendor id.
        p.setBuffer(new ASNBuffer(200));

        int devid = getObjid();
        if (trace.detail)
            trace.info("Sending I-am :" + BACnet.intToDisplayString(devid));

        p.resetWritePointers();
        p.encodeObjectId(-1, devid);
        p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[getMaxApduLengthAccepted()]);
        p.encodeEnumerated(-1, getSegmentationSupported());

        // the vendor id sent is the public vendor ID
        p.encodeUnsigned(-1, public_vendor_identifier);

        p.setServiceChoice(BACnet.I_AM);
        server.sendUnconfirmed(p);
    }

    /**
     * Prints the counts and ids of the required, optional and combined property lists; a null
     * binding table is passed because no networking is done.
     */
    public static void main(String[] args)
    {
        BACnetDeviceSpec d = new BACnetDeviceSpec(9, "test", 24, null);
        short[] req = d.getRequiredPropids();
        System.out.println("required properties = " + req.length);
        for (int i = 0; i < req.length; i++)
            System.out.println(req[i]);
        short[] opt = d.getOptionalPropids();
        System.out.println("optional properties = " + opt.length);
        for (int i = 0; i < opt.length; i++)
            System.out.println(opt[i]);
        short[] all = d.getAllPropids();
        System.out.println("all properties = " + all.length);
        for (int i = 0; i < all.length; i++)
            System.out.println(all[i]);
    }
}
