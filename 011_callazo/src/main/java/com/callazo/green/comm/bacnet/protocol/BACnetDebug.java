/*
 * Turns BACnet protocol codes into short labels for debug output, and parses some of those labels
 * back into codes. The ts methods turn numeric codes into labels, mostly through a switch whose
 * default keeps the unknown number visible in a trace. Those codes include tag types, service
 * choices, object identifiers, property ids, status flags, event states and types, reliability,
 * notify types and device status. The fs methods go the other way for hex byte text, event-type
 * names and property names, and fall back to reading the text as a decimal integer. tsPropid and
 * fsPropName share one name vocabulary, so a name added to one needs the matching entry in the
 * other for printed names to parse back. A static Hashtable keyed by thread lets each thread
 * register a display name that later calls on the same thread can look up.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

import java.util.Hashtable;

/**
 * Every member is static, so callers use the helpers directly through the class name, and the only
 * state is the per-thread name table.
 */
public class BACnetDebug
  {
  /**
   * Maps each Thread object to the name it registered through registerThreadName. Hashtable is
   * synchronized, so threads can put and get concurrently without extra locking. The map is
   * raw-typed, and getThreadname casts the value back to String, which relies on
   * registerThreadName storing only Strings.
   */
  private static Hashtable threadNames = new Hashtable();
  /**
   * Returns the upper-case short name of a tag data type constant. The case labels are
   * compile-time constants from BACnet, so two constants sharing a value would stop this switch
   * from compiling. An unknown tag prints in the "?(n)" form, so 99 gives "?(99)".
   */
  public static String tsTagType(int tagType)
    {
    switch (tagType)
      {
      case BACnet.DATATYPE_NULL: return "NULL";
      case BACnet.DATATYPE_BOOL: return "BOOL";
      case BACnet.DATATYPE_UNS: return "UNS";
      case BACnet.DATATYPE_INT: return "INT";
      case BACnet.DATATYPE_REAL: return "REAL";
      case BACnet.DATATYPE_DOUBLE: return "DOUBLE";
      case BACnet.DATATYPE_OCTSTR: return "OCTSTR";
      case BACnet.DATATYPE_CHRSTR: return "CHRSTR";
      case BACnet.DATATYPE_BITSTR: return "BITSTR";
      case BACnet.DATATYPE_ENUM: return "ENUM";
      case BACnet.DATATYPE_DATE: return "DATE";
      case BACnet.DATATYPE_TIME: return "TIME";
      case BACnet.DATATYPE_OBJID: return "OBJID";
      case BACnet.DATATYPE_CONTEXT: return "CONTEXT";
      case BACnet.DATATYPE_OPEN: return "OPEN";
      case BACnet.DATATYPE_CLOSE: return "CLOSE";
      // Keeps the raw value in the text so an unexpected tag can still be identified from a log
      // line.
      default: return "?(" + tagType + ")";
      }
    }

  /**
   * Labels for unconfirmed service choices, all six characters wide; "I-Am" carries two trailing
   * spaces to match the width of the other three labels. Any other choice prints as "?(n)".
   */
  public static String tsUnconfServiceChoice(int serviceChoice)
    {
    switch (serviceChoice)
      {
      case BACnet.I_AM: return "I-Am  ";
      case BACnet.I_HAVE: return "I-Have";
      case BACnet.WHO_HAS: return "WhoHas";
      case BACnet.WHO_IS: return "Who-Is";
      default: return "?(" + serviceChoice + ")";
      }
    }

  /**
   * Labels for confirmed service choices, abbreviated to short codes of six or seven characters. A
   * choice that is not listed prints as "?(n)" instead of throwing, so a trace never fails on an
   * unexpected service.
   */
  public static String tsConfServiceChoice(int serviceChoice)
    {
    switch (serviceChoice)
      {
      case BACnet.CONFIRMED_EVENT_NOTIFICATION: return "CEVNOT";
      case BACnet.ATOMIC_READ_FILE: return "AREADF";
      case BACnet.ATOMIC_WRITE_FILE: return "AWRITEF";
      case BACnet.ADD_LIST_ELEMENT: return "AddLst";
      case BACnet.REMOVE_LIST_ELEMENT: return "RemLst";
      case BACnet.READ_PROPERTY: return "R-Prop";
      case BACnet.READ_PROPERTY_MULTIPLE: return "R-Mult";
      case BACnet.WRITE_PROPERTY: return "W-Prop";
      case BACnet.WRITE_PROPERTY_MULTIPLE: return "W-Mult";
      case BACnet.CONFIRMED_PRIVATE_TRANSFER: return "CPVTTR";
      default: return "?(" + serviceChoice + ")";
      }
    }
  /**
   * Formats a packed object identifier as "type:instance". BACnet.getObjidType and
   * BACnet.getObjidInstance split the int, and the type half goes through tsObjType. So if the
   * type's symbol is T and the instance is 3, the result is "T:3".
   */
  public static String tsObjid(int objid)
    {
    return tsObjType(BACnet.getObjidType(objid)) + ":" + BACnet.getObjidInstance(objid);
    }

  /**
   * Delegates the type-to-symbol lookup to BACnetObjectsSupported, so the symbol set and how
   * unknown types are shown are decided there, not in this class.
   */
  public static String tsObjType(int type)
    {
    return BACnetObjectsSupported.getSymbol(type);
    }

  /**
   * Maps a property identifier to its hyphenated lower-case name, mostly the same spelling
   * fsPropName accepts, so most printed names can be typed back in. An unlisted id prints as
   * "?(n)", for example "?(9999)". fsPropName returns -1 for that form because it parses only a
   * bare number.
   */
  public static String tsPropid(int propid)
    {
    switch(propid)
      {
      case BACnet.PropertyId.ACKED_TRANSITIONS: return "acked-transitions";
      case BACnet.PropertyId.ACK_REQUIRED: return "ack-required";
      case BACnet.PropertyId.ACTION: return "action";
      case BACnet.PropertyId.ACTION_TEXT: return "action-text";
      case BACnet.PropertyId.ACTIVE_TEXT: return "active-text";
      case BACnet.PropertyId.ACTIVE_VT_SESSIONS: return "active-vt-sessions";
      case BACnet.PropertyId.ALARM_VALUE: return "alarm-value";
      case BACnet.PropertyId.ALARM_VALUES: return "alarm-values";
      case BACnet.PropertyId.ALL: return "all";
      case BACnet.PropertyId.ALL_WRITES_SUCCESSFUL: return "all-writes-successful";
      case BACnet.PropertyId.APDU_SEGMENT_TIMEOUT: return "apdu-segment-timeout";
      case BACnet.PropertyId.APDU_TIMEOUT: return "apdu-timeout";
      case BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION: return "application-software-version";
      case BACnet.PropertyId.ARCHIVE: return "archive";
      case BACnet.PropertyId.BIAS: return "bias";
      case BACnet.PropertyId.CHANGE_OF_STATE_COUNT: return "change-of-state-count";
      case BACnet.PropertyId.CHANGE_OF_STATE_TIME: return "change-of-state-time";
      case BACnet.PropertyId.CONTROLLED_VARIABLE_REFERENCE: return "controlled-variable-reference";
      case BACnet.PropertyId.CONTROLLED_VARIABLE_UNITS: return "controlled-variable-units";
      case BACnet.PropertyId.CONTROLLED_VARIABLE_VALUE: return "controlled-variable-value";
      case BACnet.PropertyId.COV_INCREMENT: return "cov-increment";
      case BACnet.PropertyId.DATE_LIST: return "date-list";
      case BACnet.PropertyId.DAYLIGHT_SAVINGS_STATUS: return "daylight-savings-status";
      case BACnet.PropertyId.DEADBAND: return "deadband";
      case BACnet.PropertyId.DERIVATIVE_CONSTANT: return "derivative-constant";
      case BACnet.PropertyId.DERIVATIVE_CONSTANT_UNITS: return "derivative-constant-units";
      case BACnet.PropertyId.DESCRIPTION: return "description";
      case BACnet.PropertyId.DESCRIPTION_OF_HALT: return "description-of-halt";
      case BACnet.PropertyId.DEVICE_ADDRESS_BINDING: return "device-address-binding";
      case BACnet.PropertyId.DEVICE_TYPE: return "device-type";
      case BACnet.PropertyId.EFFECTIVE_PERIOD: return "effective-period";
      case BACnet.PropertyId.ELAPSED_ACTIVE_TIME: return "elapsed-active-time";
      case BACnet.PropertyId.ERROR_LIMIT: return "error-limit";
      case BACnet.PropertyId.EVENT_ENABLE: return "event-enable";
      case BACnet.PropertyId.EVENT_STATE: return "event-state";
      case BACnet.PropertyId.EVENT_TYPE: return "event-type";
      case BACnet.PropertyId.EXCEPTION_SCHEDULE: return "exception-schedule";
      case BACnet.PropertyId.FAULT_VALUES: return "fault-values";
      case BACnet.PropertyId.FEEDBACK_VALUE: return "feedback-value";
      case BACnet.PropertyId.FILE_ACCESS_METHOD: return "file-access-method";
      case BACnet.PropertyId.FILE_SIZE: return "file-size";
      case BACnet.PropertyId.FILE_TYPE: return "file-type";
      case BACnet.PropertyId.FIRMWARE_REVISION: return "firmware-revision";
      case BACnet.PropertyId.HIGH_LIMIT: return "high-limit";
      case BACnet.PropertyId.INACTIVE_TEXT: return "inactive-text";
      case BACnet.PropertyId.IN_PROCESS: return "in-process";
      case BACnet.PropertyId.INSTANCE_OF: return "instance-of";
      case BACnet.PropertyId.INTEGRAL_CONSTANT: return "integral-constant";
      case BACnet.PropertyId.INTEGRAL_CONSTANT_UNITS: return "integral-constant-units";
      // This entry uses the literal 51 rather than a PropertyId constant. fsPropName returns the
      // same literal for this name, so the two places must change together.
      case 51: return "issue-confirmed-notifications";
      case BACnet.PropertyId.LIMIT_ENABLE: return "limit-enable";
      case BACnet.PropertyId.LIST_OF_GROUP_MEMBERS: return "list-of-group-members";
      case BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES: return "list-of-object-property-references";
      case BACnet.PropertyId.LIST_OF_SESSION_KEYS: return "list-of-session-keys";
      case BACnet.PropertyId.LOCAL_DATE: return "local-date";
      case BACnet.PropertyId.LOCAL_TIME: return "local-time";
      case BACnet.PropertyId.LOCATION: return "location";
      case BACnet.PropertyId.LOW_LIMIT: return "low-limit";
      case BACnet.PropertyId.MANIPULATED_VARIABLE_REFERENCE: return "manipulated-variable-reference";
      case BACnet.PropertyId.MAXIMUM_OUTPUT: return "maximum-output";
      case BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED: return "max-apdu-length-accepted";
      case BACnet.PropertyId.MAX_INFO_FRAMES: return "max-info-frames";
      case BACnet.PropertyId.MAX_MASTER: return "max-master";
      case BACnet.PropertyId.MAX_PRES_VALUE: return "max-pres-value";
      case BACnet.PropertyId.MINIMUM_OFF_TIME: return "minimum-off-time";
      case BACnet.PropertyId.MINIMUM_ON_TIME: return "minimum-on-time";
      case BACnet.PropertyId.MINIMUM_OUTPUT: return "minimum-output";
      case BACnet.PropertyId.MIN_PRES_VALUE: return "min-pres-value";
      case BACnet.PropertyId.MODEL_NAME: return "model-name";
      case BACnet.PropertyId.MODIFICATION_DATE: return "modification-date";
      case BACnet.PropertyId.NOTIFICATION_CLASS: return "notification-class";
      case BACnet.PropertyId.NOTIFY_TYPE: return "notify-type";
      case BACnet.PropertyId.NUMBER_OF_APDU_RETRIES: return "number-of-apdu-retries";
      case BACnet.PropertyId.NUMBER_OF_STATES: return "number-of-states";
      case BACnet.PropertyId.OBJECT_IDENTIFIER: return "objectidentifier";
      case BACnet.PropertyId.OBJECT_LIST: return "object-list";
      case BACnet.PropertyId.OBJECT_NAME: return "object-name";
      case BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE: return "object-property-reference";
      case BACnet.PropertyId.OBJECT_TYPE: return "objecttype";
      case BACnet.PropertyId.OPTIONAL: return "optional";
      case BACnet.PropertyId.OUT_OF_SERVICE: return "out-of-service";
      case BACnet.PropertyId.OUTPUT_UNITS: return "output-units";
      case BACnet.PropertyId.EVENT_PARAMETERS: return "event-parameters";
      case BACnet.PropertyId.POLARITY: return "polarity";
      case BACnet.PropertyId.PRESENT_VALUE: return "present-value";
      case BACnet.PropertyId.PRIORITY: return "priority";
      case BACnet.PropertyId.PRIORITY_ARRAY: return "priority-array";
      case BACnet.PropertyId.PRIORITY_FOR_WRITING: return "priority-for-writing";
      case BACnet.PropertyId.PROCESS_IDENTIFIER: return "process-identifier";
      case BACnet.PropertyId.PROGRAM_CHANGE: return "program-change";
      case BACnet.PropertyId.PROGRAM_LOCATION: return "program-location";
      case BACnet.PropertyId.PROGRAM_STATE: return "program-state";
      case BACnet.PropertyId.PROPORTIONAL_CONSTANT: return "proportional-constant";
      case BACnet.PropertyId.PROPORTIONAL_CONSTANT_UNITS: return "proportional-constant-units";
      case BACnet.PropertyId.PROTOCOL_CONFORMANCE_CLASS: return "protocol-conformance-class";
      case BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED: return "protocol-object-types-supported";
      case BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED: return "protocol-services-supported";
      case BACnet.PropertyId.PROTOCOL_VERSION: return "protocol-version";
      case BACnet.PropertyId.READ_ONLY: return "read-only";
      case BACnet.PropertyId.REASON_FOR_HALT: return "reason-for-halt";
      case BACnet.PropertyId.RECIPIENT: return "recipient";
      case BACnet.PropertyId.RECIPIENT_LIST: return "recipient-list";
      case BACnet.PropertyId.RELIABILITY: return "reliability";
      case BACnet.PropertyId.RELINQUISH_DEFAULT: return "relinquish-default";
      case BACnet.PropertyId.REQUIRED: return "required";
      case BACnet.PropertyId.RESOLUTION: return "resolution";
      case BACnet.PropertyId.SEGMENTATION_SUPPORTED: return "segmentation-supported";
      case BACnet.PropertyId.SETPOINT: return "setpoint";
      case BACnet.PropertyId.SETPOINT_REFERENCE: return "setpoint-reference";
      case BACnet.PropertyId.STATE_TEXT: return "state-text";
      case BACnet.PropertyId.STATUS_FLAGS: return "status-flags";
      case BACnet.PropertyId.SYSTEM_STATUS: return "system-status";
      case BACnet.PropertyId.TIME_DELAY: return "time-delay";
      case BACnet.PropertyId.TIME_OF_ACTIVE_TIME_RESET: return "time-of-active-time-reset";
      case BACnet.PropertyId.TIME_OF_STATE_COUNT_RESET: return "time-of-state-count-reset";
      case BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS: return "time-synchronization-recipients";
      case BACnet.PropertyId.UNITS: return "units";
      case BACnet.PropertyId.UPDATE_INTERVAL: return "update-interval";
      case BACnet.PropertyId.UTC_OFFSET: return "utc-offset";
      case BACnet.PropertyId.VENDOR_IDENTIFIER: return "vendor-identifier";
      case BACnet.PropertyId.VENDOR_NAME: return "vendor-name";
      case BACnet.PropertyId.VT_CLASSES_SUPPORTED: return "vt-classes-supported";
      case BACnet.PropertyId.WEEKLY_SCHEDULE: return "weekly-schedule";
      case BACnet.PropertyId.ATTEMPTED_SAMPLES: return "attempted-samples";
      case BACnet.PropertyId.AVERAGE_VALUE: return "average-value";
      case BACnet.PropertyId.BUFFER_SIZE: return "buffer-size";
      case BACnet.PropertyId.CLIENT_COV_INCREMENT: return "client-cov-increment";
      case BACnet.PropertyId.COV_RESUBSCRIPTION_INTERVAL: return "cov-resubscription-interval";
      case BACnet.PropertyId.CURRENT_NOTIFY_TIME: return "current-notify-time";
      case BACnet.PropertyId.EVENT_TIME_STAMPS: return "event-time-stamps";
      case BACnet.PropertyId.LOG_BUFFER: return "log-buffer";
      case BACnet.PropertyId.LOG_DEVICE_OBJECT_PROPERTY: return "log-device-object-property";
      // ENABLE prints with a "log-" prefix, and fsPropName maps "log-enable" back to ENABLE, so
      // the prefixed spelling is the one users type.
      case BACnet.PropertyId.ENABLE: return "log-enable";
      case BACnet.PropertyId.LOG_INTERVAL: return "log-interval";
      case BACnet.PropertyId.MAXIMUM_VALUE: return "maximum-value";
      case BACnet.PropertyId.MINIMUM_VALUE: return "minimum-value";
      case BACnet.PropertyId.NOTIFICATION_THRESHOLD: return "notification-threshold";
      case BACnet.PropertyId.PREVIOUS_NOTIFY_TIME: return "previous-notify-time";
      case BACnet.PropertyId.PROTOCOL_REVISION: return "protocol-revision";
      case BACnet.PropertyId.RECORDS_SINCE_NOTIFICATION: return "records-since-notification";
      case BACnet.PropertyId.RECORD_COUNT: return "record-count";
      case BACnet.PropertyId.START_TIME: return "start-time";
      case BACnet.PropertyId.STOP_TIME: return "stop-time";
      case BACnet.PropertyId.STOP_WHEN_FULL: return "stop-when-full";
      case BACnet.PropertyId.TOTAL_RECORD_COUNT: return "total-record-count";
      case BACnet.PropertyId.VALID_SAMPLES: return "valid-samples";
      // WINDOW_INTERVAL prints as "windows-interval", and fsPropName expects exactly that
      // spelling. Changing one side alone would stop this printed name from parsing back.
      case BACnet.PropertyId.WINDOW_INTERVAL: return "windows-interval";
      case BACnet.PropertyId.WINDOW_SAMPLES: return "window-samples";
      case BACnet.PropertyId.MAXIMUM_VALUE_TIMESTAMP: return "maximum-value-timestamp";
      case BACnet.PropertyId.MINIMUM_VALUE_TIMESTAMP: return "minimum-value-timestamp";
      case BACnet.PropertyId.VARIANCE_VALUE: return "variance-value";
      case BACnet.PropertyId.ACTIVE_COV_SUBSCRIPTIONS: return "active-cov-subscriptions";
      case BACnet.PropertyId.BACKUP_FAILURE_TIMEOUT: return "backup-failure-timeout";
      case BACnet.PropertyId.CONFIGURATION_FILES: return "configuration-files";
      case BACnet.PropertyId.DATABASE_REVISION: return "database-revision";
      case BACnet.PropertyId.DIRECT_READING: return "direct-reading";
      case BACnet.PropertyId.LAST_RESTORE_TIME: return "last-restore-time";
      case BACnet.PropertyId.MAINTENANCE_REQUIRED: return "maintenance-required";
      case BACnet.PropertyId.MEMBER_OF: return "member-of";
      case BACnet.PropertyId.MODE: return "mode";
      case BACnet.PropertyId.OPERATION_EXPECTED: return "operation-expected";
      case BACnet.PropertyId.SETTING: return "setting";
      case BACnet.PropertyId.SILENCED: return "silenced";
      case BACnet.PropertyId.TRACKING_VALUE: return "tracking-value";
      case BACnet.PropertyId.ZONE_MEMBERS: return "zone-members";
      case BACnet.PropertyId.LIFE_SAFETY_ALARM_VALUES: return "life-safety-alarm-values";
      case BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED: return "max-segments-accepted";
      case BACnet.PropertyId.PROFILE_NAME: return "profile-name";
      case BACnet.PropertyId.SCHEDULE_DEFAULT: return "schedule-default";
      case BACnet.PropertyId.LAST_RESTART_REASON: return "last-restart-reason";
      case BACnet.PropertyId.TIME_OF_DEVICE_RESTART: return "time-of-device-restart";
      case BACnet.PropertyId.ACTIVE_LOCALE: return "active-locale";
      // ALC_DEVICE_SERIAL_NUMBER is shown as plain "serial-number", and fsPropName maps that name
      // back to it.
      case BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER: return "serial-number";
      // Unknown ids keep their number in the "?(n)" form, the same default style as tsTagType and
      // the service-choice helpers.
      default: return "?(" + propid + ")";
      }
    }
 
  /**
   * Decodes the low four status-flag bits into words, each followed by a trailing space. Zero
   * prints "normal ". 0x05 sets bits 0x01 and 0x04 and prints "in-alarm overridden ". Bits above
   * 0x08 are never tested, so 0x10 alone yields an empty string rather than "normal ".
   */
  public static String tsStatusFlags(int statusFlags)
    {
    // Only an exact zero counts as normal; any set bit, even one not tested below, skips this
    // early return.
    if ( statusFlags == 0 ) return "normal ";
    // Each set flag appends its word and a space in fixed order from in-alarm to out-of-service,
    // so the output order does not depend on which bits are set.
    String result = "";
    if ( (statusFlags & 0x01) != 0 ) result += "in-alarm ";
    if ( (statusFlags & 0x02) != 0 ) result += "fault ";
    if ( (statusFlags & 0x04) != 0 ) result += "overridden ";
    if ( (statusFlags & 0x08) != 0 ) result += "out-of-service ";
    return result;
    }
  /**
   * Event states map to names. An unknown value prints as "???" followed by the number, for
   * example "???7", a different default form from the "?(n)" used by the tag and property helpers.
   */
  public static String tsEventState(int eventState)
    {
    switch ( eventState )
      {
      case BACnet.EVENT_STATE_NORMAL: return "normal";
      case BACnet.EVENT_STATE_FAULT: return "fault";
      case BACnet.EVENT_STATE_OFFNORMAL: return "offnormal";
      case BACnet.EVENT_STATE_HIGH_LIMIT: return "high-limit";
      case BACnet.EVENT_STATE_LOW_LIMIT: return "low-limit";
      default: return "???" + eventState;
      }
    }
  // Parses two-digit hex bytes separated by one character each, e.g. "01 a2 ff".
  public static byte[] fsDataArray(String data)
    {
    // The size assumes three characters per byte except after the last. "01 a2 ff" has 8
    // characters, and (8 + 1) / 3 = 3 bytes. A trailing separator, as in "01 ", still gives (3 +
    // 1) / 3 = 1 byte, and an empty string gives a zero-length array.
    byte[] bytearray = new byte[(data.length() + 1)/3];
    int j = 0;
    // Each step consumes two hex digits and one separator. The separator character is never read,
    // so "01-a2" parses the same as "01 a2".
    for ( int i = 0 ; i < data.length() ; i += 3 )
      {
      // The high digit is shifted four bits and the low digit is added: 'a' and '2' give (10 << 4)
      // + 2 = 162, which the cast stores as -94. Character.digit returns -1 for a character that
      // is not hex, and that -1 is added into the byte as it is. Text that leaves a single
      // character at the end, such as "01 a", makes charAt(i + 1) throw
      // StringIndexOutOfBoundsException.
      bytearray[j++] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
      }
    return bytearray;
    }
  /**
   * Parses an event-type name in the spelling tsEventType prints, matching case-sensitively,
   * unlike fsPropName, which lower-cases its input first. Any other text is read as a decimal
   * number, so "2" gives 2. An unknown word such as "alarm" makes Integer.parseInt throw
   * NumberFormatException, which this method does not catch. A null argument throws
   * NullPointerException at the first equals call.
   */
  public static int fsEventType(String type)
    {
    if ( type.equals("change-of-bitstring") )
      return BACnet.CHANGE_OF_BITSTRING;
    else if ( type.equals("change-of-state") )
      return BACnet.CHANGE_OF_STATE;
    else if ( type.equals("change-of-value") )
      return BACnet.CHANGE_OF_VALUE;
    else if ( type.equals("command-failure") )
      return BACnet.COMMAND_FAILURE;
    else if ( type.equals("floating-limit") )
      return BACnet.FLOATING_LIMIT;
    else if ( type.equals("out-of-range") )
      return BACnet.OUT_OF_RANGE;
    else if ( type.equals("complex-event-type") )
      return BACnet.COMPLEX_EVENT_TYPE;
    else if ( type.equals("buffer-ready") )
      return BACnet.BUFFER_READY;
    else if ( type.equals("change-of-life-safety") )
      return BACnet.CHANGE_OF_LIFE_SAFETY;
    else
      return Integer.parseInt(type);
    }
  /**
   * Reverse of fsEventType for the nine named types. The "???n" default, for example "???12",
   * cannot be fed back into fsEventType, because parseInt throws on the leading question marks.
   */
  public static String tsEventType(int eventType)
    {
    switch ( eventType )
      {
      case BACnet.CHANGE_OF_BITSTRING: return "change-of-bitstring";
      case BACnet.CHANGE_OF_STATE: return "change-of-state";
      case BACnet.CHANGE_OF_VALUE: return "change-of-value";
      case BACnet.COMMAND_FAILURE: return "command-failure";
      case BACnet.FLOATING_LIMIT: return "floating-limit";
      case BACnet.OUT_OF_RANGE: return "out-of-range";
      case BACnet.COMPLEX_EVENT_TYPE: return "complex-event-type";
      case BACnet.BUFFER_READY: return "buffer-ready";
      case BACnet.CHANGE_OF_LIFE_SAFETY: return "change-of-life-safety";
      default: return "???" + eventType;
      }
    }
  /**
   * Reliability uses the literal codes 0 through 8 rather than BACnet constants. Any other value,
   * including a negative one, returns a bare "???" without the number, so the raw code does not
   * appear in the output.
   */
  public static String tsReliability(int reliability)
    {
    switch ( reliability )
      {
      case 0: return "no-fault-detected";
      case 1: return "no-sensor";
      case 2: return "over-range";
      case 3: return "under-range";
      case 4: return "open-loop";
      case 5: return "shorted-loop";
      case 6: return "no-output";
      case 7: return "unreliable-other";
      case 8: return "process-error";
      default: return "???";
      }
    }
  /**
   * Notify types other than the three named ones print as "???" followed by the value, so the code
   * stays visible.
   */
  public static String tsNotifyType(int type)
    {
    switch ( type )
      {
      case BACnet.NOTIFY_TYPE_ALARM: return "alarm";
      case BACnet.NOTIFY_TYPE_EVENT: return "event";
      case BACnet.NOTIFY_TYPE_ACK_NOTIFICATION: return "ack-notification";
      default: return "???" + type;
      }
    }

  /**
   * Reads only the first byte of bits, so the array must have at least one element; an empty array
   * throws ArrayIndexOutOfBoundsException. Bit 0x01 is to-offnormal, 0x02 is to-fault and 0x04 is
   * to-normal; higher bits and later bytes are ignored. For bits[0] = 0x05 the result is
   * "to-offnormal=true, to-fault=false, to-normal=true".
   */
  public static String tsTransitionBits(byte[] bits)
    {
    // Capacity 20 is only a starting size. StringBuffer grows as needed for the 48- to
    // 51-character result.
    StringBuffer sb = new StringBuffer(20);
    sb.append("to-offnormal=");
    // Each test masks one bit and compares the result with the mask itself, so the flag comes out
    // true whatever the other bits hold.
    sb.append( "" + ( (bits[0] & 1) == 1 ) );
    sb.append(", ");
    sb.append("to-fault=");
    sb.append( "" + ( (bits[0] & 2) == 2 ) );
    sb.append(", ");
    sb.append("to-normal=");
    sb.append( "" + ( (bits[0] & 4) == 4 ) );
    return sb.toString();
    }
  /**
   * Device-status constants map to names. Unknown values return a bare "???" without the code, the
   * same as tsReliability.
   */
  public static String tsDeviceStatus(int status)
    {
    switch ( status )
      {
      case BACnet.DEVICE_STATUS_OPERATIONAL: return "operational";
      case BACnet.DEVICE_STATUS_OPERATIONAL_READ_ONLY: return "operational-read-only";
      case BACnet.DEVICE_STATUS_DOWNLOAD_REQUIRED: return "download-required";
      case BACnet.DEVICE_STATUS_DOWNLOAD_IN_PROGRESS: return "download-in-progress";
      case BACnet.DEVICE_STATUS_NON_OPERATIONAL: return "non-operational";
      default: return "???";
      }
    }

  /**
   * The index follows the convention shared with tsByteArray: 0 asks for the length, -1 for the
   * whole array, and 1 through length for one element. With a three-element array, index 3 returns
   * array[2], while index 4 or -2 returns "(invalid index)". For -1 this method returns only a
   * placeholder, not the values.
   */
  public static String tsRealArray(float[] array, int index)
    {
    if ( index == 0 ) return "(length=" + array.length + ")";
    if ( index == -1 ) return "(entire array)";
    if ( index < 1 || index > array.length ) return "(invalid index)";
    // Converts the 1-based index to Java's 0-based one. The float is printed through string
    // concatenation, so 21.5f appears as "21.5".
    return "" + array[index-1];
    }

  /**
   * Uses the same index rules as tsRealArray, except that -1 lists the bytes. Each byte is passed
   * to CJIO.toHex with a width argument of 2 and preceded by one space, so the result starts with
   * a space and is empty for an empty array.
   */
  public static String tsByteArray(byte[] array, int index)
    {
    if ( index == 0 ) return "(length=" + array.length + ")";
    if ( index == -1 )
      {
      StringBuffer sb = new StringBuffer();
      // The leading space on every entry, including the first, means no separator logic is needed
      // at the ends of the loop.
      for ( int i = 0 ; i < array.length ; i++ ) sb.append(" " + CJIO.toHex(array[i], 2));
      return sb.toString();
      }
    // Reached for an index below -1 or above the length; with an empty array every positive index
    // lands here.
    if ( index < 1 || index > array.length ) return "(invalid index)";
    return "" + CJIO.toHex(array[index-1], 2);
    }

  /**
   * Records a display name for the calling thread, keyed by the Thread object itself. Calling
   * again from the same thread replaces its earlier name. Hashtable rejects null values, so
   * passing a null name throws NullPointerException.
   */
  public static void registerThreadName(String s)
    {
    threadNames.put(Thread.currentThread(), s);
    }
  /**
   * Looks up the name the current thread registered, and returns null for a thread that never
   * called registerThreadName. A name registered by one thread is never visible to another through
   * this call.
   */
  public static String getThreadname()
    {
    return (String) threadNames.get(Thread.currentThread());
    }

  /**
   * Turns a property name or number typed by a user into a property id. Matching ignores case
   * because the input is lower-cased first, so "Present-Value" finds PRESENT_VALUE. A name that is
   * not in the chain is tried as a decimal integer: "85" returns 85, and "foo" returns -1.
   */
  public static int fsPropName(String propName)
    {
    // Every name compared below is lower-case, so this step is what makes mixed-case input match.
    // A null propName throws NullPointerException here, before any comparison.
    propName = propName.toLowerCase();
    // The chain is tested top to bottom and returns on the first equal name, so names near the end
    // cost more comparisons. "issue-confirmed-notifications" returns the literal 51, mirroring
    // tsPropid, and "log-enable" and "serial-number" map to ENABLE and ALC_DEVICE_SERIAL_NUMBER.
    if ( propName.equals("acked-transitions") ) return BACnet.PropertyId.ACKED_TRANSITIONS;
    else if ( propName.equals("ack-required") ) return BACnet.PropertyId.ACK_REQUIRED;
    else if ( propName.equals("action") ) return BACnet.PropertyId.ACTION;
    else if ( propName.equals("action-text") ) return BACnet.PropertyId.ACTION_TEXT;
    else if ( propName.equals("active-text") ) return BACnet.PropertyId.ACTIVE_TEXT;
    else if ( propName.equals("active-vt-sessions") ) return BACnet.PropertyId.ACTIVE_VT_SESSIONS;
    else if ( propName.equals("alarm-value") ) return BACnet.PropertyId.ALARM_VALUE;
    else if ( propName.equals("alarm-values") ) return BACnet.PropertyId.ALARM_VALUES;
    else if ( propName.equals("all") ) return BACnet.PropertyId.ALL;
    else if ( propName.equals("all-writes-successful") ) return BACnet.PropertyId.ALL_WRITES_SUCCESSFUL;
    else if ( propName.equals("apdu-segment-timeout") ) return BACnet.PropertyId.APDU_SEGMENT_TIMEOUT;
    else if ( propName.equals("apdu-timeout") ) return BACnet.PropertyId.APDU_TIMEOUT;
    else if ( propName.equals("application-software-version") ) return BACnet.PropertyId.APPLICATION_SOFTWARE_VERSION;
    else if ( propName.equals("archive") ) return BACnet.PropertyId.ARCHIVE;
    else if ( propName.equals("bias") ) return BACnet.PropertyId.BIAS;
    else if ( propName.equals("change-of-state-count") ) return BACnet.PropertyId.CHANGE_OF_STATE_COUNT;
    else if ( propName.equals("change-of-state-time") ) return BACnet.PropertyId.CHANGE_OF_STATE_TIME;
    else if ( propName.equals("controlled-variable-reference") ) return BACnet.PropertyId.CONTROLLED_VARIABLE_REFERENCE;
    else if ( propName.equals("controlled-variable-units") ) return BACnet.PropertyId.CONTROLLED_VARIABLE_UNITS;
    else if ( propName.equals("controlled-variable-value") ) return BACnet.PropertyId.CONTROLLED_VARIABLE_VALUE;
    else if ( propName.equals("cov-increment") ) return BACnet.PropertyId.COV_INCREMENT;
    else if ( propName.equals("date-list") ) return BACnet.PropertyId.DATE_LIST;
    else if ( propName.equals("daylight-savings-status") ) return BACnet.PropertyId.DAYLIGHT_SAVINGS_STATUS;
    else if ( propName.equals("deadband") ) return BACnet.PropertyId.DEADBAND;
    else if ( propName.equals("derivative-constant") ) return BACnet.PropertyId.DERIVATIVE_CONSTANT;
    else if ( propName.equals("derivative-constant-units") ) return BACnet.PropertyId.DERIVATIVE_CONSTANT_UNITS;
    else if ( propName.equals("description") ) return BACnet.PropertyId.DESCRIPTION;
    else if ( propName.equals("description-of-halt") ) return BACnet.PropertyId.DESCRIPTION_OF_HALT;
    else if ( propName.equals("device-address-binding") ) return BACnet.PropertyId.DEVICE_ADDRESS_BINDING;
    else if ( propName.equals("device-type") ) return BACnet.PropertyId.DEVICE_TYPE;
    else if ( propName.equals("effective-period") ) return BACnet.PropertyId.EFFECTIVE_PERIOD;
    else if ( propName.equals("elapsed-active-time") ) return BACnet.PropertyId.ELAPSED_ACTIVE_TIME;
    else if ( propName.equals("error-limit") ) return BACnet.PropertyId.ERROR_LIMIT;
    else if ( propName.equals("event-enable") ) return BACnet.PropertyId.EVENT_ENABLE;
    else if ( propName.equals("event-state") ) return BACnet.PropertyId.EVENT_STATE;
    else if ( propName.equals("event-type") ) return BACnet.PropertyId.EVENT_TYPE;
    else if ( propName.equals("event-parameters") ) return BACnet.PropertyId.EVENT_PARAMETERS;
    else if ( propName.equals("exception-schedule") ) return BACnet.PropertyId.EXCEPTION_SCHEDULE;
    else if ( propName.equals("fault-values") ) return BACnet.PropertyId.FAULT_VALUES;
    else if ( propName.equals("feedback-value") ) return BACnet.PropertyId.FEEDBACK_VALUE;
    else if ( propName.equals("file-access-method") ) return BACnet.PropertyId.FILE_ACCESS_METHOD;
    else if ( propName.equals("file-size") ) return BACnet.PropertyId.FILE_SIZE;
    else if ( propName.equals("file-type") ) return BACnet.PropertyId.FILE_TYPE;
    else if ( propName.equals("firmware-revision") ) return BACnet.PropertyId.FIRMWARE_REVISION;
    else if ( propName.equals("high-limit") ) return BACnet.PropertyId.HIGH_LIMIT;
    else if ( propName.equals("inactive-text") ) return BACnet.PropertyId.INACTIVE_TEXT;
    else if ( propName.equals("in-process") ) return BACnet.PropertyId.IN_PROCESS;
    else if ( propName.equals("instance-of") ) return BACnet.PropertyId.INSTANCE_OF;
    else if ( propName.equals("integral-constant") ) return BACnet.PropertyId.INTEGRAL_CONSTANT;
    else if ( propName.equals("integral-constant-units") ) return BACnet.PropertyId.INTEGRAL_CONSTANT_UNITS;
    else if ( propName.equals("issue-confirmed-notifications") ) return 51;
    else if ( propName.equals("limit-enable") ) return BACnet.PropertyId.LIMIT_ENABLE;
    else if ( propName.equals("list-of-group-members") ) return BACnet.PropertyId.LIST_OF_GROUP_MEMBERS;
    else if ( propName.equals("list-of-object-property-references") ) return BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES;
    else if ( propName.equals("list-of-session-keys") ) return BACnet.PropertyId.LIST_OF_SESSION_KEYS;
    else if ( propName.equals("local-date") ) return BACnet.PropertyId.LOCAL_DATE;
    else if ( propName.equals("local-time") ) return BACnet.PropertyId.LOCAL_TIME;
    else if ( propName.equals("location") ) return BACnet.PropertyId.LOCATION;
    else if ( propName.equals("low-limit") ) return BACnet.PropertyId.LOW_LIMIT;
    else if ( propName.equals("manipulated-variable-reference") ) return BACnet.PropertyId.MANIPULATED_VARIABLE_REFERENCE;
    else if ( propName.equals("maximum-output") ) return BACnet.PropertyId.MAXIMUM_OUTPUT;
    else if ( propName.equals("max-apdu-length-accepted") ) return BACnet.PropertyId.MAX_APDU_LENGTH_ACCEPTED;
    else if ( propName.equals("max-info-frames") ) return BACnet.PropertyId.MAX_INFO_FRAMES;
    else if ( propName.equals("max-master") ) return BACnet.PropertyId.MAX_MASTER;
    else if ( propName.equals("max-pres-value") ) return BACnet.PropertyId.MAX_PRES_VALUE;
    else if ( propName.equals("minimum-off-time") ) return BACnet.PropertyId.MINIMUM_OFF_TIME;
    else if ( propName.equals("minimum-on-time") ) return BACnet.PropertyId.MINIMUM_ON_TIME;
    else if ( propName.equals("minimum-output") ) return BACnet.PropertyId.MINIMUM_OUTPUT;
    else if ( propName.equals("min-pres-value") ) return BACnet.PropertyId.MIN_PRES_VALUE;
    else if ( propName.equals("model-name") ) return BACnet.PropertyId.MODEL_NAME;
    else if ( propName.equals("modification-date") ) return BACnet.PropertyId.MODIFICATION_DATE;
    else if ( propName.equals("notification-class") ) return BACnet.PropertyId.NOTIFICATION_CLASS;
    else if ( propName.equals("notify-type") ) return BACnet.PropertyId.NOTIFY_TYPE;
    else if ( propName.equals("number-of-apdu-retries") ) return BACnet.PropertyId.NUMBER_OF_APDU_RETRIES;
    else if ( propName.equals("number-of-states") ) return BACnet.PropertyId.NUMBER_OF_STATES;
    else if ( propName.equals("object-identifier") ) return BACnet.PropertyId.OBJECT_IDENTIFIER;
    else if ( propName.equals("object-list") ) return BACnet.PropertyId.OBJECT_LIST;
    else if ( propName.equals("object-name") ) return BACnet.PropertyId.OBJECT_NAME;
    else if ( propName.equals("object-property-reference") ) return BACnet.PropertyId.OBJECT_PROPERTY_REFERENCE;
    else if ( propName.equals("object-type") ) return BACnet.PropertyId.OBJECT_TYPE;
    else if ( propName.equals("optional") ) return BACnet.PropertyId.OPTIONAL;
    else if ( propName.equals("out-of-service") ) return BACnet.PropertyId.OUT_OF_SERVICE;
    else if ( propName.equals("output-units") ) return BACnet.PropertyId.OUTPUT_UNITS;
    else if ( propName.equals("polarity") ) return BACnet.PropertyId.POLARITY;
    else if ( propName.equals("present-value") ) return BACnet.PropertyId.PRESENT_VALUE;
    else if ( propName.equals("priority") ) return BACnet.PropertyId.PRIORITY;
    else if ( propName.equals("priority-array") ) return BACnet.PropertyId.PRIORITY_ARRAY;
    else if ( propName.equals("priority-for-writing") ) return BACnet.PropertyId.PRIORITY_FOR_WRITING;
    else if ( propName.equals("process-identifier") ) return BACnet.PropertyId.PROCESS_IDENTIFIER;
    else if ( propName.equals("program-change") ) return BACnet.PropertyId.PROGRAM_CHANGE;
    else if ( propName.equals("program-location") ) return BACnet.PropertyId.PROGRAM_LOCATION;
    else if ( propName.equals("program-state") ) return BACnet.PropertyId.PROGRAM_STATE;
    else if ( propName.equals("proportional-constant") ) return BACnet.PropertyId.PROPORTIONAL_CONSTANT;
    else if ( propName.equals("proportional-constant-units") ) return BACnet.PropertyId.PROPORTIONAL_CONSTANT_UNITS;
    else if ( propName.equals("protocol-conformance-class") ) return BACnet.PropertyId.PROTOCOL_CONFORMANCE_CLASS;
    else if ( propName.equals("protocol-object-types-supported") ) return BACnet.PropertyId.PROTOCOL_OBJECT_TYPES_SUPPORTED;
    else if ( propName.equals("protocol-services-supported") ) return BACnet.PropertyId.PROTOCOL_SERVICES_SUPPORTED;
    else if ( propName.equals("protocol-version") ) return BACnet.PropertyId.PROTOCOL_VERSION;
    else if ( propName.equals("read-only") ) return BACnet.PropertyId.READ_ONLY;
    else if ( propName.equals("reason-for-halt") ) return BACnet.PropertyId.REASON_FOR_HALT;
    else if ( propName.equals("recipient") ) return BACnet.PropertyId.RECIPIENT;
    else if ( propName.equals("recipient-list") ) return BACnet.PropertyId.RECIPIENT_LIST;
    else if ( propName.equals("reliability") ) return BACnet.PropertyId.RELIABILITY;
    else if ( propName.equals("relinquish-default") ) return BACnet.PropertyId.RELINQUISH_DEFAULT;
    else if ( propName.equals("required") ) return BACnet.PropertyId.REQUIRED;
    else if ( propName.equals("resolution") ) return BACnet.PropertyId.RESOLUTION;
    else if ( propName.equals("segmentation-supported") ) return BACnet.PropertyId.SEGMENTATION_SUPPORTED;
    else if ( propName.equals("setpoint") ) return BACnet.PropertyId.SETPOINT;
    else if ( propName.equals("setpoint-reference") ) return BACnet.PropertyId.SETPOINT_REFERENCE;
    else if ( propName.equals("state-text") ) return BACnet.PropertyId.STATE_TEXT;
    else if ( propName.equals("status-flags") ) return BACnet.PropertyId.STATUS_FLAGS;
    else if ( propName.equals("system-status") ) return BACnet.PropertyId.SYSTEM_STATUS;
    else if ( propName.equals("time-delay") ) return BACnet.PropertyId.TIME_DELAY;
    else if ( propName.equals("time-of-active-time-reset") ) return BACnet.PropertyId.TIME_OF_ACTIVE_TIME_RESET;
    else if ( propName.equals("time-of-state-count-reset") ) return BACnet.PropertyId.TIME_OF_STATE_COUNT_RESET;
    else if ( propName.equals("time-synchronization-recipients") ) return BACnet.PropertyId.TIME_SYNCHRONIZATION_RECIPIENTS;
    else if ( propName.equals("units") ) return BACnet.PropertyId.UNITS;
    else if ( propName.equals("update-interval") ) return BACnet.PropertyId.UPDATE_INTERVAL;
    else if ( propName.equals("utc-offset") ) return BACnet.PropertyId.UTC_OFFSET;
    else if ( propName.equals("vendor-identifier") ) return BACnet.PropertyId.VENDOR_IDENTIFIER;
    else if ( propName.equals("vendor-name") ) return BACnet.PropertyId.VENDOR_NAME;
    else if ( propName.equals("vt-classes-supported") ) return BACnet.PropertyId.VT_CLASSES_SUPPORTED;
    else if ( propName.equals("weekly-schedule") ) return BACnet.PropertyId.WEEKLY_SCHEDULE;
    else if ( propName.equals("attempted-samples") ) return BACnet.PropertyId.ATTEMPTED_SAMPLES;
    else if ( propName.equals("average-value") ) return BACnet.PropertyId.AVERAGE_VALUE;
    else if ( propName.equals("buffer-size") ) return BACnet.PropertyId.BUFFER_SIZE;
    else if ( propName.equals("client-cov-increment") ) return BACnet.PropertyId.CLIENT_COV_INCREMENT;
    else if ( propName.equals("cov-resubscription-interval") ) return BACnet.PropertyId.COV_RESUBSCRIPTION_INTERVAL;
    else if ( propName.equals("current-notify-time") ) return BACnet.PropertyId.CURRENT_NOTIFY_TIME;
    else if ( propName.equals("event-time-stamps") ) return BACnet.PropertyId.EVENT_TIME_STAMPS;
    else if ( propName.equals("log-buffer") ) return BACnet.PropertyId.LOG_BUFFER;
    else if ( propName.equals("log-device-object-property") ) return BACnet.PropertyId.LOG_DEVICE_OBJECT_PROPERTY;
    else if ( propName.equals("log-enable") ) return BACnet.PropertyId.ENABLE;
    else if ( propName.equals("log-interval") ) return BACnet.PropertyId.LOG_INTERVAL;
    else if ( propName.equals("maximum-value") ) return BACnet.PropertyId.MAXIMUM_VALUE;
    else if ( propName.equals("minimum-value") ) return BACnet.PropertyId.MINIMUM_VALUE;
    else if ( propName.equals("notification-threshold") ) return BACnet.PropertyId.NOTIFICATION_THRESHOLD;
    else if ( propName.equals("previous-notify-time") ) return BACnet.PropertyId.PREVIOUS_NOTIFY_TIME;
    else if ( propName.equals("protocol-revision") ) return BACnet.PropertyId.PROTOCOL_REVISION;
    else if ( propName.equals("records-since-notification") ) return BACnet.PropertyId.RECORDS_SINCE_NOTIFICATION;
    else if ( propName.equals("record-count") ) return BACnet.PropertyId.RECORD_COUNT;
    else if ( propName.equals("start-time") ) return BACnet.PropertyId.START_TIME;
    else if ( propName.equals("stop-time") ) return BACnet.PropertyId.STOP_TIME;
    else if ( propName.equals("stop-when-full") ) return BACnet.PropertyId.STOP_WHEN_FULL;
    else if ( propName.equals("total-record-count") ) return BACnet.PropertyId.TOTAL_RECORD_COUNT;
    else if ( propName.equals("valid-samples") ) return BACnet.PropertyId.VALID_SAMPLES;
    else if ( propName.equals("windows-interval") ) return BACnet.PropertyId.WINDOW_INTERVAL;
    else if ( propName.equals("window-samples") ) return BACnet.PropertyId.WINDOW_SAMPLES;
    else if ( propName.equals("maximum-value-timestamp") ) return BACnet.PropertyId.MAXIMUM_VALUE_TIMESTAMP;
    else if ( propName.equals("minimum-value-timestamp") ) return BACnet.PropertyId.MINIMUM_VALUE_TIMESTAMP;
    else if ( propName.equals("variance-value") ) return BACnet.PropertyId.VARIANCE_VALUE;
    else if ( propName.equals("active-cov-subscriptions") ) return BACnet.PropertyId.ACTIVE_COV_SUBSCRIPTIONS;
    else if ( propName.equals("backup-failure-timeout") ) return BACnet.PropertyId.BACKUP_FAILURE_TIMEOUT;
    else if ( propName.equals("configuration-files") ) return BACnet.PropertyId.CONFIGURATION_FILES;
    else if ( propName.equals("database-revision") ) return BACnet.PropertyId.DATABASE_REVISION;
    else if ( propName.equals("direct-reading") ) return BACnet.PropertyId.DIRECT_READING;
    else if ( propName.equals("last-restore-time") ) return BACnet.PropertyId.LAST_RESTORE_TIME;
    else if ( propName.equals("maintenance-required") ) return BACnet.PropertyId.MAINTENANCE_REQUIRED;
    else if ( propName.equals("member-of") ) return BACnet.PropertyId.MEMBER_OF;
    else if ( propName.equals("mode") ) return BACnet.PropertyId.MODE;
    else if ( propName.equals("operation-expected") ) return BACnet.PropertyId.OPERATION_EXPECTED;
    else if ( propName.equals("setting") ) return BACnet.PropertyId.SETTING;
    else if ( propName.equals("silenced") ) return BACnet.PropertyId.SILENCED;
    else if ( propName.equals("tracking-value") ) return BACnet.PropertyId.TRACKING_VALUE;
    else if ( propName.equals("zone-members") ) return BACnet.PropertyId.ZONE_MEMBERS;
    else if ( propName.equals("life-safety-alarm-values") ) return BACnet.PropertyId.LIFE_SAFETY_ALARM_VALUES;
    else if ( propName.equals("max-segments-accepted") ) return BACnet.PropertyId.MAX_SEGMENTS_ACCEPTED;
    else if ( propName.equals("profile-name") ) return BACnet.PropertyId.PROFILE_NAME;
    else if ( propName.equals("schedule-default") ) return BACnet.PropertyId.SCHEDULE_DEFAULT;
    else if ( propName.equals("active-locale") ) return BACnet.PropertyId.ACTIVE_LOCALE;
    else if ( propName.equals("serial-number") ) return BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER;
    // This is the fallback for unmatched names. A decimal id such as "85" is returned as it is,
    // and any parse failure returns -1, which callers must treat as not found. Negative numbers
    // also parse, so typing "-1" gives the same result as a failed lookup.
    try { return Integer.parseInt(propName); } catch (Exception e) { return -1; }
    }
}
