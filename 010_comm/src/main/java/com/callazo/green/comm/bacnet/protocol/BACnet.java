/*
 * Collects the numeric codes of the BACnet protocol layers as static constants, together with a
 * few static helpers that translate these numbers to and from strings or Java charset names. The
 * constants cover BVLC message types, NPCI and APCI control bits, service choices, object types,
 * property identifiers, application tags and several smaller enumerations. The object-identifier,
 * address and object-name helpers hold no logic of their own: each one forwards to CommUtility,
 * CJCommUtility or BACnetObjectsSupported, so their behavior is defined there. The class keeps no
 * per-instance state and needs no call order, and two translation arrays turn small wire codes
 * into sizes by index. The nested PropertyId and ObjectType classes repeat many of the same
 * numbers under standard names, and the block at the end keeps older names as aliases of the
 * constants above.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
 * Holds only static members and is used through the class name. Constant groups reuse the same
 * small numbers, so a bare number means something only together with the field it was read from.
 * For example, 0 is BVLC_RESULT, REINIT_COLDSTART, OBJTYPE_ANALOG_INPUT, ACKNOWLEDGE_ALARM and
 * I_AM.
 */
public class BACnet
{
    /*
     * BACnet BVLC message types
     */
    public static final byte BVLC_RESULT = 0x00;
    /**
     * The BVLC function codes run without gaps from 0x00 to 0x0B, so a received code above 0x0B
     * matches none of these constants.
     */
    public static final byte BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE = 0x01;
    public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE = 0x02;
    public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE_ACK = 0x03;
    /**
     * A read and its answer sit on adjacent codes: 0x02 and 0x03 for the broadcast distribution
     * table, and 0x06 and 0x07 for the foreign device table.
     */
    public static final byte BVLC_FORWARDED_NPDU = 0x04;
    public static final byte BVLC_REGISTER_FOREIGN_DEVICE = 0x05;
    public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE = 0x06;
    public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE_ACK = 0x07;
    public static final byte BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY = 0x08;
    public static final byte BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK = 0x09;
    public static final byte BVLC_ORIGINAL_UNICAST_NPDU = 0x0A;
    public static final byte BVLC_ORIGINAL_BROADCAST_NPDU = 0x0B;

    /*
     * ReinitializeDevice states
     */
    public static final byte REINIT_COLDSTART = 0;
    /**
     * The ReinitializeDevice state codes count up from 0 with no gaps, from REINIT_COLDSTART at 0
     * to REINIT_ABORTRESTORE at 6.
     */
    public static final byte REINIT_WARMSTART = 1;
    public static final byte REINIT_STARTBACKUP = 2;
    public static final byte REINIT_ENDBACKUP = 3;
    public static final byte REINIT_STARTRESTORE = 4;
    public static final byte REINIT_ENDRESTORE = 5;
    public static final byte REINIT_ABORTRESTORE = 6;

    /**
     * BACnet Objects
     */
    public static final short OBJTYPE_ANALOG_INPUT = 0;
    /**
     * Object types are shorts rather than bytes, so the larger codes further down still fit. The
     * standard ones run from 0 to 29 with 26 left out.
     */
    public static final short OBJTYPE_ANALOG_OUTPUT = 1;
    public static final short OBJTYPE_ANALOG_VALUE = 2;
    public static final short OBJTYPE_BINARY_INPUT = 3;
    public static final short OBJTYPE_BINARY_OUTPUT = 4;
    public static final short OBJTYPE_BINARY_VALUE = 5;
    public static final short OBJTYPE_CALENDAR = 6;
    public static final short OBJTYPE_COMMAND = 7;
    public static final short OBJTYPE_DEVICE = 8;
    public static final short OBJTYPE_EVENT_ENROLLMENT = 9;
    public static final short OBJTYPE_FILE = 10;
    public static final short OBJTYPE_GROUP = 11;
    public static final short OBJTYPE_LOOP = 12;
    public static final short OBJTYPE_MULTISTATE_INPUT = 13;
    public static final short OBJTYPE_MULTISTATE_OUTPUT = 14;
    public static final short OBJTYPE_NOTIFICATION_CLASS = 15;
    public static final short OBJTYPE_PROGRAM = 16;
    public static final short OBJTYPE_SCHEDULE = 17;
    public static final short OBJTYPE_AVERAGE = 18;
    public static final short OBJTYPE_MULTISTATE_VALUE = 19;
    public static final short OBJTYPE_TRENDLOG = 20;
    public static final short OBJTYPE_LIFE_SAFETY_POINT = 21;
    public static final short OBJTYPE_LIFE_SAFETY_ZONE = 22;
    public static final short OBJTYPE_ACCUMULATOR = 23;
    public static final short OBJTYPE_PULSE_CONVERTER = 24;
    public static final short OBJTYPE_EVENT_LOG = 25;
    //Value 26 is skipped
    public static final short OBJTYPE_TREND_LOG_MULTIPLE = 27;
    public static final short OBJTYPE_LOAD_CONTROL = 28;
    public static final short OBJTYPE_STRUCTURED_VIEW = 29;
    /**
     * The codes from 0x300 (768) to 0x304 lie far above the numbers listed before them. The nested
     * ObjectType class has no counterpart for them, so code that switches on ObjectType names
     * never matches these values.
     */
    public static final short OBJTYPE_TEST_AND_BALANCE = 0x300;
    public static final short OBJTYPE_TEST_AND_BALANCE_PD = 0x301;
    public static final short OBJTYPE_TEST_AND_BALANCE_BYP = 0x302;
    public static final short OBJTYPE_COLLECTOR = 0x303;
    public static final short OBJTYPE_PROVIDER = 0x304;


    /**
     * BACnet Properties
     */
    public static final short PROPID_ACKED_TRANSITIONS = 0;
    /**
     * Property identifiers are shorts, and this outer list is sparse: 13 to 16 and 18, among
     * others, are not defined here. The nested PropertyId class carries a fuller set under shorter
     * names.
     */
    public static final short PROPID_ACK_REQUIRED = 1;
    public static final short PROPID_ACTION = 2;
    public static final short PROPID_ACTION_TEXT = 3;
    public static final short PROPID_ACTIVE_TEXT = 4;
    public static final short PROPID_ACTIVE_VT_SESSIONS = 5;
    public static final short PROPID_ALARM_VALUE = 6;
    public static final short PROPID_ALARM_VALUES = 7;
    public static final short PROPID_ALL = 8;
    public static final short PROPID_ALL_WRITES_SUCCESSFUL = 9;
    public static final short PROPID_APDU_SEGMENT_TIMEOUT = 10;
    public static final short PROPID_APDU_TIMEOUT = 11;
    public static final short PROPID_APPLICATION_SOFTWARE_VERSION = 12;
    public static final short PROPID_NOTIFICATION_CLASS = 17;
    public static final short PROPID_COV_INCREMENT = 22;
    public static final short PROPID_DAYLIGHT_SAVINGS_STATUS = 24;
    public static final short PROPID_DEADBAND = 25;
    public static final short PROPID_DESCRIPTION = 28;
    public static final short PROPID_DEVICE_ADDRESS_BINDING = 30;
    /*Device Type: e.g. PCU*/
    public static final short PROPID_DEVICE_TYPE = 31;
    public static final short PROPID_EFFECTIVE_PERIOD = 32;
    public static final short PROPID_EVENT_ENABLE = 35;
    /*(Off-Normal,Fault,Normal)*/
    public static final short PROPID_EVENT_STATE = 36;
    public static final short PROPID_EXCEPTION_SCHEDULE = 38;
    /**
     * The two exception-schedule description ids, 554 and 557, are declared out of numeric order
     * among the small standard ids, and PropertyId has neither of them.
     */
    public static final short PROPID_EXCEPTION_SCHEDULE_DESC_OLD = 554;
    public static final short PROPID_EXCEPTION_SCHEDULE_DESCRIPTION = 557;
    public static final short PROPID_FILE_ACCESS_METHOD = 41;
    public static final short PROPID_FILE_SIZE = 42;
    public static final short PROPID_FIRMWARE_REVISION = 44;
    public static final short PROPID_HIGH_LIMIT = 45;
    public static final short PROPID_LIMIT_ENABLE = 52;
    public static final short PROPID_LIST_OF_SESSION_KEYS = 55;
    public static final short PROPID_LOCAL_DATE = 56;
    public static final short PROPID_LOCAL_TIME = 57;
    /*Physical Location of Device (Pump Room 4)*/
    public static final short PROPID_LOCATION = 58;
    public static final short PROPID_LOW_LIMIT = 59;
    public static final short PROPID_MAX_APDU_LENGTH_ACCEPTED = 62;
    /**
     * Holds 63, the same id that PropertyId calls MAX_INFO_FRAMES, so both names have to change
     * together.
     */
    public static final short PROPID_INFO_FRAMES = 63;
    public static final short PROPID_MAX_MASTER = 64;
    public static final short PROPID_MAX_PRES_VALUE = 65;
    public static final short PROPID_MIN_PRES_VALUE = 69;
    public static final short PROPID_MODEL_NAME = 70;
    public static final short PROPID_MODIFICATION_DATE = 71;
    public static final short PROPID_NOTIFY_TYPE = 72;
    public static final short PROPID_NUMBER_OF_APDU_RETRIES = 73;
    public static final short PROPID_OBJECT_IDENTIFIER = 75;
    public static final short PROPID_OBJECT_LIST = 76;
    public static final short PROPID_OBJECT_NAME = 77;
    public static final short PROPID_OBJECT_TYPE = 79;
    public static final short PROPID_OPTIONAL = 80;
    public static final short PROPID_OUT_OF_SERVICE = 81;
    public static final short PROPID_POLARITY = 84;
    public static final short PROPID_PRESENT_VALUE = 85;
    public static final short PROPID_PRIORITY_ARRAY = 87;
    public static final short PROPID_PROGRAM_LOCATION = 91;
    public static final short PROPID_PROTOCOL_CONFORMANCE_CLASS = 95;
    public static final short PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED = 96;
    public static final short PROPID_PROTOCOL_SERVICES_SUPPORTED = 97;
    public static final short PROPID_PROTOCOL_VERSION = 98;
    public static final short PROPID_RECIPIENT_LIST = 102;

    public static final short PROPID_RELIABILITY = 103;
    public static final short PROPID_RELINQUISH_DEFAULT = 104;
    public static final short PROPID_REQUIRED = 105;
    public static final short PROPID_RESOLUTION = 106;
    public static final short PROPID_SEGMENTATION_SUPPORTED = 107;
    public static final short PROPID_STATUS_FLAGS = 111;
    public static final short PROPID_SYSTEM_STATUS = 112;
    public static final short PROPID_TIME_DELAY = 113;
    public static final short PROPID_TIME_SYNC_RECIPIENTS = 116;
    public static final short PROPID_UNITS = 117;
    public static final short PROPID_UPDATE_INTERVAL = 118;
    public static final short PROPID_UTC_OFFSET = 119;
    public static final short PROPID_VENDOR_IDENTIFIER = 120;
    public static final short PROPID_VENDOR_NAME = 121;
    public static final short PROPID_VT_CLASSES_SUPPORTED = 122;

    public static final short PROPID_WEEKLY_SCHEDULE = 123;
    public static final short PROPID_LOG_BUFFER = 131;
    public static final short PROPID_PROTOCOL_REVISION = 139;
    public static final short PROPID_RECORD_COUNT = 141;

    public static final short PROPID_TOTAL_RECORD_COUNT = 145;
    public static final short PROPID_ACTIVE_COV_SUBSCRIPTIONS = 152;
    public static final short PROPID_BACKUP_FAILURE_TIMEOUT = 153;
    public static final short PROPID_CONFIGURATION_FILES = 154;
    public static final short PROPID_DATABASE_REVISION = 155;
    public static final short PROPID_LAST_RESTORE_TIME = 157;
    public static final short PROPID_MAX_SEGMENTS_ACCEPTED = 167;
    public static final short PROPID_PROFILE_NAME = 168;
    public static final short PROPID_SCHEDULE_DEFAULT = 174;
    public static final short PROPID_ALIGN_INTERVALS = 193;
    public static final short PROPID_INTERVAL_OFFSET = 195;
    public static final short PROPID_LAST_RESTART_REASON = 196;
    public static final short PROPID_LOGGING_TYPE = 197;
    public static final short PROPID_RESTART_NOTIFICATION_RECIPIENTS = 202;
    /**
     * Declared before TIME_OF_DEVICE_RESTART although 204 follows 203. This list is not kept in
     * numeric order, so look a value up by searching for the number rather than by position.
     */
    public static final short PROPID_TIME_SYNCHRONIZATION_INTERVAL = 204;
    public static final short PROPID_TIME_OF_DEVICE_RESTART = 203;
    public static final short PROPID_TRIGGER = 205;
    public static final short PROPID_UTC_TIME_SYNCHRONIZATION_RECIPIENTS = 206;
    public static final short PROPID_NODE_SUBTYPE = 207;
    public static final short PROPID_NODE_TYPE = 208;
    public static final short PROPID_STRUCTURED_OBJECT_LIST = 209;
    public static final short PROPID_SUBORDINATE_ANNOTATIONS = 210;
    public static final short PROPID_SUBORDINATE_LIST = 211;
    public static final short PROPID_ACTUAL_SHED_LEVEL = 212;
    public static final short PROPID_DUTY_WINDOW = 213;
    public static final short PROPID_EXPECTED_SHED_LEVEL = 214;
    public static final short PROPID_FULL_DUTY_BASELINE = 215;
    public static final short PROPID_REQUESTED_SHED_LEVEL = 218;
    public static final short PROPID_SHED_DURATION = 219;
    /**
     * Named in the singular here, while PropertyId calls the same id 220 SHED_LEVEL_DESCRIPTIONS.
     */
    public static final short PROPID_SHED_LEVEL_DESCRIPTION = 220;
    public static final short PROPID_SHED_LEVELS = 221;
    public static final short PROPID_STATE_DESCRIPTION = 222;


    /**
     * The ids 661 to 663 appear again as literals in the PROP_..._661 to PROP_..._663 aliases near
     * the end of the class, and PropertyId has no entry for them.
     */
    public static final short PROPID_PRODUCT_TYPE = 661;
    public static final short PROPID_RAM_SIZE = 662;
    public static final short PROPID_UPGRADE_STATUS = 663;

    /* Proprietary Device Property Identifiers */
    public static final short PROPID_ALC_LOADED_PROGRAMS = 4144; //(String)
    /**
     * All vendor ids from 4144 to 4167 fit in a short, whose largest value is 32767. The trailing
     * notes give the value type each property carries.
     */
    public static final short PROPID_ALC_ACTIVE_PARAMETER_SET = 4145;    //(String)
    public static final short PROPID_ALC_FILE_FREE_SIZE = 4146;            //(String)
    public static final short PROPID_ALC_FILE_OVERHEAD_SIZE = 4147;        //(String)
    public static final short PROPID_AUTO_IDENTITY_SCHEME = 4149;        //(CharacterString)
    public static final short PROPID_AUTO_IDENTITY_BASE = 4150;        //(CharacterString)
    public static final short PROPID_ACTIVE_LOCALE = 4152;
    public static final short PROPID_ALC_DEVICE_SERIAL_NUMBER = 4153;

    public static final short PROPID_PRIMARY_MSTP_BAUD_RATE = 4161;    //(Unsigned16)
    public static final short PROPID_DOWNLOAD_IDENTITY = 4166;        //(charactersting)
    public static final short PROPID_SOURCE_FILE_TANK_SIZE = 4167;    //(unsigned)

    /**
     * The 3800-range ids are not declared in numeric order: TABLE_TYPE (3812) sits between 3805
     * and 3806. None of them has a PropertyId counterpart.
     */
    public static final short PROPID_DST_DATES = 3800;
    public static final short PROPID_DST_OFFSET = 3801;
    public static final short PROPID_DST_EFFECTIVE_TIME = 3802;
    public static final short PROPID_ALLOW_LOCAL_SCHEDULE_EDIT = 3803; //BOOLEAN
    public static final short PROPID_LOCKED = 3804; //BOOLEAN
    public static final short PROPID_LOCKED_VALUE = 3805;
    public static final short PROPID_TABLE_TYPE = 3812; //uint
    public static final short PROPID_VALUE_LABELS = 3806;
    public static final short PROPID_VALUES = 3807;
    public static final short PROPID_MODES = 3808;
    public static final short PROPID_TABLE_UNITS = 3809;
    public static final short PROPID_LOW_RANGES = 3810;
    public static final short PROPID_HIGH_RANGES = 3811;
    public static final short PROPID_NEXT_TRANSITION_TIME = 3813;
    public static final short PROPID_MINUTES_REMAINING = 3814;

    public static final short PROPID_FILE_VERSION = 4610;

    /* BACnet Confirmed Service Identifiers */
    /*Alarm and Event Services*/
    public static final byte ACKNOWLEDGE_ALARM = 0;
    /**
     * Confirmed service choices are grouped by topic, not by number: GET_EVENT_INFORMATION (29) is
     * listed with the alarm services 0 to 5, and 26, 27 and 28 fall in three different groups.
     * Within this group each value from 0 to 29 is used exactly once.
     */
    public static final byte CONFIRMED_COV_NOTIFICATION = 1;
    public static final byte CONFIRMED_EVENT_NOTIFICATION = 2;
    public static final byte GET_ALARM_SUMMARY = 3;
    public static final byte GET_ENROLLMENT_SUMMARY = 4;
    public static final byte SUBSCRIBE_COV = 5;
    public static final byte GET_EVENT_INFORMATION = 29;
    /*File Services*/
    public static final byte ATOMIC_READ_FILE = 6;
    public static final byte ATOMIC_WRITE_FILE = 7;
    /*Object Services*/
    public static final byte ADD_LIST_ELEMENT = 8;
    public static final byte REMOVE_LIST_ELEMENT = 9;
    public static final byte CREATE_OBJECT = 10;
    public static final byte DELETE_OBJECT = 11;
    /*Object and Property Services*/
    public static final byte READ_PROPERTY = 12;
    public static final byte READ_PROPERTY_CONDITIONAL = 13;
    public static final byte READ_PROPERTY_MULTIPLE = 14;
    public static final byte WRITE_PROPERTY = 15;
    public static final byte WRITE_PROPERTY_MULTIPLE = 16;
    public static final byte READ_RANGE = 26;
    /*Remote Device Management*/
    public static final byte DEVICE_COMMUNICATION_CONTROL = 17;
    public static final byte CONFIRMED_PRIVATE_TRANSFER = 18;
    public static final byte CONFIRMED_TEXT_MESSAGE = 19;
    public static final byte REINITIALIZE_DEVICE = 20;
    /*Virtual Terminal Services*/
    public static final byte VT_OPEN = 21;
    public static final byte VT_CLOSE = 22;
    public static final byte VT_DATA = 23;
    /*Security Services*/
    public static final byte AUTHENTICATE = 24;
    public static final byte REQUEST_KEY = 25;
    /*Alarm and Event Service*/
    public static final byte LIFE_SAFETY_OPERATION = 27;
    public static final byte SUBSCRIBE_COV_PROPERTY = 28;


    /* BACnet Unconfirmed Service Identifiers */
    /*Remote Device Management*/
    public static final byte I_AM = 0;
    /**
     * Unconfirmed service choices restart at 0 and overlap the confirmed ones; I_AM and
     * ACKNOWLEDGE_ALARM are both 0, and WHO_IS and ADD_LIST_ELEMENT are both 8. A service number
     * is therefore read against the PDU type: APCI_TYPE_CONF_REQ selects the confirmed list and
     * APCI_TYPE_UNCONF_REQ the unconfirmed one.
     */
    public static final byte I_HAVE = 1;
    /*Alarm and Event Service*/
    public static final byte UNCONFIRMED_COV_NOTIFICATION = 2;
    public static final byte UNCONFIRMED_EVENT_NOTIFICATION = 3;
    /*Device Communication Control*/
    public static final byte UNCONFIRMED_PRIVATE_TRANSFER = 4;
    public static final byte UNCONFIRMED_TEXT_MESSAGE = 5;
    public static final byte TIME_SYNCHRONIZATION = 6;
    public static final byte WHO_HAS = 7;
    public static final byte WHO_IS = 8;

    /**
     * Completes the run of unconfirmed choices from 0 to 9 without gaps.
     */
    public static final byte UTC_TIME_SYNCHRONIZATION = 9;

    /* BACnet Acknowledge Segmentation definitions  */
    public static final byte SEGMENTED_BOTH = 0;
    /**
     * The segmentation codes 0 to 3 share their numbers with the event-type and notify-type
     * constants below. SEGMENTATIONENUM_SEGMENTATION_NONE at the end of the class is an alias of
     * NO_SEGMENTATION (3).
     */
    public static final byte SEGMENTED_TRANSMIT = 1;
    public static final byte SEGMENTED_RECEIVE = 2;
    public static final byte NO_SEGMENTATION = 3;

    /**
     * Event type codes run from 0 to 18 with 12 left out. CHANGE_OF_BITSTRING also has the value 0
     * that many other constants in this class use.
     */
    public static final byte CHANGE_OF_BITSTRING = 0;
    public static final byte CHANGE_OF_STATE = 1;
    public static final byte CHANGE_OF_VALUE = 2;
    public static final byte COMMAND_FAILURE = 3;
    public static final byte FLOATING_LIMIT = 4;
    public static final byte OUT_OF_RANGE = 5;
    public static final byte COMPLEX_EVENT_TYPE = 6;
    public static final byte BUFFER_READY = 7;
    public static final byte CHANGE_OF_LIFE_SAFETY = 8;
    public static final byte EXTENDED = 9;
    public static final byte BUFFER_READY_NEW = 10;
    public static final byte UNSIGNED_RANGE = 11;
    public static final byte ACCESS_EVENT = 13;
    public static final byte DOUBLE_OUT_OF_RANGE = 14;
    public static final byte SIGNED_OUT_OF_RANGE = 15;
    public static final byte UNSIGNED_OUT_OF_RANGE = 16;
    public static final byte CHANGE_OF_CHARACTERSTRING = 17;
    public static final byte CHANGE_OF_STATUS_FLAGS = 18;

    public static final byte NOTIFY_TYPE_ALARM = 0;
    public static final byte NOTIFY_TYPE_EVENT = 1;
    public static final byte NOTIFY_TYPE_ACK_NOTIFICATION = 2;

    //APCI PDU types and control bits
    public static final byte APCI_TYPE_CONF_REQ = 0x00;
    /**
     * The PDU type sits in the high four bits of the first APCI octet, so it is read as (octet &
     * APCI_TYPE_MASK) and compared with these constants. For example, an octet of 0x0C masks to
     * 0x00, a confirmed request, and also has APCI_SEG_BIT (0x08) and APCI_MOR_BIT (0x04) set.
     */
    public static final byte APCI_TYPE_UNCONF_REQ = 0x10;
    public static final byte APCI_TYPE_SIMPLE_ACK = 0x20;
    public static final byte APCI_TYPE_COMPLEX_ACK = 0x30;
    public static final byte APCI_TYPE_SEGMENT_ACK = 0x40;
    public static final byte APCI_TYPE_ERROR = 0x50;
    public static final byte APCI_TYPE_REJECT = 0x60;
    public static final byte APCI_TYPE_ABORT = 0x70;
    /**
     * Needs the (byte) cast because 0xF0 (240) is outside the byte range of -128 to 127, so the
     * stored byte is -16. When ANDed with an int octet it widens to 0xFFFFFFF0, which still keeps
     * the octet's high four bits.
     */
    public static final byte APCI_TYPE_MASK = (byte) 0xF0;
    public static final byte APCI_SEG_BIT = 0x08;
    public static final byte APCI_MOR_BIT = 0x04;

    /**
     * APCI_SA_BIT and APCI_NAK_BIT are both 0x02, so the same bit has a different name depending
     * on the PDU type. Which name applies is decided only after masking out the type.
     */
    public static final byte APCI_SA_BIT = 0x02;
    public static final byte APCI_NAK_BIT = 0x02;
    /**
     * Together with APCI_SEG_BIT and APCI_MOR_BIT, the bits 0x02 and 0x01 make the low four bits
     * of the octet flags, while the high four bits carry the type.
     */
    public static final byte APCI_SRV_BIT = 0x01;

    /**
     * Network-layer message types count from 0 to 19 and then jump to 0x82 and 0x83. They apply
     * only when the NPCI control octet has NPCI_CTRL_NETMSG set, which marks the frame as a
     * network message instead of one carrying an APDU.
     */
    public static final byte WHO_IS_ROUTER_TO_NETWORK = 0;
    public static final byte I_AM_ROUTER_TO_NETWORK = 1;
    public static final byte I_COULD_BE_ROUTER_TO_NETWORK = 2;
    public static final byte REJECT_MESSAGE_TO_NETWORK = 3;
    public static final byte ROUTER_BUSY_TO_NETWORK = 4;
    public static final byte ROUTER_AVAILABLE_TO_NETWORK = 5;
    public static final byte INITIALIZE_ROUTING_TABLE = 6;
    public static final byte INITIALIZE_ROUTING_TABLE_ACK = 7;
    public static final byte ESTABLISH_CONNECTION_TO_NETWORK = 8;
    public static final byte DISCONNECT_CONNECTION_TO_NETWORK = 9;
    public static final byte CHALLENGE_REQUEST = 10;
    public static final byte SECURITY_PAYLOAD = 11;
    public static final byte SECURITY_RESPONSE = 12;
    public static final byte REQUEST_KEY_UPDATE = 13;
    public static final byte UPDATE_KEY_SET = 14;
    public static final byte UPDATE_DISTRIBUTION_KEY = 15;
    public static final byte REQUEST_MASTER_KEY = 16;
    public static final byte SET_MASTER_KEY = 17;
    public static final byte WHAT_IS_NETWORK_NUMBER = 18;
    public static final byte NETWORK_NUMBER_IS = 19;
    /**
     * The (byte) casts on 0x82, 0x83 and 0x80 are required because these values exceed 127, so the
     * stored bytes are negative (0x82 becomes -126). An int holding 0 to 255 must be cast to byte,
     * or the constant masked with 0xFF, before the two compare equal.
     */
    public static final byte REQUEST_ROUTER_PORT_INFO = (byte) 0x82;
    public static final byte RESPONSE_ROUTER_PORT_INFO = (byte) 0x83;
    public static final byte NPCI_CTRL_NETMSG = (byte) 0x80;
    /**
     * In the control octet, 0x20 and 0x08 flag the destination and source fields, 0x04 is the
     * NPCI_CTRL_DER bit, and the low two bits hold the priority, read as (control &
     * NPCI_CTRL_PRI_MASK). A control octet of 0x26, for instance, has the destination flag and the
     * 0x04 bit set and priority 2.
     */
    public static final byte NPCI_CTRL_DINFO = 0x20;
    public static final byte NPCI_CTRL_SINFO = (byte) 0x08;
    public static final byte NPCI_CTRL_DER = (byte) 0x04;
    public static final byte NPCI_CTRL_PRI_MASK = (byte) 0x03;


    //Character string encodings
    public static final byte ANSI_X34 = 0; /* UTF-8 */
    /**
     * mapEncoding below turns these encoding bytes into Java charset names and returns null for
     * the three marked as not supported.
     */
    public static final byte IBMMSFT_DBCS = 1; /* Not supported */
    public static final byte JISC_6226 = 2; /* Not supported */
    public static final byte ISO10646_UCS4 = 3; /* Not supported */
    public static final byte ISO10646_UCS2 = 4; /* UTF-16 */
    /**
     * mapEncoding maps this value to the Java name ISO-8859-1; 5 is the highest encoding byte it
     * recognises.
     */
    public static final byte ISO8859_1 = 5;


    /*BACnet Application Tags*/


    public static final byte DATATYPE_NULL = 0x00;
    /**
     * The application tag numbers follow the standard's order from Null at 0 to the object
     * identifier at 0x0C.
     */
    public static final byte DATATYPE_BOOL = 0x01;
    public static final byte DATATYPE_UNS = 0x02;
    public static final byte DATATYPE_INT = 0x03;
    public static final byte DATATYPE_REAL = 0x04;
    public static final byte DATATYPE_DOUBLE = 0x05;
    public static final byte DATATYPE_OCTSTR = 0x06;
    public static final byte DATATYPE_CHRSTR = 0x07;
    public static final byte DATATYPE_BITSTR = 0x08;
    public static final byte DATATYPE_ENUM = 0x09;
    public static final byte DATATYPE_DATE = 0x0A;
    public static final byte DATATYPE_TIME = 0x0B;
    public static final byte DATATYPE_OBJID = 0x0C;
    public static final byte DATATYPE_ARRAY = 0x0D;

    /*
     * Decoder return datatype values
     */
    public static final byte DATATYPE_OPEN = (byte) 100;
    /**
     * The decoder result codes start at 100, so they stay clear of the application tag numbers 0
     * to 13 above and the two sets can be told apart.
     */
    public static final byte DATATYPE_CLOSE = (byte) 101;
    public static final byte DATATYPE_CONTEXT = (byte) 102;
    public static final byte DATATYPE_ADDR = (byte) 103;
    public static final byte DATATYPE_ABIND = (byte) 104;
    public static final byte DATATYPE_ERROR = (byte) 105;
    public static final byte DATATYPE_TIMESTAMP = (byte) 106;

    /**
     * DATATYPE_NONE and DATATYPE_UNKNOWN are both (byte)0xFF, which is -1 as a byte. A switch may
     * use only one of them as a case label, since two equal labels do not compile. An int holding
     * 255 equals neither of them unless it is first cast to byte.
     */
    public static final byte DATATYPE_NONE = (byte) 0xFF; //Same as unknown
    public static final byte DATATYPE_UNKNOWN = (byte) 0xFF;



    /**
     * Record access is 0 and stream access is 1; these are the values of the FILE_ACCESS_METHOD
     * property (41).
     */
    public static final byte FILE_ACCESS_RECORD = 0;
    public static final byte FILE_ACCESS_STREAM = 1;


    /**
     * Event states run from 0 to 5 with NORMAL at 0, so a zeroed state reads as normal.
     */
    public static final byte EVENT_STATE_NORMAL = 0;
    public static final byte EVENT_STATE_FAULT = 1;
    public static final byte EVENT_STATE_OFFNORMAL = 2;
    public static final byte EVENT_STATE_HIGH_LIMIT = 3;
    public static final byte EVENT_STATE_LOW_LIMIT = 4;
    public static final byte EVENT_STATE_LIFE_SAFETY_ALARM = 5;


    /**
     * Turns a 3-bit max-segments-accepted code into a segment count by index. Code 0
     * (APCI_MAX_SEGS_ACCEPTED_UNSPECIFIED) gives 255, codes 1 to 6 double from 2 up to 64 (code 3
     * gives 8), and code 7 (APCI_MAX_SEGS_ACCEPTED_GREATER_THAN_64) gives 100. An index of 8 or
     * more, or a negative one, throws ArrayIndexOutOfBoundsException.
     */
    public static final int maxSegsTranslationArray[] = {255, 2, 4, 8, 16, 32, 64, 100};

    public static final short APCI_MAX_SEGS_ACCEPTED_UNSPECIFIED = 0;
    public static final short APCI_MAX_SEGS_ACCEPTED_GREATER_THAN_64 = 7;


    /**
     * Maps a max-APDU-length code to an octet count by index: code 3 gives 480 and code 5 gives
     * 1476. The array has six entries, so any code above 5 has no entry and indexing with it
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final short maxResponseTranslationArray[] = {50, 128, 206, 480, 1024, 1476};

    /*
     * Max APDU length accepted codes, indexes into maxResponseTranslationArray
     */
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_MIN = 0;
    /**
     * As an example of the code-to-index match, APCI_MAX_APDU_LENGTH_ACCEPTED_206 is 2 and
     * maxResponseTranslationArray[2] is 206. The _MIN code 0 maps to 50.
     */
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_128 = 1;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_206 = 2;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_480 = 3;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_1024 = 4;
    public static final short APCI_MAX_APDU_LENGTH_ACCEPTED_1476 = 5;


    /**
     * Passes both arguments unchanged to CommUtility.makeObjid. getObjidType and getObjidInstance
     * below forward the same way, so all three share whatever bit layout CommUtility uses, and a
     * change to that layout belongs there.
     */
    public static int makeObjid(int objtype, int objinst)
    {
        return CommUtility.makeObjid(objtype, objinst);
    }

    public static int getObjidType(int objid)
    {
        return CommUtility.getObjidType(objid);
    }

    public static int getObjidInstance(int objid)
    {
        return CommUtility.getObjidInstance(objid);
    }

    /**
     * Takes a BACnet device address and media type and returns a byte array representation of the IP address.
     *
     * @param addr      the BACnet device address (which must be "IP:port")
     * @param mediaType the media type, e.g., BIP
     * @return a byte array representation of the IP address
     * @throws com.callazo.green.common.CJException if, for example, addr is not a valid IP address
     */
    public static byte[] parseMacAddressString(String addr, MediaType mediaType)
            throws CJException
    {
        // Forwards to CJCommUtility with a fixed third argument of 0xBAC0 (47808), so callers
        // cannot choose that value. Parsing errors surface as the declared CJException.
        return CJCommUtility.parseMacAddressString(addr, mediaType, 0xBAC0);
    }

    /**
     * Takes a string representation of a BACnet object sent and returns an integer representation.
     *
     * @param objid the BACnet object string, e.g., 1.3 with period separating object type from object instance.
     * @return a integer representation of the BACnet object
     */
    public static int stringToInt(String objid)
    {
        // Always passes 0 as the second argument. intToDisplayString below does the same, so a
        // different second value has to come from calling CommUtility directly.
        return CommUtility.stringToInt(objid, 0);
    }

    /**
     * Takes a BACnet object id and maps it to a string representation.
     *
     * @param objid the BACnet digital object id
     * @return string representation of the BACnet object
     */
    public static String intToString(int objid)
    {
        return CommUtility.intToString(objid);
    }

    public static String intToDisplayString(int objectID)
    {
        return CommUtility.intToDisplayString(objectID, 0);
    }

    //Maps a BACnet character string encoding to a Java charset name, or null if unsupported
    public static String mapEncoding(byte encoding)
    {
        // Starts as null, so the three unsupported encodings and every unknown byte all return
        // null. Callers must test for null before using the result as a charset name, for example
        // in new String(bytes, name).
        String tmpEncoding = null;

        // Switches on the byte itself: mapEncoding((byte) 5) yields "ISO-8859-1", while
        // mapEncoding((byte) 9) reaches the default branch and yields null.
        switch (encoding)
        {
            case BACnet.ANSI_X34:
            {
                tmpEncoding = "UTF-8";
                break;
            }
            // Encodings 1, 2 and 3 share one branch by fall-through and set null explicitly, which
            // gives the same result as the default branch.
            case BACnet.IBMMSFT_DBCS:
            case BACnet.JISC_6226:
            case BACnet.ISO10646_UCS4:
            {
                tmpEncoding = null;
                break;
            }
            // Java's UTF-16 decoder assumes big-endian byte order when no byte-order mark is
            // present, and honours a mark when one is there.
            case BACnet.ISO10646_UCS2:
            {
                //UCS-2 is read with Java's UTF-16 charset
                tmpEncoding = "UTF-16";
                break;
            }
            case BACnet.ISO8859_1:
            {
                tmpEncoding = "ISO-8859-1"; /* Latin Alphabet No. 1 */
                break;
            }
            default:
            {
                tmpEncoding = null;
                break;
            }
        }

        return tmpEncoding;
    }

    public static int objectTypeStringToInt(String sS)
    {
        // Both object-type conversions are defined by BACnetObjectsSupported. main below checks
        // that each enum constant's short name converts back to that constant's own object type.
        return BACnetObjectsSupported.fromSymbolToInt(sS);
    }

    public static String objectTypeIntToString(int iO)
    {
        return BACnetObjectsSupported.getSymbol(iO);
    }

    /*Enumerated Device Status Values */
    public static final byte DEVICE_STATUS_OPERATIONAL = 0;
    /**
     * The system status codes 0 to 4 are consecutive, while DEVICE_STATUS_INITIALIZING jumps to
     * 0x40 (64). deviceStatusIntToString uses these exact values as case labels.
     */
    public static final byte DEVICE_STATUS_OPERATIONAL_READ_ONLY = 1;
    public static final byte DEVICE_STATUS_DOWNLOAD_REQUIRED = 2;
    public static final byte DEVICE_STATUS_DOWNLOAD_IN_PROGRESS = 3;
    public static final byte DEVICE_STATUS_NON_OPERATIONAL = 4;
    public static final byte DEVICE_STATUS_INITIALIZING = 0x40;

    public static String deviceStatusIntToString(int iSt)
    {
        // The int argument is compared with byte constants that Java widens to int, so the value
        // 64 matches DEVICE_STATUS_INITIALIZING. Any unlisted value is returned as its decimal
        // text: 5 gives "5" and -1 gives "-1".
        switch (iSt)
        {
            case BACnet.DEVICE_STATUS_OPERATIONAL:
                return "Operational";
            case BACnet.DEVICE_STATUS_OPERATIONAL_READ_ONLY:
                return "Operational (Read Only)";
            case BACnet.DEVICE_STATUS_DOWNLOAD_REQUIRED:
                return "Download Required";
            case BACnet.DEVICE_STATUS_DOWNLOAD_IN_PROGRESS:
                return "Download In Progress";
            case BACnet.DEVICE_STATUS_NON_OPERATIONAL:
                return "Non Operational";
            case BACnet.DEVICE_STATUS_INITIALIZING:
                return "Initializing";
            default:
                return Integer.toString(iSt);
        }
    }

    //Number of entries required in the object types supported bit string for a protocol revision
    public static int getRequiredObjectSupportedSize(int iPV)
    {
        // This value is returned for protocol revisions above 12, the same as the 10..12 result,
        // so a revision needing more must be added as a branch before the fallthrough.
        int iDefaultObjectSupport = 51;

        // Each later test checks only equality or an upper bound, so it is correct only because
        // the earlier tests already failed, and the order of the branches matters. For example,
        // iPV 7 fails ==0, ==1, <=3, ==4 and ==5, then matches <=8 and returns 31; iPV 2 and iPV
        // -4 both return 23. Moving the <=3 test above ==1 would make revision 1 return 23 instead
        // of 21.
        if (iPV == 0)
        {
            iDefaultObjectSupport = 18;
        }
        else if (iPV == 1)
        {
            iDefaultObjectSupport = 21;
        }
        //anything else up to 3, including negative values
        else if (iPV <= 3)
        {
            iDefaultObjectSupport = 23;
        }
        else if (iPV == 4)
        {
            iDefaultObjectSupport = 25;
        }
        else if (iPV == 5)
        {
            iDefaultObjectSupport = 30;
        }
        else if (iPV <= 8)
        {
            //version iPV=6 until iPV=8
            iDefaultObjectSupport = 31;
        }
        else if (iPV == 9)
        {
            iDefaultObjectSupport = 38;
        }
        else if (iPV <= 12)
        {
            //version iPV=10 until iPV=12
            iDefaultObjectSupport = 51;
        }

        // For any int input the result is one of 18, 21, 23, 25, 30, 31, 38 or 51.
        return iDefaultObjectSupport;

    }

    public static short[] concatArrays(short[] s1, short[] s2)
    {
        // Allocates a fresh array sized to both inputs, so neither argument is modified or shared
        // with the result. A null argument throws NullPointerException when its length is read,
        // and an empty one simply yields a copy of the other.
        short[] sMerge = new short[s1.length + s2.length];
        System.arraycopy(s1, 0, sMerge, 0, s1.length);
        // s2 is copied in at offset s1.length, right after the last element of s1; {1, 2} and {7}
        // give {1, 2, 7}.
        System.arraycopy(s2, 0, sMerge, s1.length, s2.length);
        return sMerge;
    }


    public static void main(String[] args)
    {
        // Runs as a standalone check: for each BACnetObjectsSupported constant it converts the
        // short name back through objectTypeStringToInt. It prints a FAILED line for every
        // mismatch, so no output means every name maps back to its own type.
        for (BACnetObjectsSupported o : BACnetObjectsSupported.values())
        {
            // Compares the two values as ints; the printed line shows the enum constant, its
            // object type and the number the name converted to.
            if (o.getObjectType() != BACnet.objectTypeStringToInt(o.getShortName()))
            {
                System.out.println("FAILED: " + o + " (" + o.getObjectType() + "!=" + BACnet.objectTypeStringToInt(o.getShortName()));
            }
        }
    }

    /**
     * BACnet property identifiers by their names in the BACnet standard (clause 21,
     * BACnetPropertyIdentifier), for switch labels and property id arrays. The vendor properties
     * are the ones BACnetPropertyIdentifier lists.
     */
    public static final class PropertyId
    {
        /**
         * The private constructor, together with the final class, means PropertyId only groups
         * constants: it cannot be instantiated or subclassed.
         */
        private PropertyId()
        {
        }
        /**
         * The values follow the standard numbering from 0, with gaps where no constant is
         * declared: 18, 51, 194, 198 to 201, 216 and 217. The vendor ids start at 4144.
         */
        public static final short ACKED_TRANSITIONS = 0;
        public static final short ACK_REQUIRED = 1;
        public static final short ACTION = 2;
        public static final short ACTION_TEXT = 3;
        public static final short ACTIVE_TEXT = 4;
        public static final short ACTIVE_VT_SESSIONS = 5;
        public static final short ALARM_VALUE = 6;
        public static final short ALARM_VALUES = 7;
        public static final short ALL = 8;
        public static final short ALL_WRITES_SUCCESSFUL = 9;
        public static final short APDU_SEGMENT_TIMEOUT = 10;
        public static final short APDU_TIMEOUT = 11;
        public static final short APPLICATION_SOFTWARE_VERSION = 12;
        public static final short ARCHIVE = 13;
        public static final short BIAS = 14;
        public static final short CHANGE_OF_STATE_COUNT = 15;
        public static final short CHANGE_OF_STATE_TIME = 16;
        public static final short NOTIFICATION_CLASS = 17;
        public static final short CONTROLLED_VARIABLE_REFERENCE = 19;
        public static final short CONTROLLED_VARIABLE_UNITS = 20;
        public static final short CONTROLLED_VARIABLE_VALUE = 21;
        public static final short COV_INCREMENT = 22;
        public static final short DATE_LIST = 23;
        public static final short DAYLIGHT_SAVINGS_STATUS = 24;
        public static final short DEADBAND = 25;
        public static final short DERIVATIVE_CONSTANT = 26;
        public static final short DERIVATIVE_CONSTANT_UNITS = 27;
        public static final short DESCRIPTION = 28;
        public static final short DESCRIPTION_OF_HALT = 29;
        public static final short DEVICE_ADDRESS_BINDING = 30;
        public static final short DEVICE_TYPE = 31;
        public static final short EFFECTIVE_PERIOD = 32;
        public static final short ELAPSED_ACTIVE_TIME = 33;
        public static final short ERROR_LIMIT = 34;
        public static final short EVENT_ENABLE = 35;
        public static final short EVENT_STATE = 36;
        public static final short EVENT_TYPE = 37;
        public static final short EXCEPTION_SCHEDULE = 38;
        public static final short FAULT_VALUES = 39;
        public static final short FEEDBACK_VALUE = 40;
        public static final short FILE_ACCESS_METHOD = 41;
        public static final short FILE_SIZE = 42;
        public static final short FILE_TYPE = 43;
        public static final short FIRMWARE_REVISION = 44;
        public static final short HIGH_LIMIT = 45;
        public static final short INACTIVE_TEXT = 46;
        public static final short IN_PROCESS = 47;
        public static final short INSTANCE_OF = 48;
        public static final short INTEGRAL_CONSTANT = 49;
        public static final short INTEGRAL_CONSTANT_UNITS = 50;
        public static final short LIMIT_ENABLE = 52;
        public static final short LIST_OF_GROUP_MEMBERS = 53;
        public static final short LIST_OF_OBJECT_PROPERTY_REFERENCES = 54;
        public static final short LIST_OF_SESSION_KEYS = 55;
        public static final short LOCAL_DATE = 56;
        public static final short LOCAL_TIME = 57;
        public static final short LOCATION = 58;
        public static final short LOW_LIMIT = 59;
        public static final short MANIPULATED_VARIABLE_REFERENCE = 60;
        public static final short MAXIMUM_OUTPUT = 61;
        public static final short MAX_APDU_LENGTH_ACCEPTED = 62;
        /**
         * Named MAX_INFO_FRAMES here but PROPID_INFO_FRAMES in the outer class; both are 63.
         */
        public static final short MAX_INFO_FRAMES = 63;
        public static final short MAX_MASTER = 64;
        public static final short MAX_PRES_VALUE = 65;
        public static final short MINIMUM_OFF_TIME = 66;
        public static final short MINIMUM_ON_TIME = 67;
        public static final short MINIMUM_OUTPUT = 68;
        public static final short MIN_PRES_VALUE = 69;
        public static final short MODEL_NAME = 70;
        public static final short MODIFICATION_DATE = 71;
        public static final short NOTIFY_TYPE = 72;
        public static final short NUMBER_OF_APDU_RETRIES = 73;
        public static final short NUMBER_OF_STATES = 74;
        public static final short OBJECT_IDENTIFIER = 75;
        public static final short OBJECT_LIST = 76;
        public static final short OBJECT_NAME = 77;
        public static final short OBJECT_PROPERTY_REFERENCE = 78;
        public static final short OBJECT_TYPE = 79;
        public static final short OPTIONAL = 80;
        public static final short OUT_OF_SERVICE = 81;
        public static final short OUTPUT_UNITS = 82;
        public static final short EVENT_PARAMETERS = 83;
        public static final short POLARITY = 84;
        public static final short PRESENT_VALUE = 85;
        public static final short PRIORITY = 86;
        public static final short PRIORITY_ARRAY = 87;
        public static final short PRIORITY_FOR_WRITING = 88;
        public static final short PROCESS_IDENTIFIER = 89;
        public static final short PROGRAM_CHANGE = 90;
        public static final short PROGRAM_LOCATION = 91;
        public static final short PROGRAM_STATE = 92;
        public static final short PROPORTIONAL_CONSTANT = 93;
        public static final short PROPORTIONAL_CONSTANT_UNITS = 94;
        public static final short PROTOCOL_CONFORMANCE_CLASS = 95;
        public static final short PROTOCOL_OBJECT_TYPES_SUPPORTED = 96;
        public static final short PROTOCOL_SERVICES_SUPPORTED = 97;
        public static final short PROTOCOL_VERSION = 98;
        public static final short READ_ONLY = 99;
        public static final short REASON_FOR_HALT = 100;
        public static final short RECIPIENT = 101;
        public static final short RECIPIENT_LIST = 102;
        public static final short RELIABILITY = 103;
        public static final short RELINQUISH_DEFAULT = 104;
        public static final short REQUIRED = 105;
        public static final short RESOLUTION = 106;
        public static final short SEGMENTATION_SUPPORTED = 107;
        public static final short SETPOINT = 108;
        public static final short SETPOINT_REFERENCE = 109;
        public static final short STATE_TEXT = 110;
        public static final short STATUS_FLAGS = 111;
        public static final short SYSTEM_STATUS = 112;
        public static final short TIME_DELAY = 113;
        public static final short TIME_OF_ACTIVE_TIME_RESET = 114;
        public static final short TIME_OF_STATE_COUNT_RESET = 115;
        public static final short TIME_SYNCHRONIZATION_RECIPIENTS = 116;
        public static final short UNITS = 117;
        public static final short UPDATE_INTERVAL = 118;
        public static final short UTC_OFFSET = 119;
        public static final short VENDOR_IDENTIFIER = 120;
        public static final short VENDOR_NAME = 121;
        public static final short VT_CLASSES_SUPPORTED = 122;
        public static final short WEEKLY_SCHEDULE = 123;
        public static final short ATTEMPTED_SAMPLES = 124;
        public static final short AVERAGE_VALUE = 125;
        public static final short BUFFER_SIZE = 126;
        public static final short CLIENT_COV_INCREMENT = 127;
        public static final short COV_RESUBSCRIPTION_INTERVAL = 128;
        public static final short CURRENT_NOTIFY_TIME = 129;
        public static final short EVENT_TIME_STAMPS = 130;
        public static final short LOG_BUFFER = 131;
        public static final short LOG_DEVICE_OBJECT_PROPERTY = 132;
        public static final short ENABLE = 133;
        public static final short LOG_INTERVAL = 134;
        public static final short MAXIMUM_VALUE = 135;
        public static final short MINIMUM_VALUE = 136;
        public static final short NOTIFICATION_THRESHOLD = 137;
        public static final short PREVIOUS_NOTIFY_TIME = 138;
        public static final short PROTOCOL_REVISION = 139;
        public static final short RECORDS_SINCE_NOTIFICATION = 140;
        public static final short RECORD_COUNT = 141;
        public static final short START_TIME = 142;
        public static final short STOP_TIME = 143;
        public static final short STOP_WHEN_FULL = 144;
        public static final short TOTAL_RECORD_COUNT = 145;
        public static final short VALID_SAMPLES = 146;
        public static final short WINDOW_INTERVAL = 147;
        public static final short WINDOW_SAMPLES = 148;
        public static final short MAXIMUM_VALUE_TIMESTAMP = 149;
        public static final short MINIMUM_VALUE_TIMESTAMP = 150;
        public static final short VARIANCE_VALUE = 151;
        public static final short ACTIVE_COV_SUBSCRIPTIONS = 152;
        public static final short BACKUP_FAILURE_TIMEOUT = 153;
        public static final short CONFIGURATION_FILES = 154;
        public static final short DATABASE_REVISION = 155;
        public static final short DIRECT_READING = 156;
        public static final short LAST_RESTORE_TIME = 157;
        public static final short MAINTENANCE_REQUIRED = 158;
        public static final short MEMBER_OF = 159;
        public static final short MODE = 160;
        public static final short OPERATION_EXPECTED = 161;
        public static final short SETTING = 162;
        public static final short SILENCED = 163;
        public static final short TRACKING_VALUE = 164;
        public static final short ZONE_MEMBERS = 165;
        public static final short LIFE_SAFETY_ALARM_VALUES = 166;
        public static final short MAX_SEGMENTS_ACCEPTED = 167;
        public static final short PROFILE_NAME = 168;
        public static final short AUTO_SLAVE_DISCOVERY = 169;
        public static final short MANUAL_SLAVE_ADDRESS_BINDING = 170;
        public static final short SLAVE_ADDRESS_BINDING = 171;
        public static final short SLAVE_PROXY_ENABLE = 172;
        public static final short LAST_NOTIFY_RECORD = 173;
        public static final short SCHEDULE_DEFAULT = 174;
        public static final short ACCEPTED_MODES = 175;
        public static final short ADJUST_VALUE = 176;
        public static final short COUNT = 177;
        public static final short COUNT_BEFORE_CHANGE = 178;
        public static final short COUNT_CHANGE_TIME = 179;
        public static final short COV_PERIOD = 180;
        public static final short INPUT_REFERENCE = 181;
        public static final short LIMIT_MONITORING_INTERVAL = 182;
        public static final short LOGGING_OBJECT = 183;
        public static final short LOGGING_RECORD = 184;
        public static final short PRESCALE = 185;
        public static final short PULSE_RATE = 186;
        public static final short SCALE = 187;
        public static final short SCALE_FACTOR = 188;
        public static final short UPDATE_TIME = 189;
        public static final short VALUE_BEFORE_CHANGE = 190;
        public static final short VALUE_SET = 191;
        public static final short VALUE_CHANGE_TIME = 192;
        public static final short ALIGN_INTERVALS = 193;
        public static final short INTERVAL_OFFSET = 195;
        public static final short LAST_RESTART_REASON = 196;
        public static final short LOGGING_TYPE = 197;
        public static final short RESTART_NOTIFICATION_RECIPIENTS = 202;
        public static final short TIME_OF_DEVICE_RESTART = 203;
        public static final short TIME_SYNCHRONIZATION_INTERVAL = 204;
        public static final short TRIGGER = 205;
        public static final short UTC_TIME_SYNCHRONIZATION_RECIPIENTS = 206;
        public static final short NODE_SUBTYPE = 207;
        public static final short NODE_TYPE = 208;
        public static final short STRUCTURED_OBJECT_LIST = 209;
        public static final short SUBORDINATE_ANNOTATIONS = 210;
        public static final short SUBORDINATE_LIST = 211;
        public static final short ACTUAL_SHED_LEVEL = 212;
        public static final short DUTY_WINDOW = 213;
        public static final short EXPECTED_SHED_LEVEL = 214;
        public static final short FULL_DUTY_BASELINE = 215;
        public static final short REQUESTED_SHED_LEVEL = 218;
        public static final short SHED_DURATION = 219;
        public static final short SHED_LEVEL_DESCRIPTIONS = 220;
        public static final short SHED_LEVELS = 221;
        public static final short STATE_DESCRIPTION = 222;
        /**
         * From here on the vendor ids repeat the outer PROPID_ values from 4144 to 4161. The ids
         * 4166, 4167, the 3800-range ids, 554, 557, 661 to 663 and 4610 exist only as PROPID_
         * constants.
         */
        public static final short ALC_LOADED_PROGRAMS = 4144;
        public static final short ALC_ACTIVE_PARAMETER_SET = 4145;
        public static final short ALC_FILE_FREE_SIZE = 4146;
        public static final short ALC_FILE_OVERHEAD_SIZE = 4147;
        public static final short AUTO_IDENTITY_SCHEME = 4149;
        public static final short AUTO_IDENTITY_BASE = 4150;
        public static final short ACTIVE_LOCALE = 4152;
        public static final short ALC_DEVICE_SERIAL_NUMBER = 4153;
        public static final short PRIMARY_MSTP_BAUD_RATE = 4161;
    }

    /**
     * BACnet object types by their names in the BACnet standard (BACnetObjectType); the same
     * numbers as the OBJTYPE_ constants above.
     */
    public static final class ObjectType
    {
        /**
         * The private constructor means ObjectType serves only as a namespace for its constants.
         */
        private ObjectType()
        {
        }
        /**
         * Names follow the standard spelling, such as MULTI_STATE_INPUT (13) and AVERAGING (18),
         * where the outer class uses OBJTYPE_MULTISTATE_INPUT and OBJTYPE_AVERAGE for the same
         * values.
         */
        public static final short ANALOG_INPUT = 0;
        public static final short ANALOG_OUTPUT = 1;
        public static final short ANALOG_VALUE = 2;
        public static final short BINARY_INPUT = 3;
        public static final short BINARY_OUTPUT = 4;
        public static final short BINARY_VALUE = 5;
        public static final short CALENDAR = 6;
        public static final short COMMAND = 7;
        public static final short DEVICE = 8;
        public static final short EVENT_ENROLLMENT = 9;
        public static final short FILE = 10;
        public static final short GROUP = 11;
        public static final short LOOP = 12;
        public static final short MULTI_STATE_INPUT = 13;
        public static final short MULTI_STATE_OUTPUT = 14;
        public static final short NOTIFICATION_CLASS = 15;
        public static final short PROGRAM = 16;
        public static final short SCHEDULE = 17;
        public static final short AVERAGING = 18;
        public static final short MULTI_STATE_VALUE = 19;
        public static final short TREND_LOG = 20;
        public static final short LIFE_SAFETY_POINT = 21;
        public static final short LIFE_SAFETY_ZONE = 22;
        public static final short ACCUMULATOR = 23;
        public static final short PULSE_CONVERTER = 24;
        public static final short EVENT_LOG = 25;
        public static final short TREND_LOG_MULTIPLE = 27;
        public static final short LOAD_CONTROL = 28;
        public static final short STRUCTURED_VIEW = 29;
        /**
         * ACCESS_DOOR (30) has no OBJTYPE_ counterpart in the outer class, while the outer codes
         * 0x300 to 0x304 have none here, so the two sets differ at both ends.
         */
        public static final short ACCESS_DOOR = 30;
    }

    /*
     * Older constant names that callers still use: object types, file object properties, the
     * vendor properties with their numbers, tags and PDU types.
     */
    public static final short ASN_OBJTYPE_DEVICE = OBJTYPE_DEVICE;
    /**
     * These aliases are compile-time constants, so Java copies their values into each class that
     * uses them. After a value changes, every dependent class must be recompiled, or it keeps the
     * old number.
     */
    public static final short BACNET_OBJECT_TYPE_ANALOG_INPUT = OBJTYPE_ANALOG_INPUT;
    public static final short BACNET_OBJECT_TYPE_ANALOG_OUTPUT = OBJTYPE_ANALOG_OUTPUT;
    public static final short BACNET_OBJECT_TYPE_ANALOG_VALUE = OBJTYPE_ANALOG_VALUE;
    public static final short BACNET_OBJECT_TYPE_BINARY_INPUT = OBJTYPE_BINARY_INPUT;
    public static final short BACNET_OBJECT_TYPE_BINARY_OUTPUT = OBJTYPE_BINARY_OUTPUT;
    public static final short BACNET_OBJECT_TYPE_BINARY_VALUE = OBJTYPE_BINARY_VALUE;
    /**
     * BACNET_OBJECT_TYPE_DEVICE and ASN_OBJTYPE_DEVICE both resolve to OBJTYPE_DEVICE (8).
     */
    public static final short BACNET_OBJECT_TYPE_DEVICE = OBJTYPE_DEVICE;
    public static final short BACNET_OBJECT_TYPE_EVENT_ENROLLMENT = OBJTYPE_EVENT_ENROLLMENT;
    public static final short BACNET_OBJECT_TYPE_FILE = OBJTYPE_FILE;
    public static final short BACNET_OBJECT_TYPE_MULTISTATE_INPUT = OBJTYPE_MULTISTATE_INPUT;
    public static final short BACNET_OBJECT_TYPE_MULTISTATE_OUTPUT = OBJTYPE_MULTISTATE_OUTPUT;
    public static final short BACNET_OBJECT_TYPE_MULTISTATE_VALUE = OBJTYPE_MULTISTATE_VALUE;
    public static final short BACNET_OBJECT_TYPE_NOTIFICATION_CLASS = OBJTYPE_NOTIFICATION_CLASS;
    public static final short BACNET_OBJECT_TYPE_PROGRAM = OBJTYPE_PROGRAM;
    public static final short BACNET_OBJECT_TYPE_SCHEDULE = OBJTYPE_SCHEDULE;
    public static final short BACNET_OBJECT_TYPE_TREND_LOG = OBJTYPE_TRENDLOG;
    public static final short BACNET_OBJECT_TYPE_TREND_LOG_MULTIPLE = OBJTYPE_TREND_LOG_MULTIPLE;
    /**
     * OBJECT_NOTIFICATION_CLASS is the object type 15, not the notification-class property, which
     * is PROPID_NOTIFICATION_CLASS (17). Similar names in this block mix object types and property
     * ids.
     */
    public static final short OBJECT_NOTIFICATION_CLASS = OBJTYPE_NOTIFICATION_CLASS;
    public static final short OBJECT_PROGRAM = OBJTYPE_PROGRAM;
    /**
     * FILE is the object type 10, whereas FILE_TYPE, FILE_SIZE and FILE_ACCESS_METHOD below are
     * the property ids 43, 42 and 41.
     */
    public static final short FILE = OBJTYPE_FILE;
    /** The largest object instance number; with a device type it makes the wildcard device id. */
    public static final int BACNET_MAX_INSTANCE = 0x3FFFFF;
    /**
     * These property aliases take their values from PropertyId, so they follow it:
     * OBJECT_IDENTIFIER, OBJECT_NAME and OBJECT_TYPE are 75, 77 and 79.
     */
    public static final short OBJECT_IDENTIFIER = PropertyId.OBJECT_IDENTIFIER;
    public static final short OBJECT_NAME = PropertyId.OBJECT_NAME;
    public static final short OBJECT_TYPE = PropertyId.OBJECT_TYPE;
    public static final short DESCRIPTION = PropertyId.DESCRIPTION;
    public static final short FILE_TYPE = PropertyId.FILE_TYPE;
    public static final short FILE_SIZE = PropertyId.FILE_SIZE;
    public static final short MODIFICATION_DATE = PropertyId.MODIFICATION_DATE;
    public static final short ARCHIVE = PropertyId.ARCHIVE;
    /**
     * READ_ONLY is the property id 99 and has nothing to do with
     * DEVICE_STATUS_OPERATIONAL_READ_ONLY, which is the status value 1.
     */
    public static final short READ_ONLY = PropertyId.READ_ONLY;
    public static final short FILE_ACCESS_METHOD = PropertyId.FILE_ACCESS_METHOD;
    public static final short PROFILE_NAME = PropertyId.PROFILE_NAME;
    /**
     * The number in the name is the value itself; this alias and OBJECT_IDENTIFIER both hold 75.
     */
    public static final short PROP_OBJECT_IDENTIFIER_75 = PropertyId.OBJECT_IDENTIFIER;
    /**
     * Unlike their neighbours, these three are literals. They equal PROPID_PRODUCT_TYPE,
     * PROPID_RAM_SIZE and PROPID_UPGRADE_STATUS only because the numbers match.
     */
    public static final short PROP_PRODUCT_TYPE_661 = 661;
    public static final short PROP_RAM_SIZE_662 = 662;
    public static final short PROP_UPGRADE_STATUS_663 = 663;
    /**
     * Takes 4153 from PropertyId.ALC_DEVICE_SERIAL_NUMBER, the same value as
     * PROPID_ALC_DEVICE_SERIAL_NUMBER.
     */
    public static final short PROP_SERIAL_NUMBER_4153 = PropertyId.ALC_DEVICE_SERIAL_NUMBER;
    /**
     * The tag and PDU aliases are bytes like the constants they copy: BACNET_NULL is tag 0,
     * BACNET_CHARACTER_STRING is tag 7, CONF_REQ_PDU is 0x00 and UNCON_REQ_PDU is 0x10.
     */
    public static final byte BACNET_NULL = DATATYPE_NULL;
    public static final byte BACNET_CHARACTER_STRING = DATATYPE_CHRSTR;
    public static final byte CONF_REQ_PDU = APCI_TYPE_CONF_REQ;
    public static final byte UNCON_REQ_PDU = APCI_TYPE_UNCONF_REQ;
    /**
     * Equals NO_SEGMENTATION, which is 3.
     */
    public static final byte SEGMENTATIONENUM_SEGMENTATION_NONE = NO_SEGMENTATION;
}
