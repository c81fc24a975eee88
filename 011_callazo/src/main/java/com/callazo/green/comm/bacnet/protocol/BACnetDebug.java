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
      case 0: return "acked-transitions";
      case 1: return "ack-required";
      case 2: return "action";
      case 3: return "action-text";
      case 4: return "active-text";
      case 5: return "active-vt-sessions";
      case 6: return "alarm-value";
      case 7: return "alarm-values";
      case 8: return "all";
      case 9: return "all-writes-successful";
      case 10: return "apdu-segment-timeout";
      case 11: return "apdu-timeout";
      case 12: return "application-software-version";
      case 13: return "archive";
      case 14: return "bias";
      case 15: return "change-of-state-count";
      case 16: return "change-of-state-time";
      case 19: return "controlled-variable-reference";
      case 20: return "controlled-variable-units";
      case 21: return "controlled-variable-value";
      case 22: return "cov-increment";
      case 23: return "date-list";
      case 24: return "daylight-savings-status";
      case 25: return "deadband";
      case 26: return "derivative-constant";
      case 27: return "derivative-constant-units";
      case 28: return "description";
      case 29: return "description-of-halt";
      case 30: return "device-address-binding";
      case 31: return "device-type";
      case 32: return "effective-period";
      case 33: return "elapsed-active-time";
      case 34: return "error-limit";
      case 35: return "event-enable";
      case 36: return "event-state";
      case 37: return "event-type";
      case 38: return "exception-schedule";
      case 39: return "fault-values";
      case 40: return "feedback-value";
      case 41: return "file-access-method";
      case 42: return "file-size";
      case 43: return "file-type";
      case 44: return "firmware-revision";
      case 45: return "high-limit";
      case 46: return "inactive-text";
      case 47: return "in-process";
      case 48: return "instance-of";
      case 49: return "integral-constant";
      case 50: return "integral-constant-units";
      case 51: return "issue-confirmed-notifications";
      case 52: return "limit-enable";
      case 53: return "list-of-group-members";
      case 54: return "list-of-object-property-references";
      case 55: return "list-of-session-keys";
      case 56: return "local-date";
      case 57: return "local-time";
      case 58: return "location";
      case 59: return "low-limit";
      case 60: return "manipulated-variable-reference";
      case 61: return "maximum-output";
      case 62: return "max-apdu-length-accepted";
      case 63: return "max-info-frames";
      case 64: return "max-master";
      case 65: return "max-pres-value";
      case 66: return "minimum-off-time";
      case 67: return "minimum-on-time";
      case 68: return "minimum-output";
      case 69: return "min-pres-value";
      case 70: return "model-name";
      case 71: return "modification-date";
      case 17: return "notification-class";
      case 72: return "notify-type";
      case 73: return "number-of-apdu-retries";
      case 74: return "number-of-states";
      case 75: return "objectidentifier";
      case 76: return "object-list";
      case 77: return "object-name";
      case 78: return "object-property-reference";
      case 79: return "objecttype";
      case 80: return "optional";
      case 81: return "out-of-service";
      case 82: return "output-units";
      case 83: return "event-parameters";
      case 84: return "polarity";
      case 85: return "present-value";
      case 86: return "priority";
      case 87: return "priority-array";
      case 88: return "priority-for-writing";
      case 89: return "process-identifier";
      case 90: return "program-change";
      case 91: return "program-location";
      case 92: return "program-state";
      case 93: return "proportional-constant";
      case 94: return "proportional-constant-units";
      case 95: return "protocol-conformance-class";
      case 96: return "protocol-object-types-supported";
      case 97: return "protocol-services-supported";
      case 98: return "protocol-version";
      case 99: return "read-only";
      case 100: return "reason-for-halt";
      case 101: return "recipient";
      case 102: return "recipient-list";
      case 103: return "reliability";
      case 104: return "relinquish-default";
      case 105: return "required";
      case 106: return "resolution";
      case 107: return "segmentation-supported";
      case 108: return "setpoint";
      case 109: return "setpoint-reference";
      case 110: return "state-text";
      case 111: return "status-flags";
      case 112: return "system-status";
      case 113: return "time-delay";
      case 114: return "time-of-active-time-reset";
      case 115: return "time-of-state-count-reset";
      case 116: return "time-synchronization-recipients";
      case 117: return "units";
      case 118: return "update-interval";
      case 119: return "utc-offset";
      case 120: return "vendor-identifier";
      case 121: return "vendor-name";
      case 122: return "vt-classes-supported";
      case 123: return "weekly-schedule";
      case 124: return "attempted-samples";
      case 125: return "average-value";
      case 126: return "buffer-size";
      case 127: return "client-cov-increment";
      case 128: return "cov-resubscription-interval";
      case 129: return "current-notify-time";
      case 130: return "event-time-stamps";
      case 131: return "log-buffer";
      case 132: return "log-device-object-property";
      case 133: return "log-enable";
      case 134: return "log-interval";
      case 135: return "maximum-value";
      case 136: return "minimum-value";
      case 137: return "notification-threshold";
      case 138: return "previous-notify-time";
      case 139: return "protocol-revision";
      case 140: return "records-since-notification";
      case 141: return "record-count";
      case 142: return "start-time";
      case 143: return "stop-time";
      case 144: return "stop-when-full";
      case 145: return "total-record-count";
      case 146: return "valid-samples";
      case 147: return "windows-interval";
      case 148: return "window-samples";
      case 149: return "maximum-value-timestamp";
      case 150: return "minimum-value-timestamp";
      case 151: return "variance-value";
      case 152: return "active-cov-subscriptions";
      case 153: return "backup-failure-timeout";
      case 154: return "configuration-files";
      case 155: return "database-revision";
      case 156: return "direct-reading";
      case 157: return "last-restore-time";
      case 158: return "maintenance-required";
      case 159: return "member-of";
      case 160: return "mode";
      case 161: return "operation-expected";
      case 162: return "setting";
      case 163: return "silenced";
      case 164: return "tracking-value";
      case 165: return "zone-members";
      case 166: return "life-safety-alarm-values";
      case 167: return "max-segments-accepted";
      case 168: return "profile-name";
      case 174: return "schedule-default";
      case 196: return "last-restart-reason";
      case 203: return "time-of-device-restart";
      case 4152: return "active-locale";
      case 4153: return "serial-number";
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
