/*
 * Turns numeric BACnet codes into short readable strings for message traces, and turns some of
 * those strings back into numbers. The codes covered are tag types, service choices, object types,
 * property identifiers, status flags, event states and types, reliability, notify types, device
 * status and units. Most ts methods are a plain switch on their argument with a fallback string
 * for unlisted values. tsStatusFlags and tsTransitionBits test single bits, and the two array
 * methods apply an index convention. The fs methods compare strings and fall back to parsing a
 * number. The only shared state is a static table that stores a name for each thread;
 * registerThreadName fills it and getThreadname reads it for the calling thread.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

import java.util.Hashtable;

/**
 * Has only static members, so callers use the class name directly and no instance is needed.
 */
public class BACnetDebug {
    /**
     * Maps each Thread object to the name registered for it. Hashtable synchronizes its methods,
     * so different threads can register and look up at the same time. Hashtable rejects null keys
     * and values, so a null name cannot be stored.
     */
    private static Hashtable threadNames = new Hashtable();

    /*  This file contains utility functions for tracing BACnet messages,
        primarily static functions prefixed by 'ts', each of which
        constructs a small bit of a trace.  There are also functions
        (prefixed by 'fs') for converting trace-strings back into actual
        values (such as converting a property name back into its
        property identifier).
    */

    public static String tsTagType (int tagType)
    {
        // Maps an application tag number to a short upper-case label. Values 100 to 102 sit apart
        // from the 0..12 block and return OPEN, CLOSE and CONTEXT. For example, tagType 12 gives
        // "OBJID", while 13 falls through to the default and gives "?(13)".
        switch (tagType)
        {
            case 0:   return "NULL";
            case 1:   return "BOOL";
            case 2:   return "UNS";
            case 3:   return "INT";
            case 4:   return "REAL";
            case 5:   return "DOUBLE";
            case 6:   return "OCTSTR";
            case 7:   return "CHRSTR";
            case 8:   return "BITSTR";
            case 9:   return "ENUM";
            case 10:  return "DATE";
            case 11:  return "TIME";
            case 12:  return "OBJID";
            case 100: return "OPEN";
            case 101: return "CLOSE";
            case 102: return "CONTEXT";
            /* unknown tag values are shown numerically */
            default:  return "?(" + tagType + ")";
        }
    }

    /**
     * Names the four unconfirmed service choices listed below. Any other code, such as 2, comes
     * out as "?(2)". "I-Am" carries two trailing spaces, so all four names are six characters
     * wide.
     */
    public static String tsUnconfServiceChoice (int serviceChoice)
    {
        switch (serviceChoice)
        {
            case 0:  return "I-Am  ";
            case 1:  return "I-Have";
            case 7:  return "WhoHas";
            case 8:  return "Who-Is";
            /* unknown services are shown numerically */
            default: return "?(" + serviceChoice + ")";
        }
    }

    /**
     * Names ten confirmed service choices with short abbreviations; any other code, such as 10,
     * returns "?(10)". Unlike the unconfirmed names, these are not all the same width: "AWRITEF"
     * has seven characters and the rest have six.
     */
    public static String tsConfServiceChoice (int serviceChoice)
    {
        switch (serviceChoice)
        {
            case 2:  return "CEVNOT";
            case 6:  return "AREADF";
            case 7:  return "AWRITEF";
            case 8:  return "AddLst";
            case 9:  return "RemLst";
            case 12: return "R-Prop";
            case 14: return "R-Mult";
            case 15: return "W-Prop";
            case 16: return "W-Mult";
            case 18: return "CPVTTR";
            /* unknown services are shown numerically */
            default: return "?(" + serviceChoice + ")";
        }
    }

    /**
     * Formats a packed object identifier as type:instance. BACnet.getObjidType pulls out the type,
     * which tsObjType turns into an abbreviation. BACnet.getObjidInstance supplies the instance,
     * which is appended after the colon. A type part of 0 with instance 5 gives "AI:5", and an
     * unlisted type such as 25 gives "?(25):5".
     */
    public static String tsObjid (int objid)
    {
        return tsObjType(BACnet.getObjidType(objid)) +
               ":" +
               BACnet.getObjidInstance(objid);
    }

    /**
     * Abbreviates object types 0 through 20. A value of 21 or more, or a negative one, returns
     * "?(n)". tsObjid relies on this method for the text before the colon.
     */
    public static String tsObjType (int type)
    {
        switch (type)
        {
            case 0:   return "AI";
            case 1:   return "AO";
            case 2:   return "AV";
            case 3:   return "BI";
            case 4:   return "BO";
            case 5:   return "BV";
            case 6:   return "CAL";
            case 7:   return "CMD";
            case 8:   return "DEV";
            case 9:   return "EE";
            case 10:  return "FIL";
            case 11:  return "GRP";
            case 12:  return "LOP";
            case 13:  return "MI";
            case 14:  return "MO";
            case 15:  return "NC";
            case 16:  return "PRG";
            case 17:  return "SCH";
            case 18:  return "AVE";
            case 19:  return "MVAL";
            case 20:  return "TRN";
            /* unknown object types are shown numerically */
            default: return "?(" + type + ")";
        }
    }

    /**
     * Turns a property identifier into its hyphenated name. Codes 0..168 are covered except 18,
     * which has no case and so returns "?(18)". Any value above 168 or below 0 also returns
     * "?(n)". fsPropName performs the lookup in the other direction.
     */
    public static String tsPropid (int propid)
    {
        switch (propid)
        {
            case 0:   return "acked-transitions";
            case 1:   return "ack-required";
            case 2:   return "action";
            case 3:   return "action-text";
            case 4:   return "active-text";
            case 5:   return "active-vt-sessions";
            case 6:   return "alarm-value";
            case 7:   return "alarm-values";
            case 8:   return "all";
            case 9:   return "all-writes-successful";
            case 10:   return "apdu-segment-timeout";
            case 11:   return "apdu-timeout";
            case 12:  return "application-software-version";
            case 13:   return "archive";
            case 14:   return "bias";
            case 15:   return "change-of-state-count";
            case 16:   return "change-of-state-time";
            case 17:   return "notification-class";
            case 19:   return "controlled-variable-reference";
            case 20:   return "controlled-variable-units";
            case 21:   return "controlled-variable-value";
            case 22:   return "cov-increment";
            case 23:   return "date-list";
            case 24:   return "daylight-savings-status";
            case 25:  return "deadband";
            case 26:  return "derivative-constant";
            case 27:  return "derivative-constant-units";
            case 28:  return "description";
            case 29:  return "description-of-halt";
            case 30:  return "device-address-binding";
            case 31:  return "device-type";
            case 32:  return "effective-period";
            case 33:  return "elapsed-active-time";
            case 34:  return "error-limit";
            case 35:  return "event-enable";
            case 36:  return "event-state";
            case 37:  return "event-type";
            case 38:  return "exception-schedule";
            case 39:  return "fault-values";
            case 40:  return "feedback-value";
            case 41:  return "file-access-method";
            case 42:  return "file-size";
            case 43:  return "file-type";
            case 44:  return "firmware-revision";
            case 45:  return "high-limit";
            case 46:  return "inactive-text";
            case 47:  return "in-process";
            case 48:  return "instance-of";
            case 49:  return "integral-constant";
            case 50:  return "integral-constant-units";
            case 51:  return "issue-confirmed-notifications";
            case 52:  return "limit-enable";
            case 53:  return "list-of-group-members";
            case 54:  return "list-of-object-property-references";
            case 55:  return "list-of-session-keys";
            case 56:  return "local-date";
            case 57:  return "local-time";
            case 58:  return "location";
            case 59:  return "low-limit";
            case 60:  return "manipulated-variable-reference";
            case 61:  return "maximum-output";
            case 62:  return "max-apdu-length-accepted";
            case 63:  return "max-info-frames";
            case 64:  return "max-master";
            case 65:  return "max-pres-value";
            case 66:  return "minimum-off-time";
            case 67:  return "minimum-on-time";
            case 68:  return "minimum-output";
            case 69:  return "min-pres-value";
            case 70:  return "model-name";
            case 71:  return "modification-date";
            case 72:  return "notify-type";
            case 73:  return "number-of-apdu-retries";
            case 74:  return "number-of-states";
            case 75:  return "objectidentifier";
            case 76:  return "object-list";
            case 77:  return "object-name";
            case 78:  return "object-property-reference";
            case 79:  return "objecttype";
            case 80:  return "optional";
            case 81:  return "out-of-service";
            case 82:  return "output-units";
            case 83:  return "event-parameters";
            case 84:  return "polarity";
            case 85:  return "present-value";
            case 86:  return "priority";
            case 87:  return "priority-array";
            case 88:  return "priority-for-writing";
            case 89:  return "process-identifier";
            case 90:  return "program-change";
            case 91:  return "program-location";
            case 92:  return "program-state";
            case 93:  return "proportional-constant";
            case 94:  return "proportional-constant-units";
            case 95:  return "protocol-conformance-class";
            case 96:  return "protocol-object-types-supported";
            case 97:  return "protocol-services-supported";
            case 98:  return "protocol-version";
            case 99:  return "read-only";
            case 100:  return "reason-for-halt";
            case 101:  return "recipient";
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
            default:  return "?(" + propid + ")";
        }
    }

    /**
     * Builds a space-separated list of the flags whose bits are set. It tests bit 0 (in-alarm),
     * bit 1 (fault), bit 2 (overridden) and bit 3 (out-of-service), in that order. Every name ends
     * with a trailing space, including the "normal " returned for zero. For statusFlags 5 (binary
     * 0101) the result is "in-alarm overridden ".
     */
    public static String tsStatusFlags (int statusFlags)
    {
        // Zero is handled first because none of the bit tests below would match it, and the result
        // would otherwise be empty.
        if (statusFlags == 0) return "normal ";
        // Starting empty means a value with only higher bits set, such as 16, matches no test
        // below and returns "", not "normal ".
        String result = "";
        if ((statusFlags & 1) != 0) result += "in-alarm ";
        if ((statusFlags & 2) != 0) result += "fault ";
        if ((statusFlags & 4) != 0) result += "overridden ";
        if ((statusFlags & 8) != 0) result += "out-of-service ";
        return result;
    }

    /**
     * Names event states 0..4. Other values return "???" followed directly by the number, so 7
     * gives "???7", with no parentheses unlike the type and service methods above.
     */
    public static String tsEventState (int eventState)
    {
        switch (eventState)
        {
            case 0:  return "normal";
            case 1:  return "fault";
            case 2:  return "offnormal";
            case 3:  return "high-limit";
            case 4:  return "low-limit";
            default: return "???" + eventState;
        }
    }

    /* Each byte is read from two hex digits, one byte per three characters. */
    public static byte[] fsDataArray (String data)
    {
        // Sizes the result by integer division, one byte for every three characters. The input is
        // expected as two hex digits plus one separator per byte, so "0A 1B " of length 6 yields
        // two bytes.
        byte[] bytearray = new byte[data.length() / 3];
        // i moves three characters per byte while j moves one slot. For the group "1B",
        // Character.digit gives 1 and 11, so (1 << 4) + 11 = 27, stored as 0x1B. For "FF" the sum
        // is 255, which the byte cast stores as -1. The separator at position i+2 is never read,
        // so any character may fill it.
        for (int i = 0, j = 0; i < data.length(); i += 3)
            bytearray[j++] = (byte)((Character.digit(data.charAt(i), 16) << 4) +
                                     Character.digit(data.charAt(i+1), 16));
        return bytearray;
    }

    /**
     * Reverses tsEventType. The nine known names map to 0..8 by exact, case-sensitive comparison,
     * so "Buffer-Ready" does not match. A null argument throws NullPointerException at the first
     * equals call.
     */
    public static int fsEventType (String type)
    {
        if (type.equals("change-of-bitstring")) return 0;
        if (type.equals("change-of-state")) return 1;
        if (type.equals("change-of-value")) return 2;
        if (type.equals("command-failure")) return 3;
        if (type.equals("floating-limit")) return 4;
        if (type.equals("out-of-range")) return 5;
        if (type.equals("complex-event-type")) return 6;
        if (type.equals("buffer-ready")) return 7;
        if (type.equals("change-of-life-safety")) return 8;
        // Text that is not one of the names must be a decimal int. "12" returns 12, and "-3"
        // returns -3 because Integer.parseInt accepts a sign. A word such as "unknown" makes
        // parseInt throw NumberFormatException to the caller.
        return Integer.parseInt(type);
    }

    /**
     * Names event types 0..8 with exactly the strings fsEventType accepts, so for those nine
     * values fsEventType(tsEventType(n)) returns n. Other values come back as "???" with the
     * number appended, such as "???9".
     */
    public static String tsEventType (int eventType)
    {
        switch (eventType)
        {
            case 0:  return "change-of-bitstring";
            case 1:  return "change-of-state";
            case 2:  return "change-of-value";
            case 3:  return "command-failure";
            case 4:  return "floating-limit";
            case 5:  return "out-of-range";
            case 6:  return "complex-event-type";
            case 7:  return "buffer-ready";
            case 8:  return "change-of-life-safety";
            default: return "???" + eventType;
        }
    }

    /**
     * Names reliability codes 0..8. The fallback is a bare "???" without the value, so every
     * unlisted code, such as 9 or -1, prints the same way.
     */
    public static String tsReliability (int reliability)
    {
        switch (reliability)
        {
            case 0:  return "no-fault-detected";
            case 1:  return "no-sensor";
            case 2:  return "over-range";
            case 3:  return "under-range";
            case 4:  return "open-loop";
            case 5:  return "shorted-loop";
            case 6:  return "no-output";
            case 7:  return "unreliable-other";
            case 8:  return "process-error";
            default: return "???";
        }
    }

    /**
     * Names notify types 0..2. Anything else returns "???" with the number appended, such as
     * "???3".
     */
    public static String tsNotifyType (int type)
    {
        switch (type)
        {
            case 0:  return "alarm";
            case 1:  return "event";
            case 2:  return "ack-notification";
            default: return "???" + type;
        }
    }

    /**
     * Reports three transition flags using only the low three bits of the first byte: bit 0 for
     * to-offnormal, bit 1 for to-fault and bit 2 for to-normal. Later bytes and higher bits are
     * ignored. The array needs at least one element, otherwise reading bits[0] throws
     * ArrayIndexOutOfBoundsException. For bits[0] = 5 (binary 101) the output is
     * "to-offnormal=true, to-fault=false, to-normal=true".
     */
    public static String tsTransitionBits (byte[] bits)
    {
        // The capacity of 20 is only a starting size; the buffer grows as the longer text is
        // appended.
        StringBuffer str = new StringBuffer(20);
        str.append("to-offnormal=");
        // Each test masks one bit and compares the result with the mask itself, so it is true
        // exactly when that bit is set. Concatenating with "" turns the boolean into "true" or
        // "false".
        str.append("" + ((1 & bits[0]) == 1));
        str.append(", ");
        str.append("to-fault=");
        str.append("" + ((2 & bits[0]) == 2));
        str.append(", ");
        str.append("to-normal=");
        str.append("" + ((4 & bits[0]) == 4));
        return str.toString();
    }

    /**
     * Names device status codes 0..4. The fallback "???" leaves out the number, so every unlisted
     * status looks the same.
     */
    public static String tsDeviceStatus (int status)
    {
        switch (status)
        {
            case 0:  return "operational";
            case 1:  return "operational-read-only";
            case 2:  return "download-required";
            case 3:  return "download-in-progress";
            case 4:  return "non-operational";
            default: return "???";
        }
    }

    /**
     * Names unit codes. Codes 0..114 and 122..141 have cases. Codes 115..121, values above 141 and
     * negative values all return a bare "???" with no number, so a trace cannot tell them apart.
     */
    public static String tsUnits (int units)
    {
        switch (units)
        {
            case 0:     return "square_meters";
            case 1:     return "square_feet";
            case 2:     return "milliamperes";
            case 3:     return "amperes";
            case 4:     return "ohms";
            case 5:     return "volts";
            case 6:     return "kilovolts";
            case 7:     return "megavolts";
            case 8:     return "volt_amperes";
            case 9:     return "kilovolt_amperes";
            case 10:    return "megavolt_amperes";
            case 11:    return "volt_amperes_reactive";
            case 12:    return "kilovolt_amperes_reactive";
            case 13:    return "megavolt_amperes_reactive";
            case 14:    return "degrees_phase";
            case 15:    return "power_factor";
            case 16:    return "joules";
            case 17:    return "kilojoules";
            case 18:    return "watt_hours";
            case 19:    return "kilowatt_hours";
            case 20:    return "btus";
            case 21:    return "therms";
            case 22:    return "ton_hours";
            case 23:    return "joules_per_kilogram_dry_air";
            case 24:    return "btus_per_pound_dry_air";
            case 25:    return "cycles_per_hour";
            case 26:    return "cycles_per_minute";
            case 27:    return "hertz";
            case 28:    return "grams_of_water_per_kilogram_dry_air";
            case 29:    return "percent_relative_humidity";
            case 30:    return "millimeters";
            case 31:    return "meters";
            case 32:    return "inches";
            case 33:    return "feet";
            case 34:    return "watts_per_square_foot";
            case 35:    return "watts_per_square_meter";
            case 36:    return "lumens";
            case 37:    return "luxes";
            case 38:    return "foot_candles";
            case 39:    return "kilograms";
            case 40:    return "pounds_mass";
            case 41:    return "tons";
            case 42:    return "kilograms_per_second";
            case 43:    return "kilograms_per_minute";
            case 44:    return "kilograms_per_hour";
            case 45:    return "pounds_mass_per_minute";
            case 46:    return "pounds_mass_per_hour";
            case 47:    return "watts";
            case 48:    return "kilowatts";
            case 49:    return "megawatts";
            case 50:    return "btus_per_hour";
            case 51:    return "horsepower";
            case 52:    return "tons_refrigeration";
            case 53:    return "pascals";
            case 54:    return "kilopascals";
            case 55:    return "bars";
            case 56:    return "pounds_force_per_square_inch";
            case 57:    return "centimeters_of_water";
            case 58:    return "inches_of_water";
            case 59:    return "millimeters_of_mercury";
            case 60:    return "centimeters_of_mercury";
            case 61:    return "inches_of_mercury";
            case 62:    return "degrees_celsius";
            case 63:    return "degrees_kelvin";
            case 64:    return "degrees_fahrenheit";
            case 65:    return "degree_days_celsius";
            case 66:    return "degree_days_fahrenheit";
            case 67:    return "years";
            case 68:    return "months";
            case 69:    return "weeks";
            case 70:    return "days";
            case 71:    return "hours";
            case 72:    return "minutes";
            case 73:    return "seconds";
            case 74:    return "meters_per_second";
            case 75:    return "kilometers_per_hour";
            case 76:    return "feet_per_second";
            case 77:    return "feet_per_minute";
            case 78:    return "miles_per_hour";
            case 79:    return "cubic_feet";
            case 80:    return "cubic_meters";
            case 81:    return "imperial_gallons";
            case 82:    return "liters";
            case 83:    return "us_gallons";
            case 84:    return "cubic_feet_per_minute";
            case 85:    return "cubic_meters_per_second";
            case 86:    return "imperial_gallons_per_minute";
            case 87:    return "liters_per_second";
            case 88:    return "liters_per_minute";
            case 89:    return "us_gallons_per_minute";
            case 90:    return "degrees_angular";
            case 91:    return "degrees_celsius_per_hour";
            case 92:    return "degrees_celsius_per_minute";
            case 93:    return "degrees_fahrenheit_per_hour";
            case 94:    return "degrees_fahrenheit_per_minute";
            case 95:    return "no_units";
            case 96:    return "parts_per_million";
            case 97:    return "parts_per_billion";
            case 98:    return "percent";
            case 99:    return "percent_per_second";
            case 100:   return "per_minute";
            case 101:   return "per_second";
            case 102:   return "psi_per_degree_fahrenheit";
            case 103:   return "radians";
            case 104:   return "revolutions_per_minute";
            case 105:   return "currency1";
            case 106:   return "currency2";
            case 107:   return "currency3";
            case 108:   return "currency4";
            case 109:   return "currency5";
            case 110:   return "currency6";
            case 111:   return "currency7";
            case 112:   return "currency8";
            case 113:   return "currency9";
            case 114:   return "currency10";
            case 122:   return "kilohms";
            case 123:   return "megohms";
            case 124:   return "millivolts";
            case 125:   return "kilojoules_per_kilogram";
            case 126:   return "megajoules";
            case 127:   return "joules_per_degree_kelvin";
            case 128:   return "joules_per_kilogram_degree_kelvin";
            case 129:   return "kilohertz";
            case 130:   return "megahertz";
            case 131:   return "per_hour";
            case 132:   return "milliwatts";
            case 133:   return "hectopascals";
            case 134:   return "millibars";
            case 135:   return "cubic_meters_per_hour";
            case 136:   return "liters_per_hour";
            case 137:   return "kilowatt_hours_per_square_meter";
            case 138:   return "kilowatt_hours_per_square_foot";
            case 139:   return "megajoules_per_square_meter";
            case 140:   return "megajoules_per_square_foot";
            case 141:   return "watts_per_square_meter_degree_kelvin";
            default:    return "???";
        }
    }

    /**
     * Describes an element of a float array using three index cases. Index 0 asks for the length,
     * -1 for the whole array, and 1..length for one element counted from 1. With a three-element
     * array, index 0 gives "(length=3)", index 2 gives array[1] as text, and 4 or -2 give
     * "(invalid index)". For -1 only the placeholder "(entire array)" is returned, not the values.
     */
    public static String tsRealArray (float[] array, int index)
    {
        // Any index other than -1 reads array.length first, so a null array throws
        // NullPointerException there.
        if (index == 0) return "(length=" + array.length + ")";
        if (index == -1) return "(entire array)";
        // The range test runs only after 0 and -1 are handled, and index - 1 converts the
        // one-based index to a Java position. Index 1 therefore reads array[0], and index
        // array.length reads the last element.
        if (index >= 1 && index <= array.length)
            return "" + array[index - 1];
        return "(invalid index)";
    }

    /**
     * Uses the same index convention as tsRealArray, except that index -1 lists every byte instead
     * of returning a placeholder.
     */
    public static String tsByteArray (byte[] array, int index)
    {
        if (index == 0) return "(length=" + array.length + ")";
        // Each byte goes through CJIO.toHex with a second argument of 2 and gets a leading space.
        // The listing therefore starts with a space when the array has elements, and is an empty
        // string when it has none.
        if (index == -1)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; i++)
            {
                sb.append(" " + CJIO.toHex(array[i], 2));
            }
            return sb.toString();
        }
        // One-based like tsRealArray: index 1 formats array[0]. Any index outside 1..length, other
        // than 0 and -1, falls through to "(invalid index)".
        if (index >= 1 && index <= array.length)
            return "" + CJIO.toHex(array[index - 1], 2);
        return "(invalid index)";
    }

    /**
     * Stores a name for the calling thread in the shared table, replacing any earlier name that
     * thread had. Hashtable.put throws NullPointerException if the name is null.
     */
    public static void registerThreadName (String s) {
        threadNames.put(Thread.currentThread(), s);
    }

    /**
     * Returns the name registerThreadName stored for the calling thread. A thread that never
     * registered gets null, because Hashtable.get returns null for a missing key.
     */
    public static String getThreadname () {
        // The cast is needed because the raw Hashtable returns Object. Only Strings are put into
        // the table, by registerThreadName.
        return (String)threadNames.get(Thread.currentThread());
    }

    /**
     * Reverses tsPropid. Each test is an independent equality check on unique strings, so the
     * order of the checks changes only how many comparisons run, not the answer. event-parameters
     * (83) and notification-class (17) sit out of numeric order with no effect on the result.
     */
    public static int fsPropName (String propName) {
        // Lower-casing first makes the match case-insensitive, so "Present-Value" and
        // "PRESENT-VALUE" both return 85. A null argument throws NullPointerException here, before
        // any comparison.
        propName = propName.toLowerCase();
        if (propName.equals("acked-transitions")) return 0;
        if (propName.equals("ack-required")) return 1;
        if (propName.equals("action")) return 2;
        if (propName.equals("action-text")) return 3;
        if (propName.equals("active-text")) return 4;
        if (propName.equals("active-vt-sessions")) return 5;
        if (propName.equals("alarm-value")) return 6;
        if (propName.equals("alarm-values")) return 7;
        if (propName.equals("all")) return 8;
        if (propName.equals("all-writes-successful")) return 9;
        if (propName.equals("apdu-segment-timeout")) return 10;
        if (propName.equals("apdu-timeout")) return 11;
        if (propName.equals("application-software-version")) return 12;
        if (propName.equals("archive")) return 13;
        if (propName.equals("bias")) return 14;
        if (propName.equals("change-of-state-count")) return 15;
        if (propName.equals("change-of-state-time")) return 16;
        if (propName.equals("controlled-variable-reference")) return 19;
        if (propName.equals("controlled-variable-units")) return 20;
        if (propName.equals("controlled-variable-value")) return 21;
        if (propName.equals("cov-increment")) return 22;
        if (propName.equals("date-list")) return 23;
        if (propName.equals("daylight-savings-status")) return 24;
        if (propName.equals("deadband")) return 25;
        if (propName.equals("derivative-constant")) return 26;
        if (propName.equals("derivative-constant-units")) return 27;
        if (propName.equals("description")) return 28;
        if (propName.equals("description-of-halt")) return 29;
        if (propName.equals("device-address-binding")) return 30;
        if (propName.equals("device-type")) return 31;
        if (propName.equals("effective-period")) return 32;
        if (propName.equals("elapsed-active-time")) return 33;
        if (propName.equals("error-limit")) return 34;
        if (propName.equals("event-enable")) return 35;
        if (propName.equals("event-state")) return 36;
        if (propName.equals("event-type")) return 37;
        if (propName.equals("event-parameters")) return 83;
        if (propName.equals("exception-schedule")) return 38;
        if (propName.equals("fault-values")) return 39;
        if (propName.equals("feedback-value")) return 40;
        if (propName.equals("file-access-method")) return 41;
        if (propName.equals("file-size")) return 42;
        if (propName.equals("file-type")) return 43;
        if (propName.equals("firmware-revision")) return 44;
        if (propName.equals("high-limit")) return 45;
        if (propName.equals("inactive-text")) return 46;
        if (propName.equals("in-process")) return 47;
        if (propName.equals("instance-of")) return 48;
        if (propName.equals("integral-constant")) return 49;
        if (propName.equals("integral-constant-units")) return 50;
        if (propName.equals("issue-confirmed-notifications")) return 51;
        if (propName.equals("limit-enable")) return 52;
        if (propName.equals("list-of-group-members")) return 53;
        if (propName.equals("list-of-object-property-references")) return 54;
        if (propName.equals("list-of-session-keys")) return 55;
        if (propName.equals("local-date")) return 56;
        if (propName.equals("local-time")) return 57;
        if (propName.equals("location")) return 58;
        if (propName.equals("low-limit")) return 59;
        if (propName.equals("manipulated-variable-reference")) return 60;
        if (propName.equals("maximum-output")) return 61;
        if (propName.equals("max-apdu-length-accepted")) return 62;
        if (propName.equals("max-info-frames")) return 63;
        if (propName.equals("max-master")) return 64;
        if (propName.equals("max-pres-value")) return 65;
        if (propName.equals("minimum-off-time")) return 66;
        if (propName.equals("minimum-on-time")) return 67;
        if (propName.equals("minimum-output")) return 68;
        if (propName.equals("min-pres-value")) return 69;
        if (propName.equals("model-name")) return 70;
        if (propName.equals("modification-date")) return 71;
        if (propName.equals("notification-class")) return 17;
        if (propName.equals("notify-type")) return 72;
        if (propName.equals("number-of-apdu-retries")) return 73;
        if (propName.equals("number-of-states")) return 74;
        if (propName.equals("object-identifier")) return 75;
        if (propName.equals("object-list")) return 76;
        if (propName.equals("object-name")) return 77;
        if (propName.equals("object-property-reference")) return 78;
        if (propName.equals("object-type")) return 79;
        if (propName.equals("optional")) return 80;
        if (propName.equals("out-of-service")) return 81;
        if (propName.equals("output-units")) return 82;
        if (propName.equals("polarity")) return 84;
        if (propName.equals("present-value")) return 85;
        if (propName.equals("priority")) return 86;
        if (propName.equals("priority-array")) return 87;
        if (propName.equals("priority-for-writing")) return 88;
        if (propName.equals("process-identifier")) return 89;
        if (propName.equals("program-change")) return 90;
        if (propName.equals("program-location")) return 91;
        if (propName.equals("program-state")) return 92;
        if (propName.equals("proportional-constant")) return 93;
        if (propName.equals("proportional-constant-units")) return 94;
        if (propName.equals("protocol-conformance-class")) return 95;
        if (propName.equals("protocol-object-types-supported")) return 96;
        if (propName.equals("protocol-services-supported")) return 97;
        if (propName.equals("protocol-version")) return 98;
        if (propName.equals("read-only")) return 99;
        if (propName.equals("reason-for-halt")) return 100;
        if (propName.equals("recipient")) return 101;
        if (propName.equals("recipient-list")) return 102;
        if (propName.equals("reliability")) return 103;
        if (propName.equals("relinquish-default")) return 104;
        if (propName.equals("required")) return 105;
        if (propName.equals("resolution")) return 106;
        if (propName.equals("segmentation-supported")) return 107;
        if (propName.equals("setpoint")) return 108;
        if (propName.equals("setpoint-reference")) return 109;
        if (propName.equals("state-text")) return 110;
        if (propName.equals("status-flags")) return 111;
        if (propName.equals("system-status")) return 112;
        if (propName.equals("time-delay")) return 113;
        if (propName.equals("time-of-active-time-reset")) return 114;
        if (propName.equals("time-of-state-count-reset")) return 115;
        if (propName.equals("time-synchronization-recipients")) return 116;
        if (propName.equals("units")) return 117;
        if (propName.equals("update-interval")) return 118;
        if (propName.equals("utc-offset")) return 119;
        if (propName.equals("vendor-identifier")) return 120;
        if (propName.equals("vendor-name")) return 121;
        if (propName.equals("vt-classes-supported")) return 122;
        if (propName.equals("weekly-schedule")) return 123;
        if (propName.equals("attempted-samples")) return 124;
        if (propName.equals("average-value")) return 125;
        if (propName.equals("buffer-size")) return 126;
        if (propName.equals("client-cov-increment")) return 127;
        if (propName.equals("cov-resubscription-interval")) return 128;
        if (propName.equals("current-notify-time")) return 129;
        if (propName.equals("event-time-stamps")) return 130;
        if (propName.equals("log-buffer")) return 131;
        if (propName.equals("log-device-object-property")) return 132;
        if (propName.equals("log-enable")) return 133;
        if (propName.equals("log-interval")) return 134;
        if (propName.equals("maximum-value")) return 135;
        if (propName.equals("minimum-value")) return 136;
        if (propName.equals("notification-threshold")) return 137;
        if (propName.equals("previous-notify-time")) return 138;
        if (propName.equals("protocol-revision")) return 139;
        if (propName.equals("records-since-notification")) return 140;
        if (propName.equals("record-count")) return 141;
        if (propName.equals("start-time")) return 142;
        if (propName.equals("stop-time")) return 143;
        if (propName.equals("stop-when-full")) return 144;
        if (propName.equals("total-record-count")) return 145;
        if (propName.equals("valid-samples")) return 146;
        if (propName.equals("windows-interval")) return 147;
        if (propName.equals("window-samples")) return 148;
        if (propName.equals("maximum-value-timestamp")) return 149;
        if (propName.equals("minimum-value-timestamp")) return 150;
        if (propName.equals("variance-value")) return 151;
        if (propName.equals("active-cov-subscriptions")) return 152;
        if (propName.equals("backup-failure-timeout")) return 153;
        if (propName.equals("configuration-files")) return 154;
        if (propName.equals("database-revision")) return 155;
        if (propName.equals("direct-reading")) return 156;
        if (propName.equals("last-restore-time")) return 157;
        if (propName.equals("maintenance-required")) return 158;
        if (propName.equals("member-of")) return 159;
        if (propName.equals("mode")) return 160;
        if (propName.equals("operation-expected")) return 161;
        if (propName.equals("setting")) return 162;
        if (propName.equals("silenced")) return 163;
        if (propName.equals("tracking-value")) return 164;
        if (propName.equals("zone-members")) return 165;
        if (propName.equals("life-safety-alarm-values")) return 166;
        if (propName.equals("max-segments-accepted")) return 167;
        if (propName.equals("profile-name")) return 168;
        // A string that matches no name may still be a decimal number, so "85" returns 85 and
        // "300" returns 300 even though no name exists for 300. Any text that is not a valid int,
        // such as "presentvalue", lands in the catch and returns -1.
        try {
            return Integer.parseInt(propName);
        }
        catch (Exception e) {
            return -1;
        }
    }
}
