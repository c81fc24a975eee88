/*
 * Holds BACnet protocol code numbers as static constants, plus a few static helpers. The constants
 * cover virtual-link functions, APDU and NPDU control bits, service choices, object types,
 * property identifiers, engineering units and local data-type markers. The object-identifier,
 * MAC-address and symbol-string helpers hand their work straight to CommUtility and CJCommUtility,
 * so the packing and parsing rules live there. The remaining helpers turn codes into text and
 * back: charset names for decoding character strings, short object-type mnemonics, and
 * device-status labels. The class keeps no state, so every helper depends only on its arguments.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
 * BACnet protocol constants and helper conversions.
 */
public class BACnet
{
	/**
	 * Function codes of the BACnet/IP virtual link layer, a contiguous run from 0 to 11, so each
	 * fits in a byte and a received function byte can be compared directly with these values.
	 */
	public static final byte BVLC_RESULT = 0;
	public static final byte BVLC_WRITE_BROADCAST_DISTRIBUTION_TABLE = 1;
	public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE = 2;
	public static final byte BVLC_READ_BROADCAST_DISTRIBUTION_TABLE_ACK = 3;
	public static final byte BVLC_FORWARDED_NPDU = 4;
	public static final byte BVLC_REGISTER_FOREIGN_DEVICE = 5;
	public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE = 6;
	public static final byte BVLC_READ_FOREIGN_DEVICE_TABLE_ACK = 7;
	public static final byte BVLC_DELETE_FOREIGN_DEVICE_TABLE_ENTRY = 8;
	public static final byte BVLC_DISTRIBUTE_BROADCAST_TO_NETWORK = 9;
	public static final byte BVLC_ORIGINAL_UNICAST_NPDU = 10;
	public static final byte BVLC_ORIGINAL_BROADCAST_NPDU = 11;

	/**
	 * Device system-status values. The run 0 to 4 is broken by INITIALIZING at 64, so code that
	 * maps these values, such as deviceStatusIntToString, must list each value rather than index
	 * an array.
	 */
	public static final byte DEVICE_STATUS_OPERATIONAL = 0;
	public static final byte DEVICE_STATUS_OPERATIONAL_READ_ONLY = 1;
	public static final byte DEVICE_STATUS_DOWNLOAD_REQUIRED = 2;
	public static final byte DEVICE_STATUS_DOWNLOAD_IN_PROGRESS = 3;
	public static final byte DEVICE_STATUS_NON_OPERATIONAL = 4;
	public static final byte DEVICE_STATUS_INITIALIZING = 64;

	/**
	 * States for the REINITIALIZE_DEVICE service request, numbered 0 to 6 with no gaps.
	 */
	public static final byte REINIT_COLDSTART = 0;
	public static final byte REINIT_WARMSTART = 1;
	public static final byte REINIT_STARTBACKUP = 2;
	public static final byte REINIT_ENDBACKUP = 3;
	public static final byte REINIT_STARTRESTORE = 4;
	public static final byte REINIT_ENDRESTORE = 5;
	public static final byte REINIT_ABORTRESTORE = 6;

	/**
	 * Object types are shorts, unlike the byte constants above, because TEST_AND_BALANCE (768)
	 * does not fit in a byte. The two text helpers below map most of them, but AVERAGE (18) has no
	 * mnemonic in either direction and is always shown as "18".
	 */
	public static final short OBJTYPE_ANALOG_INPUT = 0;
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

	/**
	 * Lies far outside the 0–20 run. It still takes part in both text mappings as "BTB", so "btb"
	 * parses to 768 and 768 prints as "BTB".
	 */
	public static final short OBJTYPE_TEST_AND_BALANCE = 768 ;

	/**
	 * Property identifiers are shorts because values such as 4149 and 4150 exceed the byte range
	 * of 127. The list is sparse (12 is followed by 17, 141 by 145), so these numbers cannot serve
	 * as dense array indexes.
	 */
	public static final short PROPID_ACKED_TRANSITIONS = 0;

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
	public static final short PROPID_DEVICE_TYPE = 31;
	public static final short PROPID_EFFECTIVE_PERIOD = 32;
	public static final short PROPID_EVENT_ENABLE = 35;
	public static final short PROPID_EVENT_STATE = 36;
	public static final short PROPID_EXCEPTION_SCHEDULE = 38;
	public static final short PROPID_FILE_ACCESS_METHOD = 41;
	public static final short PROPID_FILE_SIZE = 42;
	public static final short PROPID_FIRMWARE_REVISION = 44;
	public static final short PROPID_HIGH_LIMIT = 45;
	public static final short PROPID_LIMIT_ENABLE = 52;
	public static final short PROPID_LIST_OF_SESSION_KEYS = 55;
	public static final short PROPID_LOCAL_DATE = 56;
	public static final short PROPID_LOCAL_TIME = 57;
	public static final short PROPID_LOCATION = 58;
	public static final short PROPID_LOW_LIMIT = 59;
	public static final short PROPID_MAX_APDU_LENGTH_ACCEPTED = 62;
	public static final short PROPID_INFO_FRAMES = 63;
	public static final short PROPID_MAX_MASTER = 64;
	public static final short PROPID_MAX_PRES_VALUE = 65;
	public static final short PROPID_MIN_PRES_VALUE = 69;
	public static final short PROPID_MODEL_NAME = 70;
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
	public static final short PROPID_PROTOCOL_CONFORMANCE_CLASS = 95;
	public static final short PROPID_PROTOCOL_OBJECT_TYPES_SUPPORTED = 96;
	public static final short PROPID_PROTOCOL_SERVICES_SUPPORTED = 97;
	public static final short PROPID_PROTOCOL_VERSION = 98;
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

	/**
	 * a proprietary property for automatically assigned device identities
	 */
	public static final short PROPID_AUTO_IDENTITY_SCHEME = 4149;

	/**
	 * Takes the number right after PROPID_AUTO_IDENTITY_SCHEME.
	 */
	public static final short PROPID_AUTO_IDENTITY_BASE = 4150;

	/**
	 * Confirmed service choices. They are not in numeric order here (GET_EVENT_INFORMATION is 29,
	 * READ_RANGE is 26), so nothing may assume that declaration order follows value order.
	 */
	public static final byte ACKNOWLEDGE_ALARM = 0;
	public static final byte CONFIRMED_EVENT_NOTIFICATION = 2;
	public static final byte GET_ALARM_SUMMARY = 3;
	public static final byte GET_ENROLLMENT_SUMMARY = 4;
	public static final byte GET_EVENT_INFORMATION = 29;

	public static final byte ATOMIC_READ_FILE = 6;
	public static final byte ATOMIC_WRITE_FILE = 7;

	public static final byte ADD_LIST_ELEMENT = 8;
	public static final byte REMOVE_LIST_ELEMENT = 9;

	public static final byte CREATE_OBJECT = 10;
	public static final byte DELETE_OBJECT = 11;
	public static final byte READ_PROPERTY = 12;
	public static final byte READ_PROPERTY_MULTIPLE = 14;
	public static final byte WRITE_PROPERTY = 15;
	public static final byte WRITE_PROPERTY_MULTIPLE = 16;

	public static final byte READ_RANGE = 26;

	public static final byte DEVICE_COMMUNICATION_CONTROL = 17;

	public static final byte CONFIRMED_PRIVATE_TRANSFER = 18;
	public static final byte CONFIRMED_TEXT_MESSAGE = 19;

	public static final byte REINITIALIZE_DEVICE = 20;

	/**
	 * Unconfirmed service choices reuse numbers from the confirmed list: I_AM and
	 * ACKNOWLEDGE_ALARM are both 0, and WHO_IS and ADD_LIST_ELEMENT are both 8. A service byte
	 * therefore means something only together with the APCI type, confirmed or unconfirmed
	 * request.
	 */
	public static final byte I_AM = 0;
	public static final byte I_HAVE = 1;
	public static final byte UNCONFIRMED_EVENT_NOTIFICATION = 3;

	public static final byte UNCONFIRMED_PRIVATE_TRANSFER = 4;
	public static final byte TIME_SYNCHRONIZATION = 6;

	public static final byte WHO_HAS = 7;
	public static final byte WHO_IS = 8;

	/**
	 * Segmentation-supported values. NO_SEGMENTATION is 3, not 0, so a zero here means
	 * segmentation in both directions.
	 */
	public static final byte SEGMENTED_BOTH = 0;
	public static final byte SEGMENTED_TRANSMIT = 1;
	public static final byte SEGMENTED_RECEIVE = 2;
	public static final byte NO_SEGMENTATION = 3;

	/**
	 * Event type codes from 0 to 10. The gaps are filled by the named constants, so every value in
	 * that range has a name.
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

	/**
	 * Notify-type values, 0 to 2.
	 */
	public static final byte NOTIFY_TYPE_ALARM = 0;
	public static final byte NOTIFY_TYPE_EVENT = 1;
	public static final byte NOTIFY_TYPE_ACK_NOTIFICATION = 2;

	//APCI types
	public static final byte APCI_TYPE_CONF_REQ = 0 ;
	/**
	 * The PDU type sits in the high nibble of the first APDU byte, so compare these only after
	 * masking with APCI_TYPE_MASK. For example, first byte 0x3C masks to 0x30 (complex ack), and
	 * its low nibble 0x0C carries SEG (0x08) and MOR (0x04).
	 */
	public static final byte APCI_TYPE_UNCONF_REQ = 0x10 ;
	public static final byte APCI_TYPE_SIMPLE_ACK = 0x20 ;
	public static final byte APCI_TYPE_COMPLEX_ACK = 0x30 ;
	public static final byte APCI_TYPE_SEGMENT_ACK = 0x40 ;
	public static final byte APCI_TYPE_ERROR = 0x50 ;
	public static final byte APCI_TYPE_REJECT = 0x60 ;
	public static final byte APCI_TYPE_ABORT = 0x70 ;

	/**
	 * The cast is needed because 0xF0 is 240, beyond a byte's maximum of 127, so the stored value
	 * is -16. Since & widens both operands to int, -16 becomes 0xFFFFFFF0, and 0x3C &
	 * APCI_TYPE_MASK still gives 0x30.
	 */
	public static final byte APCI_TYPE_MASK = (byte) 0xF0 ;

	/**
	 * Low-nibble flags of the first APDU byte: SEG marks a segmented message and MOR marks that
	 * more segments follow.
	 */
	public static final byte APCI_SEG_BIT = 0x08 ;
	public static final byte APCI_MOR_BIT = 0x04 ;
	/**
	 * Sets the segmented-response-accepted flag in a confirmed-request header.
	 */
	public static final byte APCI_SA_BIT = 0x02 ;

	/**
	 * Has the same value as APCI_SA_BIT, so testing bit 0x02 alone cannot tell the two apart.
	 * Which name applies depends on the PDU type already read from the high nibble: NAK belongs to
	 * segment-ack PDUs.
	 */
	public static final byte APCI_NAK_BIT = 0x02 ;

	/**
	 * Lowest flag bit, set when a segment-ack or abort PDU is sent by the server side of the
	 * transaction.
	 */
	public static final byte APCI_SRV_BIT = 0x01 ;

	//Network Layer Messages
	public static final byte WHO_IS_ROUTER_TO_NETWORK = 0x00;
	/**
	 * Network-layer message types, used when the NPCI control byte has NPCI_CTRL_NETMSG set. In
	 * that case the message type replaces an APDU.
	 */
	public static final byte I_AM_ROUTER_TO_NETWORK = 0x01;
	public static final byte I_COULD_BE_ROUTER_TO_NETWORK = 0x02;
	public static final byte REJECT_MESSAGE_TO_NETWORK = 0x03;
	public static final byte ROUTER_BUSY_TO_NETWORK = 0x04;
	public static final byte ROUTER_AVAILABLE_TO_NETWORK = 0x05;
	public static final byte INITIALIZE_ROUTING_TABLE = 0x06;
	public static final byte INITIALIZE_ROUTING_TABLE_ACK = 0x07;
	public static final byte ESTABLISH_CONNECTION_TO_NETWORK = 0x08;
	public static final byte DISCONNECT_CONNECTION_TO_NETWORK = 0x09;

	/**
	 * NPCI control-byte flags. The cast is required because 0x80 is 128, so the stored value is
	 * -128. Example: control byte 0x24 has DINFO (0x20) and DER (0x04) set, and priority 0x24 &
	 * 0x03 = 0.
	 */
	public static final byte NPCI_CTRL_NETMSG = (byte) 0x80;
	public static final byte NPCI_CTRL_DINFO = 0x20;
	public static final byte NPCI_CTRL_SINFO = 0x08;
	public static final byte NPCI_CTRL_DER = 0x04;
	/**
	 * Two low bits, so the extracted priority is always 0 to 3.
	 */
	public static final byte NPCI_CTRL_PRI_MASK = 0x03;

	//character encodings
	public static final byte ANSI_X34 = 0;
	/**
	 * Character-set codes found in the first byte of an encoded character string. mapEncoding
	 * turns them into Java charset names.
	 */
	public static final byte IBMMSFT_DBCS = 1;
	public static final byte JISC_6226 = 2;
	public static final byte ISO10646_UCS4 = 3;
	public static final byte ISO10646_UCS2 = 4;
	public static final byte ISO8859_1 = 5;

	//datatypes
	public static final byte DATATYPE_NULL = 0;
	/**
	 * Values 0 to 12 follow the BACnet application tag numbers. Values 100 to 105 and NONE are
	 * local markers outside that range, so they cannot collide with a real tag.
	 */
	public static final byte DATATYPE_BOOL = 1;
	public static final byte DATATYPE_UNS = 2;
	public static final byte DATATYPE_INT = 3;
	public static final byte DATATYPE_REAL = 4;
	public static final byte DATATYPE_DOUBLE = 5;
	public static final byte DATATYPE_OCTSTR = 6;
	public static final byte DATATYPE_CHRSTR = 7;
	public static final byte DATATYPE_BITSTR = 8;
	public static final byte DATATYPE_ENUM = 9;
	public static final byte DATATYPE_DATE = 10;
	public static final byte DATATYPE_TIME = 11;
	public static final byte DATATYPE_OBJID = 12;
	public static final byte DATATYPE_OPEN = 100;
	public static final byte DATATYPE_CLOSE = 101;
	public static final byte DATATYPE_CONTEXT = 102;
	public static final byte DATATYPE_ADDR = 103;
	public static final byte DATATYPE_ABIND = 104;
	public static final byte DATATYPE_ERROR = 105;
	/**
	 * The cast stores -1. A byte holder compares equal to it, but a value read as unsigned (0xFF
	 * widened to 255) does not, so both sides of a comparison must use the same signedness.
	 */
	public static final byte DATATYPE_NONE = (byte) 0xff;

	/**
	 * maximum APDU lengths, indexed by the encoded max-APDU-accepted value
	 */
	public static final short[] maxResponseTranslationArray = {50,128,206,480,1024,1476};

	/**
	 * File access methods: 0 for record access, 1 for stream access.
	 */
	public static final byte FILE_ACCESS_RECORD = 0 ;
	public static final byte FILE_ACCESS_STREAM = 1 ;

	/**
	 * Event-state values, a contiguous run from 0 to 5.
	 */
	public static final byte EVENT_STATE_NORMAL = 0 ;
	public static final byte EVENT_STATE_FAULT = 1 ;
	public static final byte EVENT_STATE_OFFNORMAL = 2 ;
	public static final byte EVENT_STATE_HIGH_LIMIT = 3 ;
	public static final byte EVENT_STATE_LOW_LIMIT = 4 ;
	public static final byte EVENT_STATE_LIFE_SAFETY_ALARM = 5 ;

	/**
	 * Engineering-unit codes are shorts because values reach 142, above the signed byte limit of
	 * 127. They are grouped by kind, not by number, so search by value instead of assuming order.
	 */
	public static final short UNITS_SQUARE_METERS = 0;
	public static final short UNITS_SQUARE_FEET = 1;
	public static final short UNITS_SQUARE_INCHES = 115;
	public static final short UNITS_SQUARE_CENTIMETERS = 116;
	public static final short UNITS_CURRENCY1 = 105;
	public static final short UNITS_CURRENCY2 = 106;
	public static final short UNITS_CURRENCY3 = 107;
	public static final short UNITS_CURRENCY4 = 108;
	public static final short UNITS_CURRENCY5 = 109;
	public static final short UNITS_CURRENCY6 = 110;
	public static final short UNITS_CURRENCY7 = 111;
	public static final short UNITS_CURRENCY8 = 112;
	public static final short UNITS_CURRENCY9 = 113;
	public static final short UNITS_CURRENCY10 = 114;
	public static final short UNITS_MILLIAMPERES = 2;
	public static final short UNITS_AMPERES = 3;
	public static final short UNITS_OHMS = 4;
	public static final short UNITS_KILOHMS = 122;
	public static final short UNITS_MEGOHMS = 123;
	public static final short UNITS_VOLTS = 5;
	public static final short UNITS_MILLIVOLTS = 124;
	public static final short UNITS_KILOVOLTS = 6;
	public static final short UNITS_MEGAVOLTS = 7;
	public static final short UNITS_VOLT_AMPERES = 8;
	public static final short UNITS_KILOVOLT_AMPERES = 9;
	public static final short UNITS_MEGAVOLT_AMPERES = 10;
	public static final short UNITS_VOLT_AMPERES_REACTIVE = 11;
	public static final short UNITS_KILOVOLT_AMPERES_REACTIVE = 12;
	public static final short UNITS_MEGAVOLT_AMPERES_REACTIVE = 13;
	public static final short UNITS_DEGREES_PHASE = 14;
	public static final short UNITS_POWER_FACTOR = 15;
	public static final short UNITS_JOULES = 16;
	public static final short UNITS_KILOJOULES = 17;
	public static final short UNITS_KILOJOULES_PER_KILOGRAM = 125;
	public static final short UNITS_MEGAJOULES = 126;
	public static final short UNITS_WATT_HOURS = 18;
	public static final short UNITS_KILOWATT_HOURS = 19;
	public static final short UNITS_BTUS = 20;
	public static final short UNITS_THERMS = 21;
	public static final short UNITS_TON_HOURS = 22;
	public static final short UNITS_JOULES_PER_KILOGRAM_DRY_AIR = 23;
	public static final short UNITS_BTUS_PER_POUND_DRY_AIR = 24;
	public static final short UNITS_BTUS_PER_POUND = 117;
	public static final short UNITS_JOULES_PER_DEGREE_KELVIN = 127;
	public static final short UNITS_JOULES_PER_KILOGRAM_DEGREE_KELVIN = 128;
	public static final short UNITS_CYCLES_PER_HOUR = 25;
	public static final short UNITS_CYCLES_PER_MINUTE = 26;
	public static final short UNITS_HERTZ = 27;
	public static final short UNITS_KILOHERTZ = 129;
	public static final short UNITS_MEGAHERTZ = 130;
	public static final short UNITS_PER_HOUR = 131;
	public static final short UNITS_GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR = 28;
	public static final short UNITS_PERCENT_RELATIVE_HUMIDITY = 29;
	public static final short UNITS_MILLIMETERS = 30;
	public static final short UNITS_METERS = 31;
	public static final short UNITS_CENTIMETERS = 118;
	public static final short UNITS_INCHES = 32;
	public static final short UNITS_FEET = 33;
	public static final short UNITS_WATTS_PER_SQUARE_FOOT = 34;
	public static final short UNITS_WATTS_PER_SQUARE_METER = 35;
	public static final short UNITS_LUMENS = 36;
	public static final short UNITS_LUXES = 37;
	public static final short UNITS_FOOT_CANDLES = 38;
	public static final short UNITS_KILOGRAMS = 39;
	public static final short UNITS_POUNDS_MASS = 40;
	public static final short UNITS_POUNDS_MASS_PER_SECOND = 119;
	public static final short UNITS_TONS = 41;
	public static final short UNITS_KILOGRAMS_PER_SECOND = 42;
	public static final short UNITS_KILOGRAMS_PER_MINUTE = 43;
	public static final short UNITS_KILOGRAMS_PER_HOUR = 44;
	public static final short UNITS_POUNDS_MASS_PER_MINUTE = 45;
	public static final short UNITS_POUNDS_MASS_PER_HOUR = 46;
	public static final short UNITS_MILLIWATTS = 132;
	public static final short UNITS_WATTS = 47;
	public static final short UNITS_KILOWATTS = 48;
	public static final short UNITS_MEGAWATTS = 49;
	public static final short UNITS_BTUS_PER_HOUR = 50;
	public static final short UNITS_HORSEPOWER = 51;
	public static final short UNITS_TONS_REFRIGERATION = 52;
	public static final short UNITS_PASCALS = 53;
	public static final short UNITS_HECTOPASCALS = 133;
	public static final short UNITS_KILOPASCALS = 54;
	public static final short UNITS_MILLIBARS = 134;
	public static final short UNITS_BARS = 55;
	public static final short UNITS_POUNDS_FORCE_PER_SQUARE_INCH = 56;
	public static final short UNITS_CENTIMETERS_OF_WATER = 57;
	public static final short UNITS_INCHES_OF_WATER = 58;
	public static final short UNITS_MILLIMETERS_OF_MERCURY = 59;
	public static final short UNITS_CENTIMETERS_OF_MERCURY = 60;
	public static final short UNITS_INCHES_OF_MERCURY = 61;
	public static final short UNITS_DEGREES_CELSIUS = 62;
	public static final short UNITS_DEGREES_KELVIN = 63;
	public static final short UNITS_DEGREES_FAHRENHEIT = 64;
	public static final short UNITS_DEGREE_DAYS_CELSIUS = 65;
	public static final short UNITS_DEGREE_DAYS_FAHRENHEIT = 66;
	public static final short UNITS_DELTA_DEGREES_FAHRENHEIT = 120;
	public static final short UNITS_DELTA_DEGREES_KELVIN = 121;
	public static final short UNITS_YEARS = 67;
	public static final short UNITS_MONTHS = 68;
	public static final short UNITS_WEEKS = 69;
	public static final short UNITS_DAYS = 70;
	public static final short UNITS_HOURS = 71;
	public static final short UNITS_MINUTES = 72;
	public static final short UNITS_SECONDS = 73;
	public static final short UNITS_METERS_PER_SECOND = 74;
	public static final short UNITS_KILOMETERS_PER_HOUR = 75;
	public static final short UNITS_FEET_PER_SECOND = 76;
	public static final short UNITS_FEET_PER_MINUTE = 77;
	public static final short UNITS_MILES_PER_HOUR = 78;
	public static final short UNITS_CUBIC_FEET = 79;
	public static final short UNITS_CUBIC_METERS = 80;
	public static final short UNITS_IMPERIAL_GALLONS = 81;
	public static final short UNITS_LITERS = 82;
	public static final short UNITS_US_GALLONS = 83;
	public static final short UNITS_CUBIC_FEET_PER_MINUTE = 84;
	public static final short UNITS_CUBIC_FEET_PER_SECOND = 142;
	public static final short UNITS_CUBIC_METERS_PER_SECOND = 85;
	public static final short UNITS_CUBIC_METERS_PER_HOUR = 135;
	public static final short UNITS_IMPERIAL_GALLONS_PER_MINUTE = 86;
	public static final short UNITS_LITERS_PER_SECOND = 87;
	public static final short UNITS_LITERS_PER_MINUTE = 88;
	public static final short UNITS_LITERS_PER_HOUR = 136;
	public static final short UNITS_US_GALLONS_PER_MINUTE = 89;
	public static final short UNITS_DEGREES_ANGULAR = 90;
	public static final short UNITS_DEGREES_CELSIUS_PER_HOUR = 91;
	public static final short UNITS_DEGREES_CELSIUS_PER_MINUTE = 92;
	public static final short UNITS_DEGREES_FAHRENHEIT_PER_HOUR = 93;
	public static final short UNITS_DEGREES_FAHRENHEIT_PER_MINUTE = 94;
	public static final short UNITS_KILOWATT_HOURS_PER_SQUARE_METER = 137;
	public static final short UNITS_KILOWATT_HOURS_PER_SQUARE_FOOT = 138;
	public static final short UNITS_MEGAJOULES_PER_SQUARE_METER = 139;
	public static final short UNITS_MEGAJOULES_PER_SQUARE_FOOT = 140;
	public static final short UNITS_NO_UNITS = 95;
	public static final short UNITS_PARTS_PER_MILLION = 96;
	public static final short UNITS_PARTS_PER_BILLION = 97;
	public static final short UNITS_PERCENT = 98;
	public static final short UNITS_PERCENT_PER_SECOND = 99;
	public static final short UNITS_PER_MINUTE = 100;
	public static final short UNITS_PER_SECOND = 101;
	public static final short UNITS_PSI_PER_DEGREE_FAHRENHEIT = 102;
	public static final short UNITS_RADIANS = 103;
	public static final short UNITS_REVOLUTIONS_PER_MINUTE = 104;
	public static final short UNITS_WATTS_PER_SQUARE_METER_DEGREE_KELVIN = 141;

	public static int makeObjid(int type, int inst)
	{
		// Delegates to CommUtility, which owns the bit layout of an object identifier. Arguments
		// are type first, then instance.
		return CommUtility.makeObjid(type, inst);
	}

	public static int getObjidType(int objid)
	{
		// Inverse of makeObjid for the type part. The extraction rule lives in CommUtility.
		return CommUtility.getObjidType(objid);
	}

	public static int getObjidInstance(int objid)
	{
		// Inverse of makeObjid for the instance part, again computed entirely by CommUtility.
		return CommUtility.getObjidInstance(objid);
	}

	public static byte[] parseMacAddressString(String macString, MediaType mediaType) throws CJException
	{
		// Forwards with the fixed value 0xBAC0 as the third argument, so BACnet callers never
		// supply it. Any CJException raised by the parser propagates unchanged to the caller.
		return CJCommUtility.parseMacAddressString(macString, mediaType, 0xBAC0);
	}


	//parse out the object id from a string symbol
	public static int stringToInt(String objid)
	{
		// Forwards to CommUtility with a fixed 0 as the second argument. intToString is the
		// matching conversion back to text.
		return CommUtility.stringToInt(objid, 0);
	}

	public static String intToString(int objid)
	{
		// Delegates entirely to CommUtility with no extra argument, unlike the display variant
		// below.
		return CommUtility.intToString(objid);
	}

	public static String intToDisplayString(int objid)
	{
		// Delegates with the same fixed 0 second argument that stringToInt passes.
		return CommUtility.intToDisplayString(objid, 0);
	}

	/**
	 * Given a character encoding specifier from a Unicode text message,
	 * return the corresponding java.lang.String character encoding
	 * identifier.  Note that at this time, some encodings are not
	 * supported.  For such encodings null is returned.
	 *
	 * @param encoding The BACnet ID of the character encoding/
	 * @return The text representation of the encoding to pass to
	 *         java.lang.String to properly decode a byte array
	 *         into a string using this encoding.
	 */
	public static String mapEncoding(byte encoding)
	{
		// Starts as null, and the switch has no default branch. Any code not listed, such as 6 or
		// a negative byte, therefore also yields null.
		String result = null;
		switch (encoding)
		{
			case ANSI_X34:
				result = "US-ASCII";
				break;

			// These three known codes fall through to break and leave the result null. A caller
			// that passes this result to the String constructor as a charset name gets a
			// NullPointerException, so it must check for null first.
			case IBMMSFT_DBCS:
			case JISC_6226:
			case ISO10646_UCS4:
				break;

			// Java's "UTF-16" decoder honours a byte-order mark when one is present and otherwise
			// reads big-endian, which covers two-byte UCS-2 text.
			case ISO10646_UCS2:
				result = "UTF-16";
				break;

			case ISO8859_1:
				result = "ISO-8859-1";
				break;
		}
		return result;
	}


	public static int objectTypeStringToInt(String strType)
	{
		// The null check must come first: every later test calls equalsIgnoreCase on strType,
		// which would throw on null.
		if (strType == null)
			return (-1) ;

		// Matching ignores case, so "av", "Av" and "AV" all return 2. Each mnemonic appears once,
		// so the order of the tests does not change the result.
		if (strType.equalsIgnoreCase("AI"))
			return (BACnet.OBJTYPE_ANALOG_INPUT) ;
		if (strType.equalsIgnoreCase("AO"))
			return (BACnet.OBJTYPE_ANALOG_OUTPUT) ;
		if (strType.equalsIgnoreCase("AV"))
			return (BACnet.OBJTYPE_ANALOG_VALUE) ;
		if (strType.equalsIgnoreCase("BI"))
			return (BACnet.OBJTYPE_BINARY_INPUT) ;
		if (strType.equalsIgnoreCase("BO"))
			return (BACnet.OBJTYPE_BINARY_OUTPUT) ;
		if (strType.equalsIgnoreCase("BV"))
			return (BACnet.OBJTYPE_BINARY_VALUE) ;
		if (strType.equalsIgnoreCase("CAL"))
			return (BACnet.OBJTYPE_CALENDAR) ;
		if (strType.equalsIgnoreCase("CMD"))
			return (BACnet.OBJTYPE_COMMAND) ;
		if (strType.equalsIgnoreCase("DEV"))
			return (BACnet.OBJTYPE_DEVICE) ;
		if (strType.equalsIgnoreCase("EE"))
			return (BACnet.OBJTYPE_EVENT_ENROLLMENT) ;
		if (strType.equalsIgnoreCase("FILE"))
			return (BACnet.OBJTYPE_FILE) ;
		if (strType.equalsIgnoreCase("GRP"))
			return (BACnet.OBJTYPE_GROUP) ;
		if (strType.equalsIgnoreCase("LOOP"))
			return (BACnet.OBJTYPE_LOOP) ;
		// Both "MI" and "MSI" map to 13, but objectTypeIntToString emits only "MSI". So "mi"
		// parses to 13 and prints back as "MSI", not as the input.
		if (strType.equalsIgnoreCase("MI"))
			return (BACnet.OBJTYPE_MULTISTATE_INPUT) ;
		if (strType.equalsIgnoreCase("MO"))
			return (BACnet.OBJTYPE_MULTISTATE_OUTPUT) ;
		if (strType.equalsIgnoreCase("MV"))
			return (BACnet.OBJTYPE_MULTISTATE_VALUE) ;
		if (strType.equalsIgnoreCase("MSI"))
			return (BACnet.OBJTYPE_MULTISTATE_INPUT) ;
		if (strType.equalsIgnoreCase("MSO"))
			return (BACnet.OBJTYPE_MULTISTATE_OUTPUT) ;
		if (strType.equalsIgnoreCase("MSV"))
			return (BACnet.OBJTYPE_MULTISTATE_VALUE) ;
		if (strType.equalsIgnoreCase("NC"))
			return (BACnet.OBJTYPE_NOTIFICATION_CLASS) ;
		if (strType.equalsIgnoreCase("PRG"))
			return (BACnet.OBJTYPE_PROGRAM) ;
		if (strType.equalsIgnoreCase("SCH"))
			return (BACnet.OBJTYPE_SCHEDULE) ;
		if (strType.equalsIgnoreCase("TRN"))
			return (BACnet.OBJTYPE_TRENDLOG) ;
		if (strType.equalsIgnoreCase("BTB"))
			return (BACnet.OBJTYPE_TEST_AND_BALANCE) ;

		//try to just return object type as integer if all else fails
		try
		{
			// Any decimal integer is accepted, including types with no mnemonic ("18" gives 18)
			// and negatives. Because "-1" also parses to -1, that input cannot be told apart from
			// a failed parse.
			return (Integer.parseInt(strType)) ;
		}
		catch (NumberFormatException ne)
		{
			// Reached for an empty string, padded input like " 8", decimals like "12.0", or
			// unknown text. All of these give -1, the same result as null.
			return (-1) ;
		}
	}

	public static String objectTypeIntToString(int objType)
	{
		// The short constants can label cases of an int switch because they are compile-time
		// constants that widen to int.
		switch (objType)
		{
			case OBJTYPE_ANALOG_INPUT:
				return ("AI");
			case OBJTYPE_ANALOG_OUTPUT:
				return ("AO");
			case OBJTYPE_ANALOG_VALUE:
				return ("AV");
			case OBJTYPE_BINARY_INPUT:
				return ("BI");
			case OBJTYPE_BINARY_OUTPUT:
				return ("BO");
			case OBJTYPE_BINARY_VALUE:
				return ("BV");
			case OBJTYPE_CALENDAR:
				return ("CAL");
			case OBJTYPE_COMMAND:
				return ("CMD");
			case OBJTYPE_DEVICE:
				return ("DEV");
			case OBJTYPE_EVENT_ENROLLMENT:
				return ("EE");
			case OBJTYPE_FILE:
				return ("FILE");
			case OBJTYPE_GROUP:
				return ("GRP");
			case OBJTYPE_LOOP:
				return ("LOOP");
			case OBJTYPE_MULTISTATE_INPUT:
				return ("MSI");
			case OBJTYPE_MULTISTATE_OUTPUT:
				return ("MSO");
			case OBJTYPE_MULTISTATE_VALUE:
				return ("MSV");
			case OBJTYPE_NOTIFICATION_CLASS:
				return ("NC");
			case OBJTYPE_PROGRAM:
				return ("PRG");
			case OBJTYPE_SCHEDULE:
				return ("SCH");
			case OBJTYPE_TRENDLOG:
				return ("TRN");
			case OBJTYPE_TEST_AND_BALANCE:
				return ("BTB");
		}
		// Any type without a mnemonic becomes its decimal text, which objectTypeStringToInt parses
		// back. For example, 18 becomes "18" and returns to 18, so the round trip holds even for
		// unlisted types.
		return (Integer.toString(objType));
	}

	public static String deviceStatusIntToString(int devStat)
	{
		// The byte constants widen to int for these case labels, and INITIALIZING (64) is listed
		// on its own because it is not adjacent to the other values.
		switch (devStat)
		{
			case DEVICE_STATUS_OPERATIONAL:
				return ("Operational");
			case DEVICE_STATUS_OPERATIONAL_READ_ONLY:
				return ("Operational (Read Only)");
			case DEVICE_STATUS_DOWNLOAD_REQUIRED:
				return ("Download Required");
			case DEVICE_STATUS_DOWNLOAD_IN_PROGRESS:
				return ("Download In Progress");
			case DEVICE_STATUS_NON_OPERATIONAL:
				return ("Non Operational");
			case DEVICE_STATUS_INITIALIZING:
				return ("Initializing");
		}
		// Unlisted statuses fall back to their decimal text, so 5 becomes "5" rather than null.
		return (Integer.toString(devStat));
	}
}
