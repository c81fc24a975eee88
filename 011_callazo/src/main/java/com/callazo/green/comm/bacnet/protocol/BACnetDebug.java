package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

import java.util.Hashtable;

/**
 * Static helpers for BACnet debug output. The ts* methods turn protocol numbers into readable
 * text, and the fs* methods parse text back into numbers or bytes. This class also keeps a
 * registry of per-thread names for use in logs.
 */
public class BACnetDebug
  {
  /**
   * Maps each Thread object to the name it registered. Hashtable is synchronized, so different
   * threads can register and look up at the same time. An entry stays until the same thread
   * registers again.
   */
  private static Hashtable threadNames = new Hashtable();
  /**
   * Values 100, 101 and 102 are the tag kinds OPEN, CLOSE and CONTEXT, which sit outside the 0..12
   * range of the ordinary type codes.
   */
  public static String tsTagType(int tagType)
    {
    switch (tagType)
      {
      case 0: return "NULL";
      case 1: return "BOOL";
      case 2: return "UNS";
      case 3: return "INT";
      case 4: return "REAL";
      case 5: return "DOUBLE";
      case 6: return "OCTSTR";
      case 7: return "CHRSTR";
      case 8: return "BITSTR";
      case 9: return "ENUM";
      case 10: return "DATE";
      case 11: return "TIME";
      case 12: return "OBJID";
      case 102: return "CONTEXT";
      case 100: return "OPEN";
      case 101: return "CLOSE";
      default: return "?(" + tagType + ")";
      }
    }

  /**
   * Some names are padded to six characters, for example "I-Am  ", so that columns line up in
   * trace output.
   */
  public static String tsUnconfServiceChoice(int serviceChoice)
    {
    switch (serviceChoice)
      {
      case 0: return "I-Am  ";
      case 1: return "I-Have";
      case 7: return "WhoHas";
      case 8: return "Who-Is";
      default: return "?(" + serviceChoice + ")";
      }
    }

  /**
   * Names are short codes for compact trace lines. An unlisted choice prints as "?(n)".
   */
  public static String tsConfServiceChoice(int serviceChoice)
    {
    switch (serviceChoice)
      {
      case 2: return "CEVNOT";
      case 6: return "AREADF";
      case 7: return "AWRITEF";
      case 8: return "AddLst";
      case 9: return "RemLst";
      case 12: return "R-Prop";
      case 14: return "R-Mult";
      case 15: return "W-Prop";
      case 16: return "W-Mult";
      case 18: return "CPVTTR";
      default: return "?(" + serviceChoice + ")";
      }
    }
  /**
   * The object id is split into its type and instance parts by BACnet helpers and printed as
   * "type:instance".
   */
  public static String tsObjid(int objid)
    {
    return tsObjType(BACnet.getObjidType(objid)) + ":" + BACnet.getObjidInstance(objid);
    }

  /**
   * The name lookup is left to BACnetObjectsSupported, so this table has no object-type list of
   * its own.
   */
  public static String tsObjType(int type)
    {
    return BACnetObjectsSupported.getSymbol(type);
    }

  /**
   * Ids with no entry print as "?(id)", so an unknown property still shows its number. The order
   * of the cases has no effect on the result.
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
      case BACnet.PropertyId.ALC_DEVICE_SERIAL_NUMBER: return "serial-number";
      default: return "?(" + propid + ")";
      }
    }
 
  public static String tsStatusFlags(int statusFlags)
    {
    // Zero is reported as "normal " with a trailing space, matching the trailing space that each
    // flag adds below.
    if ( statusFlags == 0 ) return "normal ";
    String result = "";
    // Each set bit adds its own word, so several can appear together. For example, 0x05 gives
    // "in-alarm overridden ". Bits above 0x08 are ignored, so a value such as 0x10 gives an empty
    // string.
    if ( (statusFlags & 0x01) != 0 ) result += "in-alarm ";
    if ( (statusFlags & 0x02) != 0 ) result += "fault ";
    if ( (statusFlags & 0x04) != 0 ) result += "overridden ";
    if ( (statusFlags & 0x08) != 0 ) result += "out-of-service ";
    return result;
    }
  public static String tsEventState(int eventState)
    {
    switch ( eventState )
      {
      case 0: return "normal";
      case 1: return "fault";
      case 2: return "offnormal";
      case 3: return "high-limit";
      case 4: return "low-limit";
      // Unknown values print as "???" followed by the number.
      default: return "???" + eventState;
      }
    }
  // Parses two-digit hex bytes separated by one character each, e.g. "01 a2 ff".
  public static byte[] fsDataArray(String data)
    {
    // The size rounds up so that input with or without one trailing separator gives the same
    // count. For example, "01 a2 ff" has 8 characters and gives (8+1)/3 = 3 bytes, and "01 a2 ff "
    // has 9 and also gives 3.
    byte[] bytearray = new byte[(data.length() + 1)/3];
    int j = 0;
    // Each byte takes three characters: two hex digits and one separator of any kind, which is
    // skipped without being checked. The input must hold a complete two-digit pair at every third
    // position, or charAt throws.
    for ( int i = 0 ; i < data.length() ; i += 3 )
      {
      // The high digit is shifted into the upper nibble, so "a2" becomes (10 << 4) + 2 = 0xA2.
      // Character.digit returns -1 for a non-hex character, and that -1 goes into the sum
      // unchecked.
      bytearray[j++] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
      }
    return bytearray;
    }
  public static int fsEventType(String type)
    {
    // Unlike fsPropName, matching here is case-sensitive. An unknown name falls through to
    // Integer.parseInt, which throws NumberFormatException instead of returning a sentinel.
    if ( type.equals("change-of-bitstring") )
      return 0;
    else if ( type.equals("change-of-state") )
      return 1;
    else if ( type.equals("change-of-value") )
      return 2;
    else if ( type.equals("command-failure") )
      return 3;
    else if ( type.equals("floating-limit") )
      return 4;
    else if ( type.equals("out-of-range") )
      return 5;
    else if ( type.equals("complex-event-type") )
      return 6;
    else if ( type.equals("buffer-ready") )
      return 7;
    else if ( type.equals("change-of-life-safety") )
      return 8;
    else
      return Integer.parseInt(type);
    }
  /**
   * This is the reverse of fsEventType. The two tables must list the same pairs so that a name
   * round-trips.
   */
  public static String tsEventType(int eventType)
    {
    switch ( eventType )
      {
      case 0: return "change-of-bitstring";
      case 1: return "change-of-state";
      case 2: return "change-of-value";
      case 3: return "command-failure";
      case 4: return "floating-limit";
      case 5: return "out-of-range";
      case 6: return "complex-event-type";
      case 7: return "buffer-ready";
      case 8: return "change-of-life-safety";
      default: return "???" + eventType;
      }
    }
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
      // Unknown values print as "???" with no number, unlike tsEventState.
      default: return "???";
      }
    }
  /**
   * 0..2 have names. Anything else prints as "???" followed by the number.
   */
  public static String tsNotifyType(int type)
    {
    switch ( type )
      {
      case 0: return "alarm";
      case 1: return "event";
      case 2: return "ack-notification";
      default: return "???" + type;
      }
    }

  /**
   * Reads only the low three bits of bits[0]. The array must hold at least one byte, or indexing
   * throws.
   */
  public static String tsTransitionBits(byte[] bits)
    {
    // 20 is only the starting capacity. The buffer grows to fit the full text.
    StringBuffer sb = new StringBuffer(20);
    sb.append("to-offnormal=");
    sb.append( "" + ( (bits[0] & 1) == 1 ) );
    sb.append(", ");
    sb.append("to-fault=");
    sb.append( "" + ( (bits[0] & 2) == 2 ) );
    sb.append(", ");
    sb.append("to-normal=");
    sb.append( "" + ( (bits[0] & 4) == 4 ) );
    return sb.toString();
    }
  public static String tsDeviceStatus(int status)
    {
    switch ( status )
      {
      case 0: return "operational";
      case 1: return "operational-read-only";
      case 2: return "download-required";
      case 3: return "download-in-progress";
      case 4: return "non-operational";
      // An unknown status prints as "???" without its value.
      default: return "???";
      }
    }

  /**
   * Index 0 reports the length and -1 stands for the whole array. Indexes 1..length are 1-based,
   * so index 1 reads array[0]. Anything else is reported as invalid instead of throwing.
   */
  public static String tsRealArray(float[] array, int index)
    {
    if ( index == 0 ) return "(length=" + array.length + ")";
    if ( index == -1 ) return "(entire array)";
    if ( index < 1 || index > array.length ) return "(invalid index)";
    return "" + array[index-1];
    }

  /**
   * Uses the same index rules as tsRealArray, except that -1 prints every byte as two hex digits,
   * each preceded by a space.
   */
  public static String tsByteArray(byte[] array, int index)
    {
    if ( index == 0 ) return "(length=" + array.length + ")";
    if ( index == -1 )
      {
      StringBuffer sb = new StringBuffer();
      for ( int i = 0 ; i < array.length ; i++ ) sb.append(" " + CJIO.toHex(array[i], 2));
      return sb.toString();
      }
    if ( index < 1 || index > array.length ) return "(invalid index)";
    return "" + CJIO.toHex(array[index-1], 2);
    }

  public static void registerThreadName(String s)
    {
    // A second call from the same thread replaces its earlier name.
    threadNames.put(Thread.currentThread(), s);
    }
  public static String getThreadname()
    {
    // Returns null for a thread that never registered.
    return (String) threadNames.get(Thread.currentThread());
    }

  public static int fsPropName(String propName)
    {
    // Matching ignores case because the name is lowercased first. The names are kept in step with
    // tsPropid, so a renamed or added property must be changed in both places.
    propName = propName.toLowerCase();
    if ( propName.equals("acked-transitions") ) return 0;
    else if ( propName.equals("ack-required") ) return 1;
    else if ( propName.equals("action") ) return 2;
    else if ( propName.equals("action-text") ) return 3;
    else if ( propName.equals("active-text") ) return 4;
    else if ( propName.equals("active-vt-sessions") ) return 5;
    else if ( propName.equals("alarm-value") ) return 6;
    else if ( propName.equals("alarm-values") ) return 7;
    else if ( propName.equals("all") ) return 8;
    else if ( propName.equals("all-writes-successful") ) return 9;
    else if ( propName.equals("apdu-segment-timeout") ) return 10;
    else if ( propName.equals("apdu-timeout") ) return 11;
    else if ( propName.equals("application-software-version") ) return 12;
    else if ( propName.equals("archive") ) return 13;
    else if ( propName.equals("bias") ) return 14;
    else if ( propName.equals("change-of-state-count") ) return 15;
    else if ( propName.equals("change-of-state-time") ) return 16;
    else if ( propName.equals("controlled-variable-reference") ) return 19;
    else if ( propName.equals("controlled-variable-units") ) return 20;
    else if ( propName.equals("controlled-variable-value") ) return 21;
    else if ( propName.equals("cov-increment") ) return 22;
    else if ( propName.equals("date-list") ) return 23;
    else if ( propName.equals("daylight-savings-status") ) return 24;
    else if ( propName.equals("deadband") ) return 25;
    else if ( propName.equals("derivative-constant") ) return 26;
    else if ( propName.equals("derivative-constant-units") ) return 27;
    else if ( propName.equals("description") ) return 28;
    else if ( propName.equals("description-of-halt") ) return 29;
    else if ( propName.equals("device-address-binding") ) return 30;
    else if ( propName.equals("device-type") ) return 31;
    else if ( propName.equals("effective-period") ) return 32;
    else if ( propName.equals("elapsed-active-time") ) return 33;
    else if ( propName.equals("error-limit") ) return 34;
    else if ( propName.equals("event-enable") ) return 35;
    else if ( propName.equals("event-state") ) return 36;
    else if ( propName.equals("event-type") ) return 37;
    else if ( propName.equals("event-parameters") ) return 83;
    else if ( propName.equals("exception-schedule") ) return 38;
    else if ( propName.equals("fault-values") ) return 39;
    else if ( propName.equals("feedback-value") ) return 40;
    else if ( propName.equals("file-access-method") ) return 41;
    else if ( propName.equals("file-size") ) return 42;
    else if ( propName.equals("file-type") ) return 43;
    else if ( propName.equals("firmware-revision") ) return 44;
    else if ( propName.equals("high-limit") ) return 45;
    else if ( propName.equals("inactive-text") ) return 46;
    else if ( propName.equals("in-process") ) return 47;
    else if ( propName.equals("instance-of") ) return 48;
    else if ( propName.equals("integral-constant") ) return 49;
    else if ( propName.equals("integral-constant-units") ) return 50;
    else if ( propName.equals("issue-confirmed-notifications") ) return 51;
    else if ( propName.equals("limit-enable") ) return 52;
    else if ( propName.equals("list-of-group-members") ) return 53;
    else if ( propName.equals("list-of-object-property-references") ) return 54;
    else if ( propName.equals("list-of-session-keys") ) return 55;
    else if ( propName.equals("local-date") ) return 56;
    else if ( propName.equals("local-time") ) return 57;
    else if ( propName.equals("location") ) return 58;
    else if ( propName.equals("low-limit") ) return 59;
    else if ( propName.equals("manipulated-variable-reference") ) return 60;
    else if ( propName.equals("maximum-output") ) return 61;
    else if ( propName.equals("max-apdu-length-accepted") ) return 62;
    else if ( propName.equals("max-info-frames") ) return 63;
    else if ( propName.equals("max-master") ) return 64;
    else if ( propName.equals("max-pres-value") ) return 65;
    else if ( propName.equals("minimum-off-time") ) return 66;
    else if ( propName.equals("minimum-on-time") ) return 67;
    else if ( propName.equals("minimum-output") ) return 68;
    else if ( propName.equals("min-pres-value") ) return 69;
    else if ( propName.equals("model-name") ) return 70;
    else if ( propName.equals("modification-date") ) return 71;
    else if ( propName.equals("notification-class") ) return 17;
    else if ( propName.equals("notify-type") ) return 72;
    else if ( propName.equals("number-of-apdu-retries") ) return 73;
    else if ( propName.equals("number-of-states") ) return 74;
    else if ( propName.equals("object-identifier") ) return 75;
    else if ( propName.equals("object-list") ) return 76;
    else if ( propName.equals("object-name") ) return 77;
    else if ( propName.equals("object-property-reference") ) return 78;
    else if ( propName.equals("object-type") ) return 79;
    else if ( propName.equals("optional") ) return 80;
    else if ( propName.equals("out-of-service") ) return 81;
    else if ( propName.equals("output-units") ) return 82;
    else if ( propName.equals("polarity") ) return 84;
    else if ( propName.equals("present-value") ) return 85;
    else if ( propName.equals("priority") ) return 86;
    else if ( propName.equals("priority-array") ) return 87;
    else if ( propName.equals("priority-for-writing") ) return 88;
    else if ( propName.equals("process-identifier") ) return 89;
    else if ( propName.equals("program-change") ) return 90;
    else if ( propName.equals("program-location") ) return 91;
    else if ( propName.equals("program-state") ) return 92;
    else if ( propName.equals("proportional-constant") ) return 93;
    else if ( propName.equals("proportional-constant-units") ) return 94;
    else if ( propName.equals("protocol-conformance-class") ) return 95;
    else if ( propName.equals("protocol-object-types-supported") ) return 96;
    else if ( propName.equals("protocol-services-supported") ) return 97;
    else if ( propName.equals("protocol-version") ) return 98;
    else if ( propName.equals("read-only") ) return 99;
    else if ( propName.equals("reason-for-halt") ) return 100;
    else if ( propName.equals("recipient") ) return 101;
    else if ( propName.equals("recipient-list") ) return 102;
    else if ( propName.equals("reliability") ) return 103;
    else if ( propName.equals("relinquish-default") ) return 104;
    else if ( propName.equals("required") ) return 105;
    else if ( propName.equals("resolution") ) return 106;
    else if ( propName.equals("segmentation-supported") ) return 107;
    else if ( propName.equals("setpoint") ) return 108;
    else if ( propName.equals("setpoint-reference") ) return 109;
    else if ( propName.equals("state-text") ) return 110;
    else if ( propName.equals("status-flags") ) return 111;
    else if ( propName.equals("system-status") ) return 112;
    else if ( propName.equals("time-delay") ) return 113;
    else if ( propName.equals("time-of-active-time-reset") ) return 114;
    else if ( propName.equals("time-of-state-count-reset") ) return 115;
    else if ( propName.equals("time-synchronization-recipients") ) return 116;
    else if ( propName.equals("units") ) return 117;
    else if ( propName.equals("update-interval") ) return 118;
    else if ( propName.equals("utc-offset") ) return 119;
    else if ( propName.equals("vendor-identifier") ) return 120;
    else if ( propName.equals("vendor-name") ) return 121;
    else if ( propName.equals("vt-classes-supported") ) return 122;
    else if ( propName.equals("weekly-schedule") ) return 123;
    else if ( propName.equals("attempted-samples") ) return 124;
    else if ( propName.equals("average-value") ) return 125;
    else if ( propName.equals("buffer-size") ) return 126;
    else if ( propName.equals("client-cov-increment") ) return 127;
    else if ( propName.equals("cov-resubscription-interval") ) return 128;
    else if ( propName.equals("current-notify-time") ) return 129;
    else if ( propName.equals("event-time-stamps") ) return 130;
    else if ( propName.equals("log-buffer") ) return 131;
    else if ( propName.equals("log-device-object-property") ) return 132;
    else if ( propName.equals("log-enable") ) return 133;
    else if ( propName.equals("log-interval") ) return 134;
    else if ( propName.equals("maximum-value") ) return 135;
    else if ( propName.equals("minimum-value") ) return 136;
    else if ( propName.equals("notification-threshold") ) return 137;
    else if ( propName.equals("previous-notify-time") ) return 138;
    else if ( propName.equals("protocol-revision") ) return 139;
    else if ( propName.equals("records-since-notification") ) return 140;
    else if ( propName.equals("record-count") ) return 141;
    else if ( propName.equals("start-time") ) return 142;
    else if ( propName.equals("stop-time") ) return 143;
    else if ( propName.equals("stop-when-full") ) return 144;
    else if ( propName.equals("total-record-count") ) return 145;
    else if ( propName.equals("valid-samples") ) return 146;
    else if ( propName.equals("windows-interval") ) return 147;
    else if ( propName.equals("window-samples") ) return 148;
    else if ( propName.equals("maximum-value-timestamp") ) return 149;
    else if ( propName.equals("minimum-value-timestamp") ) return 150;
    else if ( propName.equals("variance-value") ) return 151;
    else if ( propName.equals("active-cov-subscriptions") ) return 152;
    else if ( propName.equals("backup-failure-timeout") ) return 153;
    else if ( propName.equals("configuration-files") ) return 154;
    else if ( propName.equals("database-revision") ) return 155;
    else if ( propName.equals("direct-reading") ) return 156;
    else if ( propName.equals("last-restore-time") ) return 157;
    else if ( propName.equals("maintenance-required") ) return 158;
    else if ( propName.equals("member-of") ) return 159;
    else if ( propName.equals("mode") ) return 160;
    else if ( propName.equals("operation-expected") ) return 161;
    else if ( propName.equals("setting") ) return 162;
    else if ( propName.equals("silenced") ) return 163;
    else if ( propName.equals("tracking-value") ) return 164;
    else if ( propName.equals("zone-members") ) return 165;
    else if ( propName.equals("life-safety-alarm-values") ) return 166;
    else if ( propName.equals("max-segments-accepted") ) return 167;
    else if ( propName.equals("profile-name") ) return 168;
    else if ( propName.equals("schedule-default") ) return 174;
    else if ( propName.equals("active-locale") ) return 4152;
    else if ( propName.equals("serial-number") ) return 4153;
    // As a fallback, a plain number is accepted as a raw property id, which allows ids with no
    // name here. Any unparsable text gives -1. The text "-1" also gives -1, so callers cannot tell
    // it apart from a failed parse.
    try { return Integer.parseInt(propName); } catch (Exception e) { return -1; }
    }
}
