/*
 * Resolves the field codes embedded in alarm and event message text into display strings for one
 * event record. A class-load step fills static lookup tables that map lower-cased code names,
 * current names and obsolete aliases alike, to the integer constants declared below.
 * parseFieldCode splits a code's text into a name, an optional ':options' part, '%T:style' format
 * pairs and any unparsed tail. getValue then dispatches on the constant to a resolver, which reads
 * the record, the event-values node tree, the alarm source node or the session, and applies the
 * formatters in order. Failures come back inline as error text rather than as exceptions.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is one parsed field code, and its setters mutate it in place. The name tables and
 * the alert-text cache are static and shared by every instance.
 */
public class EventFieldCode {
	
	private static final CJTrace trace = new CJTrace(EventFieldCode.class);
	
    /**
     * These numbers are the values stored in definedFieldCodes and the labels switched on in
     * getValueHelper. They are not contiguous, so a new code needs an unused number, a map entry
     * in initializeEventFieldCodes and a matching case.
     */
    public static final int RECORD_TYPE = 1;
    public static final int OBJECT_ID = 2;
    public static final int DEVICE_ID = 3;
    public static final int PROGRAM_ID = 4;
    public static final int SOURCE = 5;
    public static final int EQUIPMENT = 6;
    public static final int DEVICE = 7;
    public static final int SITE = 8;
    public static final int GENERATION_TIME = 10;
    public static final int RECEIVE_TIME = 11;
    public static final int RETURN_TIME = 12;
    public static final int ACKNOWLEDGE_TIME = 13;
    public static final int INCIDENT_CLOSED_TIME = 14;
    public static final int ALARM_TYPE = 15;
    public static final int FROM_STATE = 20;
    public static final int TO_STATE = 21;
    public static final int FIELD_MESSAGE = 22;
    public static final int LOCATION_PATH = 23;
    public static final int REFERENCE_PATH = 24;
    public static final int ALARM_CATEGORY = 30;
    public static final int ALARM_TEMPLATE = 31;
    public static final int ACKNOWLEDGE_OPERATOR = 32;
    public static final int GENERATION_OPERATOR = 33;
    public static final int MESSAGE_TEXT = 40;
    public static final int MESSAGE_DETAILS = 41;
    public static final int MESSAGE_PREFIX = 42;
    public static final int SHORT_MESSAGE = 43;
    public static final int LONG_MESSAGE = 44;
    public static final int ALARM_VALUE = 50;
    public static final int EXCEEDING_VALUE = 51;
    public static final int DEADBAND = 52;
    public static final int EXCEEDED_LIMIT = 53;
    public static final int IN_ALARM = 54;
    public static final int FAULT = 55;
    public static final int OVERRIDDEN = 56;
    public static final int OUT_OF_SERVICE = 57;
    public static final int NEW_VALUE = 60;
    public static final int COMMAND_VALUE = 61;
    public static final int FEEDBACK_VALUE = 62;
    public static final int REFERENCED_BITSTRING = 63;
    public static final int NEW_STATE = 64;
    public static final int REFERENCE_VALUE = 65;
    public static final int SETPOINT_VALUE = 66;
    public static final int ERROR_LIMIT = 67;
    public static final int LATCHED_DATA_ANALOG = 68;
    public static final int LATCHED_DATA_DIGITAL = 69;
    public static final int DELETION_TIME = 70;
    public static final int DELETION_OPERATOR = 71;
    public static final int SYSTEM_DIR = 72;
    public static final int ALERT_TEXT = 73;
    public static final int CHARACTER = 74;
    /**
     * These are the error keys that getErrorMsg puts in front of the code text. For example, a bad
     * character option yields "FORMAT ERROR for $c:abc$".
     */
    private static final String FORMAT_ERROR = "FORMAT ERROR";
    private static final String WRONG_RECORD_TYPE = "WRONG RECORD TYPE";
    private static final String WRONG_ALARM_TYPE = "WRONG ALARM TYPE";
    private static final String OUT_OF_RANGE_ERROR = "OUT OF RANGE ERROR";
    private static final String UNKNOWN_ALARM_VALUES = "UNKNOWN ALARM VALUES";
    private static final String ALARM_NOT_DELETED = "ALARM NOT DELETED";
    private static final String UNKNOWN_FIELD_CODE = "UNKNOWN FIELD CODE";
    private static final String ERROR = "ERROR";
    private static final String PARSE_ERROR = "PARSE ERROR";
    /**
     * Matches a '$', then any run of non-'$' characters, then a '$'. An empty "$$" also matches.
     */
    private static final Pattern fieldCodePattern = Pattern.compile("\\$[^\\$]*\\$");
    /**
     * Matches only codes whose body begins with "message_" or "alerttext", options included. Group
     * 1 is the body without its dollar signs.
     */
    private static final Pattern recursibleFCPattern = Pattern.compile("\\$(message_[^\\$]*|alerttext[^\\$]*)\\$");
    /**
     * The cached alert-text table. It stays null until getLatestAlertProperties first loads it,
     * and the same object is reused on every reload.
     */
    private static Properties alertProperties;
    /**
     * Holds the clock time of the last successful load, which is compared with the file's
     * modification time. Its starting value of zero forces the first load.
     */
    private static long apLastModifiedTime;
    /**
     * A TreeMap, so getDefinedFieldCodes and getDefinedEventCodes see the names in alphabetical
     * order.
     */
    private static Map definedFieldCodes;
    /**
     * Aliases that resolve to the same constants as current names. parseFieldCode and
     * getFieldCodeConstant accept them, but they never appear in the defined-code listings.
     */
    private static Map obsoleteFieldCodes;
    /**
     * Names whose resolved text can itself contain field codes. isRecursible checks this set.
     */
    private static Set recursibleFieldCodes;
    /**
     * parseFieldCode stores this lower-cased, but setName stores it exactly as given.
     */
    private String name = "";
    /**
     * The text after ':' up to the first '%'. It is an empty string when the code has no options.
     */
    private String options = "";
    /**
     * Each element is a String[2] holding the format letter and the style text. Until a format is
     * parsed, this holds the shared empty-list sentinel.
     */
    private List formats;
    /**
     * Set only when parsing stopped before the end of the input; getValue then appends a PARSE
     * ERROR naming this text.
     */
    private String unparsedString;
    /**
     * When true, getRecordTime produces database timestamp text instead of user-formatted dates.
     */
    private boolean dbInsertFormat;


    /**
     * The maps are created here, before initializeEventFieldCodes fills them, because their
     * declarations assign nothing. The filling happens only once, at class load.
     */
    static
    {
        definedFieldCodes = new TreeMap();
        obsoleteFieldCodes = new TreeMap();
        recursibleFieldCodes = new HashSet();
        apLastModifiedTime = 0L;
        initializeEventFieldCodes();
    }

    /**
     * The name is not lower-cased here. Lookups by constant still work because
     * getFieldCodeConstant lower-cases, but isRecursible matches the exact string.
     */
    public void setName(String newName)
    {
        name = newName;
    }

    public void setOptions(String newOptions)
    {
        options = newOptions;
    }

    /**
     * The elements must be String[2] arrays, because getValue casts each one that way.
     */
    public void setFormats(List newFormats)
    {
        formats = newFormats;
    }

    public void setDbInsertFormat(boolean val)
    {
        dbInsertFormat = val;
    }

    public boolean hasFormatting()
    {
        return formats.size() > 0;
    }

    public boolean getDbInsertFormat()
    {
        return dbInsertFormat;
    }

    /**
     * True only for message_text, message_prefix and message_details, and for alerttext when the
     * CMnet protocol was supported at class load. Obsolete aliases never count.
     */
    public boolean isRecursible()
    {
        return recursibleFieldCodes.contains(name);
    }

    /**
     * Replaces every "$message_…$" or "$alerttext…$" span with a bracketed error that names the
     * body. For example, "A $message_text$ B" becomes "A [ERROR: Field Code "message_text" …] B".
     * The inserted text has no '$', so a later expansion pass finds nothing left to resolve there.
     * A null value returns null, and this method reads no instance state.
     */
    public String removeRecusiveFieldCodes(String value)
    {
        if(value != null)
        {
            java.util.regex.Matcher m = recursibleFCPattern.matcher(value);
            value = m.replaceAll("[ERROR: Field Code \"$1\" cannot be resolved in this context due to recursion error]");
        }
        return value;
    }

    /**
     * Shares Collections.EMPTY_LIST rather than allocating a list. parseFieldCode detects that
     * sentinel by identity.
     */
    public EventFieldCode()
    {
        formats = Collections.EMPTY_LIST;
    }

    /**
     * A cursor over one code's text. Call getFieldCode first, then getOptions, then getNextFormat
     * until it returns null, and finally isComplete or getRemainder. After the first step, each
     * match is anchored at nextPos by running lookingAt on the remaining substring.
     */
    private static class Parser
    {

        /**
         * Matches one or more characters that are neither ':' nor '%'.
         */
        private static final Pattern parseFieldCode = Pattern.compile("[^:%]+");
        /**
         * Options run from ':' to the next '%', so they may contain more colons; ":a:b" yields
         * "a:b".
         */
        private static final Pattern parseOptions = Pattern.compile(":([^%]+)");
        /**
         * A format is '%', one of the letters N, D, C, L or R, then ':', then style text up to the
         * next '%'.
         */
        private static final Pattern parseFormat = Pattern.compile("%([NDCLR]):([^%]+)");
        private int nextPos;
        private String inputStr;

        public Parser(String inputStr)
        {
            this.inputStr = inputStr;
            nextPos = 0;
        }

        /**
         * Always matches from position 0, not from nextPos. It returns null for empty input or for
         * input that starts with ':' or '%'.
         */
        public String getFieldCode()
        {
            Matcher matcherFieldCode = parseFieldCode.matcher(inputStr);
            if(!matcherFieldCode.lookingAt())
                return null;
            nextPos = matcherFieldCode.end();
            return matcherFieldCode.group();
        }

        /**
         * The match end is measured within the substring, so it is added to nextPos rather than
         * assigned.
         */
        public String getOptions()
        {
            Matcher matcherParseOptions = parseOptions.matcher(inputStr.substring(nextPos));
            if(!matcherParseOptions.lookingAt())
            {
                return null;
            } else
            {
                nextPos += matcherParseOptions.end();
                return matcherParseOptions.group(1);
            }
        }

        /**
         * Returns {letter, style} and advances past it. A malformed piece such as "%Q:x" returns
         * null, which leaves that piece as the unparsed remainder.
         */
        public String[] getNextFormat()
        {
            Matcher matcherFormat = parseFormat.matcher(inputStr.substring(nextPos));
            if(!matcherFormat.lookingAt())
            {
                return null;
            } else
            {
                String rval[] = new String[2];
                rval[0] = matcherFormat.group(1);
                rval[1] = matcherFormat.group(2);
                nextPos += matcherFormat.end();
                return rval;
            }
        }

        /**
         * True when every character has been consumed, which parseFieldCode uses to decide whether
         * a remainder is recorded.
         */
        public boolean isComplete()
        {
            return nextPos == inputStr.length();
        }

        public String getRemainder()
        {
            return inputStr.substring(nextPos);
        }

    }


    /**
     * Returns null when there is no name or the name is in neither table, including CMnet-only
     * names that were not registered. For example, "Generation_Time%D:short" becomes name
     * "generation_time", options "" and formats [["D","short"]]. "alarm_value:foo%Q:x" keeps
     * options "foo" and leaves "%Q:x" as unparsed text.
     */
    public static EventFieldCode parseFieldCode(String fieldCodeText)
    {
        Parser p = new Parser(fieldCodeText);
        String name = p.getFieldCode();
        if(name == null)
            return null;
        // Lower-casing makes the table lookup and the stored name case-insensitive.
        name = name.toLowerCase();
        if(!definedFieldCodes.containsKey(name) && !obsoleteFieldCodes.containsKey(name))
            return null;
        EventFieldCode fc = new EventFieldCode();
        fc.name = name;
        String opt = p.getOptions();
        fc.options = opt == null ? "" : opt;
        do
        {
            String fmt[] = p.getNextFormat();
            if(fmt == null)
                break;
            // The sentinel list cannot be modified, so a real list must replace it before the
            // first add.
            if(fc.formats == Collections.EMPTY_LIST)
                fc.formats = new ArrayList();
            fc.formats.add(fmt);
        } while(true);
        // Leftover text does not make the parse fail. It is kept here, and getValue reports it
        // after resolving the value.
        if(!p.isComplete())
            fc.unparsedString = p.getRemainder();
        return fc;
    }

    /**
     * Scans the current names only, never the obsolete aliases, and returns an instance with a
     * name but no options or formats. A constant whose name was not registered, such as
     * LATCHED_DATA_ANALOG without CMnet support, throws IllegalArgumentException.
     */
    public static EventFieldCode getFieldCode(int fieldCodeConstant)
    {
        EventFieldCode fieldCode;
        for(Iterator it = definedFieldCodes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            Integer key = (Integer)entry.getValue();
            if(key.intValue() != fieldCodeConstant)
                continue;
            fieldCode = new EventFieldCode();
            fieldCode.setName((String)entry.getKey());
            return fieldCode;
        }

        throw new IllegalArgumentException("Undefined field code constant:" + fieldCodeConstant);
    }

    /**
     * Checks the current names first, then the aliases, after lower-casing. For example,
     * "Event_Value" gives ALARM_VALUE (50). An unknown name throws IllegalArgumentException, which
     * getValueHelper catches.
     */
    public static int getFieldCodeConstant(String fieldCode)
    {
        Integer fcConst = (Integer)definedFieldCodes.get(fieldCode.toLowerCase());
        if(fcConst != null)
            return fcConst.intValue();
        fcConst = (Integer)obsoleteFieldCodes.get(fieldCode.toLowerCase());
        if(fcConst != null)
            return fcConst.intValue();
        else
            throw new IllegalArgumentException("Undefined field code :" + fieldCode);
    }

    /**
     * Returns the TreeMap's key view in alphabetical order. It excludes the obsolete aliases, and
     * changes to the view reach the shared map.
     */
    public static Set getDefinedFieldCodes()
    {
        return definedFieldCodes.keySet();
    }

    /**
     * Wraps each current name in dollar signs for listing. The two latched codes get the option
     * ":1", because getLatchedDataValue rejects an empty option.
     */
    public static Set getDefinedEventCodes()
    {
        Set eventCodes = new TreeSet();

        Object evtCode;
        for(Iterator it = definedFieldCodes.keySet().iterator(); it.hasNext(); )
        {
            evtCode = it.next();
            if(evtCode.toString().equals("latched_data_analog"))
            {
                eventCodes.add("$latched_data_analog:1$");
                continue;
            }
            if(evtCode.toString().equals("latched_data_digital"))
            {
                eventCodes.add("$latched_data_digital:1$");
                continue;
            }
            eventCodes.add("$" + evtCode + "$");
        }

        return eventCodes;
    }

    /**
     * Wraps the name the same way getDefinedEventCodes does, with the same ":1" rule. The name is
     * not checked against the tables.
     */
    public static String getEventCode(String fieldCode)
    {
        if(fieldCode.equals("latched_data_analog"))
            return "$latched_data_analog:1$";
        if(fieldCode.equals("latched_data_digital"))
            return "$latched_data_digital:1$";
        else
            return "$" + fieldCode + "$";
    }

    /**
     * Rebuilds only "$name$" or "$name:options$" and leaves out formats and unparsed text. For
     * example, name "location_path" with options "3" gives "$location_path:3$". Every error
     * message embeds this text.
     */
    public String toString()
    {
        String fullFieldCode;
        if(options.length() == 0)
            fullFieldCode = name;
        else
            fullFieldCode = name + ":" + options;
        return "$" + fullFieldCode + "$";
    }

    /**
     * Lower-cases only the '$…$' spans, options included, and copies the text between them
     * unchanged. For example, "Value $Alarm_Value$ at $SITE$" becomes "Value $alarm_value$ at
     * $site$". A lone '$' with no partner is left as it is, and text with no match is returned as
     * the same object.
     */
    public static String smushFieldCodesToLowerCase(String text)
    {
        java.util.regex.Matcher m = fieldCodePattern.matcher(text);
        if(m.find())
        {
            char textChars[] = text.toCharArray();
            StringBuffer sb = new StringBuffer(text.length());
            int lastMatchEnd = 0;
            do
            {
                // Copies the plain text between the previous match and this one.
                if(m.start() > lastMatchEnd)
                    sb.append(textChars, lastMatchEnd, m.start() - lastMatchEnd);
                sb.append(m.group().toLowerCase());
                lastMatchEnd = m.end();
            } while(m.find());
            // Appends whatever follows the last match.
            sb.append(textChars, lastMatchEnd, textChars.length - lastMatchEnd);
            return sb.toString();
        } else
        {
            return text;
        }
    }

    private String getErrorMsg(String key)
    {
        return getErrorMsg(key, null);
    }

    /**
     * Builds "KEY for $name:options$", then adds " - msg" when a detail is given.
     */
    private String getErrorMsg(String key, String msg)
    {
        String errorMsg = key + " for " + toString();
        if(msg != null)
            errorMsg = errorMsg + " - " + msg;
        return errorMsg;
    }

    /**
     * Names both record types through CoreEventRecord so the error shows what was found and what
     * the field code needs.
     */
    private String getRecordTypeError(int currentType, int expectedType)
    {
        String msg = "current record type:" + CoreEventRecord.getRecordTypeString(currentType) + ", expected record type: " + CoreEventRecord.getRecordTypeString(expectedType);
        return getErrorMsg("WRONG RECORD TYPE", msg);
    }

    private String getEventTypeError(int currentType, int expectedType)
    {
        String msg = "current alarm type:" + CoreEventRecord.getEventTypeString(currentType) + ", expected alarm type: " + CoreEventRecord.getEventTypeString(expectedType);
        return getErrorMsg("WRONG ALARM TYPE", msg);
    }

    /**
     * Fills the name tables once, at class load. "rtn_time" maps to RETURN_TIME and "c" maps to
     * CHARACTER. Each current name has its own constant, which is why getFieldCode's scan finds
     * exactly one name per registered constant.
     */
    private static void initializeEventFieldCodes()
    {
        definedFieldCodes.put("record_type", new Integer(RECORD_TYPE));
        definedFieldCodes.put("object_id", new Integer(OBJECT_ID));
        definedFieldCodes.put("device_id", new Integer(DEVICE_ID));
        definedFieldCodes.put("program_id", new Integer(PROGRAM_ID));
        definedFieldCodes.put("generation_time", new Integer(GENERATION_TIME));
        definedFieldCodes.put("receive_time", new Integer(RECEIVE_TIME));
        definedFieldCodes.put("rtn_time", new Integer(RETURN_TIME));
        definedFieldCodes.put("acknowledge_time", new Integer(ACKNOWLEDGE_TIME));
        definedFieldCodes.put("incident_closed_time", new Integer(INCIDENT_CLOSED_TIME));
        definedFieldCodes.put("alarm_type", new Integer(ALARM_TYPE));
        definedFieldCodes.put("from_state", new Integer(FROM_STATE));
        definedFieldCodes.put("to_state", new Integer(TO_STATE));
        definedFieldCodes.put("field_message", new Integer(FIELD_MESSAGE));
        definedFieldCodes.put("location_path", new Integer(LOCATION_PATH));
        definedFieldCodes.put("reference_path", new Integer(REFERENCE_PATH));
        definedFieldCodes.put("alarm_category", new Integer(ALARM_CATEGORY));
        definedFieldCodes.put("alarm_template", new Integer(ALARM_TEMPLATE));
        definedFieldCodes.put("acknowledge_operator", new Integer(ACKNOWLEDGE_OPERATOR));
        definedFieldCodes.put("generation_operator", new Integer(GENERATION_OPERATOR));
        definedFieldCodes.put("source", new Integer(SOURCE));
        definedFieldCodes.put("equipment", new Integer(EQUIPMENT));
        definedFieldCodes.put("device", new Integer(DEVICE));
        definedFieldCodes.put("site", new Integer(SITE));
        definedFieldCodes.put("message_text", new Integer(MESSAGE_TEXT));
        definedFieldCodes.put("message_details", new Integer(MESSAGE_DETAILS));
        definedFieldCodes.put("message_prefix", new Integer(MESSAGE_PREFIX));
        definedFieldCodes.put("short_message", new Integer(SHORT_MESSAGE));
        definedFieldCodes.put("long_message", new Integer(LONG_MESSAGE));
        definedFieldCodes.put("alarm_value", new Integer(ALARM_VALUE));
        definedFieldCodes.put("exceeding_value", new Integer(EXCEEDING_VALUE));
        definedFieldCodes.put("deadband", new Integer(DEADBAND));
        definedFieldCodes.put("exceeded_limit", new Integer(EXCEEDED_LIMIT));
        definedFieldCodes.put("in_alarm", new Integer(IN_ALARM));
        definedFieldCodes.put("fault", new Integer(FAULT));
        definedFieldCodes.put("overridden", new Integer(OVERRIDDEN));
        definedFieldCodes.put("out_of_service", new Integer(OUT_OF_SERVICE));
        definedFieldCodes.put("new_value", new Integer(NEW_VALUE));
        definedFieldCodes.put("command_value", new Integer(COMMAND_VALUE));
        definedFieldCodes.put("feedback_value", new Integer(FEEDBACK_VALUE));
        definedFieldCodes.put("referenced_bitstring", new Integer(REFERENCED_BITSTRING));
        definedFieldCodes.put("new_state", new Integer(NEW_STATE));
        definedFieldCodes.put("reference_value", new Integer(REFERENCE_VALUE));
        definedFieldCodes.put("setpoint_value", new Integer(SETPOINT_VALUE));
        definedFieldCodes.put("error_limit", new Integer(ERROR_LIMIT));
        // The latched-data codes exist only when the product supports the CMnet protocol.
        // Otherwise parseFieldCode rejects them and getFieldCode throws for their constants.
        if(CJProduct.doesCMnetProtocol())
        {
            definedFieldCodes.put("latched_data_analog", new Integer(LATCHED_DATA_ANALOG));
            definedFieldCodes.put("latched_data_digital", new Integer(LATCHED_DATA_DIGITAL));
        }
        definedFieldCodes.put("deletion_time", new Integer(DELETION_TIME));
        definedFieldCodes.put("deletion_operator", new Integer(DELETION_OPERATOR));
        definedFieldCodes.put("system_dir", new Integer(SYSTEM_DIR));
        if(CJProduct.doesCMnetProtocol())
            definedFieldCodes.put("alerttext", new Integer(ALERT_TEXT));
        definedFieldCodes.put("c", new Integer(CHARACTER));
        // alerttext is registered, and counted as recursible, only under the same CMnet condition.
        if(CJProduct.doesCMnetProtocol())
            recursibleFieldCodes.add("alerttext");
        recursibleFieldCodes.add("message_text");
        recursibleFieldCodes.add("message_prefix");
        recursibleFieldCodes.add("message_details");
        // The aliases reuse current constants, so resolving an alias gives exactly what resolving
        // its current name gives.
        obsoleteFieldCodes.put("event_value", new Integer(ALARM_VALUE));
        obsoleteFieldCodes.put("event_type", new Integer(ALARM_TYPE));
        obsoleteFieldCodes.put("event_template", new Integer(ALARM_TEMPLATE));
        obsoleteFieldCodes.put("event_category", new Integer(ALARM_CATEGORY));
        obsoleteFieldCodes.put("bacnet_message", new Integer(FIELD_MESSAGE));
        obsoleteFieldCodes.put("short_text", new Integer(SHORT_MESSAGE));
        obsoleteFieldCodes.put("long_text", new Integer(LONG_MESSAGE));
        obsoleteFieldCodes.put("closed_time", new Integer(INCIDENT_CLOSED_TIME));
    }

    /**
     * Resolves the raw value, then applies the formatters in list order, each one's output feeding
     * the next. If a formatter cannot be created, this returns the value so far plus a PARSE
     * ERROR, skips the remaining formats and skips the unparsed-text check. Otherwise any unparsed
     * tail is appended, as in "… PARSE ERROR for $alarm_value:foo$ - could not parse "%Q:x". ".
     */
    public String getValue(CoreDataSession session, CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource)
    {
        String val = getValueHelper(session, eventRecord, eventValues, alarmSource);
        if(formats.size() > 0)
        {
            Iterator iterator = formats.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                String fmtInfo[] = (String[])iterator.next();
                String type = fmtInfo[0];
                String style = fmtInfo[1];
                try
                {
                    FieldCodeFormatter f = FieldCodeFormatter.getFormatter(type, style);
                    val = f.format(val);
                }
                catch(CJException e)
                {
                    return val + " " + getErrorMsg("PARSE ERROR", "\"" + type + ":" + style + "\". " + e.getMessage());
                }
            } while(true);
        }
        if(unparsedString != null)
            return val + " " + getErrorMsg("PARSE ERROR", "could not parse \"" + unparsedString + "\". ");
        else
            return val;
    }

    /**
     * Maps the name to its constant and switches on it; every declared constant has a case. An
     * unknown name throws IllegalArgumentException, which is caught below and yields UNKNOWN FIELD
     * CODE. An IllegalArgumentException thrown by any resolver ends up there as well.
     */
    private String getValueHelper(CoreDataSession session, CoreEventRecord eventRecord, CoreNode eventValues, CoreNode alarmSource)
    {
        try
        {
            int fieldCodeConst = getFieldCodeConstant(name);
            switch(fieldCodeConst)
            {
            case RECORD_TYPE:
                return CoreEventRecord.getRecordTypeString(eventRecord.getRecordType());

            case OBJECT_ID:
                return BACnet.intToString(eventRecord.getObject());

            case DEVICE_ID:
                return BACnet.intToString(eventRecord.getDevice());

            case PROGRAM_ID:
                return getControlProgramID(alarmSource);

            // With options, the record's source path is used as the relative path and the options
            // are evaluated further inside getDisplayName. Without options, the adapter's source
            // name is returned.
            case SOURCE:
                if(options.length() != 0)
                    return getDisplayName(session, eventRecord.getEquipmentDbid(), eventRecord.getSourcePath());
                try
                {
                    EventAdapter adapter = EventAdapter.createAdapter(session,eventRecord);
                    return adapter.getSourceName();
                }
                catch(CoreEventManagerException e)
                {
                    return getErrorMsg("ERROR", "Error formating $source$. " + e.getMessage());
                }

            // These three paths are evaluated from the record's equipment node through
            // evalToExpInfo, and the attribute they name is returned.
            case EQUIPMENT:
                return getDisplayName(session, eventRecord.getEquipmentDbid(), "~equipment.display-name");

            case DEVICE:
                return getDisplayName(session, eventRecord.getEquipmentDbid(), "~device.display-name");

            case SITE:
                return getDisplayName(session, eventRecord.getEquipmentDbid(), "~site.display-name");

            // Every time code goes through getRecordTime, so dbInsertFormat switches all of them
            // at once.
            case GENERATION_TIME:
                return getRecordTime(eventRecord.getGenerationTime(), session.getUserSession());

            case RECEIVE_TIME:
                return getRecordTime(eventRecord.getReceiptTime(), session.getUserSession());

            case RETURN_TIME:
                return getRecordTime(eventRecord.getReturnTime(), session.getUserSession());

            case ACKNOWLEDGE_TIME:
                return getRecordTime(eventRecord.getAckTime(), session.getUserSession());

            case INCIDENT_CLOSED_TIME:
                return getRecordTime(eventRecord.getClosedTime(), session.getUserSession());

            case ALARM_TYPE:
                return CoreEventRecord.getEventTypeString(eventRecord.getEventType());

            case FROM_STATE:
                return CoreEventRecord.getBACnetStateString(eventRecord.getFromState());

            case TO_STATE:
                return CoreEventRecord.getBACnetStateString(eventRecord.getToState());

            case FIELD_MESSAGE:
                return eventRecord.getMessageText();

            case LOCATION_PATH:
                return getLocationPath(session, eventRecord);

            case REFERENCE_PATH:
                return getReferencePath(session, eventRecord.getEquipmentDbid(), eventRecord.getSourcePath());

            case ALARM_CATEGORY:
                return eventRecord.getCategoryDisplayName(session);

            case ALARM_TEMPLATE:
                return eventRecord.getTemplateDisplayName(session);

            // A null relative path makes getDisplayName return the operator node's display name. A
            // dbid of 0 gives "Not valid in this context."
            case ACKNOWLEDGE_OPERATOR:
                return getDisplayName(session, eventRecord.getAckOperatorDbid(), null);

            case GENERATION_OPERATOR:
                return getDisplayName(session, eventRecord.getGenerationOperatorDbid(), null);

            case MESSAGE_TEXT:
                return getDesignerNotes(alarmSource, eventRecord);

            case MESSAGE_DETAILS:
                return getUserNotes(alarmSource, eventRecord);

            case MESSAGE_PREFIX:
                return getUserPrefix(alarmSource, eventRecord);

            case SHORT_MESSAGE:
                return eventRecord.getShortText();

            case LONG_MESSAGE:
                return eventRecord.getLongText();

            // An event type of -1 accepts any event type. The path comes from the options, so a
            // bare $alarm_value$ with no options yields FORMAT ERROR.
            case ALARM_VALUE:
                return getNodeValue(-1, eventRecord, eventValues, options);

            // Event type numbers follow the mapping in getNodeStatusFlags: 0 change_of_bitstring,
            // 1 change_of_state, 2 change_of_value, 3 command_failure, 4 floating_limit and 5
            // out_of_range.
            case EXCEEDING_VALUE:
                return getNodeValue(5, eventRecord, eventValues, "out_of_range/exceeding_value");

            case DEADBAND:
                return getNodeValue(5, eventRecord, eventValues, "out_of_range/deadband");

            case EXCEEDED_LIMIT:
                return getNodeValue(5, eventRecord, eventValues, "out_of_range/exceeded_limit");

            // All four flags share one resolver, which appends the field code's name as the last
            // segment of the path.
            case IN_ALARM:
            case FAULT:
            case OVERRIDDEN:
            case OUT_OF_SERVICE:
                return getNodeStatusFlags(eventRecord, eventValues);

            case NEW_VALUE:
                return getNewValue(eventRecord, eventValues, "change_of_value/new_value");

            case COMMAND_VALUE:
                return getNodeValue(3, eventRecord, eventValues, "command_failure/command_value");

            case FEEDBACK_VALUE:
                return getNodeValue(3, eventRecord, eventValues, "command_failure/feedback_value");

            case REFERENCED_BITSTRING:
                return getBitString(0, eventRecord, eventValues, "change_of_bitstring/reference_bitstring/*");

            case NEW_STATE:
                return getNewState(1, eventRecord, eventValues, "change_of_state/new_state", alarmSource);

            case REFERENCE_VALUE:
                return getNodeValue(4, eventRecord, eventValues, "floating_limit/reference_value");

            case SETPOINT_VALUE:
                return getNodeValue(4, eventRecord, eventValues, "floating_limit/setpoint_value");

            case ERROR_LIMIT:
                return getNodeValue(4, eventRecord, eventValues, "floating_limit/error_limit");

            case LATCHED_DATA_ANALOG:
                return getLatchedDataValue(eventRecord, eventValues, false);

            case LATCHED_DATA_DIGITAL:
                return getLatchedDataValue(eventRecord, eventValues, true);

            // Only deleted alarms have a deletion time; otherwise this returns ALARM NOT DELETED.
            case DELETION_TIME:
                {
                    Date deleteTime = eventRecord.getDelTime();
                    if(deleteTime != null)
                        return getRecordTime(deleteTime, session.getUserSession());
                    else
                        return getErrorMsg("ALARM NOT DELETED");
                }

            case DELETION_OPERATOR:
                {
                    Date delTime = eventRecord.getDelTime();
                    if(delTime != null)
                    {
                        Operator delOperator = eventRecord.getDelOperator();
                        // A deleted alarm with no recorded operator is reported as "System".
                        return delOperator != null ? delOperator.getDisplayName() : "System";
                    } else
                    {
                        return getErrorMsg("ALARM NOT DELETED");
                    }
                }

            case SYSTEM_DIR:
                try
                {
                    String canonicalPath = Core.getSystemDirectory().getCanonicalPath();
                    return canonicalPath;
                }
                catch(IOException ex)
                {
                    if(trace.general)
                        trace.error("Error formatting $system_dir$: ", ex);
                    return getErrorMsg("ERROR", ex.getMessage());
                }

            case ALERT_TEXT:
                return resolveAlertFieldCode(options, alarmSource, eventRecord);

            case CHARACTER:
                return resolveCharacter(options);
            }
        }
        catch(IllegalArgumentException e) { }
        return getErrorMsg("UNKNOWN FIELD CODE");
    }

    /**
     * Empty options give a single space. Otherwise Integer.decode reads decimal, "0x"/"#" hex or
     * leading-zero octal, and the cast keeps the low 16 bits. For example, "0x41" gives 65, which
     * is "A", and 65601 (0x10041) also gives "A". Text that does not parse gives FORMAT ERROR.
     */
    private String resolveCharacter(String options)
    {
        if (options.length() == 0)
        {
            return " ";
        }
        try
        {
            char ch = (char) Integer.decode(options).intValue();
            return Character.toString(ch);
        }
        catch (NumberFormatException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("FORMAT ERROR");
        }
    }

    /**
     * Works in steps. A dbid of 0 or the tree root is an error, and a null path gives the node's
     * own display name. Otherwise relativePath is evaluated; if it names an attribute, that
     * attribute is returned. If not, non-empty options are evaluated from the node reached and
     * return an attribute, a method result or a fresh value. With no options, the display name of
     * the node reached is returned, falling back to its reference name.
     */
    private String getDisplayName(CoreDataSession session, long dbid, String relativePath)
    {
        try
        {
            if(dbid == 0L)
                return getErrorMsg("ERROR", "Not valid in this context.");
            // Wrapping the value in a Long and unwrapping it again gives the same dbid back.
            CoreNode node = session.getNode(new Long(dbid).longValue());
            if(TreeType.isTreeRoot(node))
                return getErrorMsg("ERROR");
            if(relativePath == null)
                return node.getDisplayName();
            CoreNode.ExpInfo expInfo = node.evalToExpInfo(relativePath);
            // An expression that names no node leaves the current node in place for the steps that
            // follow.
            if(expInfo.node != null)
                node = expInfo.node;
            if(expInfo.attribute != null)
                return node.getAttribute(expInfo.attribute, LanguageManager.getSystemLocale());
            // The options are reached only when relativePath did not end in an attribute. SOURCE
            // with options is the caller that gets here.
            if(options.length() != 0)
            {
                expInfo = node.evalToExpInfo(options);
                if(expInfo.node != null)
                    node = expInfo.node;
                if(expInfo.attribute != null)
                    return node.getAttribute(expInfo.attribute, LanguageManager.getSystemLocale());
                if(expInfo.method != null)
                    return node.getMethod(expInfo.method);
                else
                    return uploadValueString(node);
            }
            String displayName = expInfo.node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
            if(displayName == null)
                displayName = expInfo.node.getReferenceName();
            return displayName;
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * An uploaded node is mapped into a second session opened with OPEN_USEFIELD, and
     * makeFresh(WAIT) then reads its value. A communication failure or a session that cannot be
     * opened both give "?". The finally block closes only the session opened here, never the
     * caller's.
     */
    private String uploadValueString(CoreNode node)
    {
        CoreDataSession sessionWithComm = null;
        try
        {
            if(node.getIsUploaded())
            {
                sessionWithComm = CoreDataSession.open(node.getSession().getUserSession(), CoreDataSession.OPEN_USEFIELD);
                node = sessionWithComm.getCorrespondingCoreNode(node);
            }
            try
            {
                node.makeFresh(MakeFreshConstants.WAIT);
            }
            catch(CJException ex)
            {
                if(trace.general)
                    trace.error("comm failed reading " + node.getPath(), ex);
                return "?";
            }
            return node.getValueString();
        }
        catch(CoreDatabaseException ex)
        {
            trace.error("Cannot open session", ex);
            return "?";
        }
        finally
        {
            if(sessionWithComm != null)
                sessionWithComm.close();
        }
    }

    /**
     * A record with no equipment gives the system location's full path. An empty source path gives
     * the equipment's own path; otherwise the path of the node it reaches is returned.
     */
    private String getReferencePath(CoreDataSession session, long eqDbid, String relativePath)
    {
        if(eqDbid == 0L)
            return session.getSystemLocation().getFullPath();
        try
        {
            CoreNode eqNode = session.getNode(new Long(eqDbid).longValue());
            if(relativePath == null || relativePath.length() == 0)
                return eqNode.getFullPath();
            CoreNode alarmSource = eqNode.evalToNode(relativePath);
            return alarmSource.getFullPath();
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * Uses the session's display depth unless the options give one, which is clamped to 1..10. For
     * example, ":0" gives 1, ":25" gives 10 and ":abc" gives FORMAT ERROR. A record with no
     * equipment returns the system location before the options are read, so bad options go
     * unreported in that case.
     */
    private String getLocationPath(CoreDataSession session, CoreEventRecord eventRecord)
    {
        long eqDbid = eventRecord.getEquipmentDbid();
        if(eqDbid == 0L)
            return session.getSystemLocation().getDisplayPath();
        int displayPathDepth = session.getDisplayDepth();
        if(options.length() > 0)
        {
            try
            {
                displayPathDepth = Integer.parseInt(options);
                if(displayPathDepth < 1)
                    displayPathDepth = 1;
                else
                if(displayPathDepth > 10)
                    displayPathDepth = 10;
            }
            catch(NumberFormatException ex)
            {
                if(trace.general)
                    trace.error("Exception: ", ex);
                return getErrorMsg("FORMAT ERROR");
            }
        }
        try
        {
            CoreNode eqNode = session.getNode(new Long(eqDbid).longValue());
            String relativePath = eventRecord.getSourcePath();
            if(relativePath == null || relativePath.length() == 0)
                return eqNode.getDisplayPath(displayPathDepth);
            CoreNode nodePoint = eqNode.evalToNode(relativePath);
            // For S2020 alert and bit records, the text is the parent node's display path, then "
            // / ", then the adapter's source name, instead of the point's own path.
            if(eventRecord.getRecordType() == CoreEventRecord.TYPE_S2020_ALERT || eventRecord.getRecordType() == CoreEventRecord.TYPE_S2020_BIT)
            {
                EventAdapter adapter = EventAdapter.createAdapter(session, eventRecord);
                String source = adapter.getSourceName();

                String parentPath = nodePoint.getParent().getDisplayPath(displayPathDepth);
                return parentPath + " / " + source;
            } else
            {
                return nodePoint.getDisplayPath(displayPathDepth);
            }
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * A null source gives ERROR. Equipment in category 0x80000 gives "site,gateway,module,program"
     * from its CMnet address. Category 256 is tested only after that and gives "device,program".
     * Any other equipment gives "Unknown CP type". A CJException from these lookups becomes ERROR
     * text.
     */
    private String getControlProgramID(CoreNode alarmSource)
    {
        try
        {
            if(alarmSource == null)
                return getErrorMsg("ERROR");
            CoreEquipmentNode eqNode = (CoreEquipmentNode)alarmSource.findMyEquipment();
            if(eqNode.isInCategory(0x80000))
            {
                CmnetAddressInfo info = new CmnetAddressInfo();
                eqNode.getSGMP(info);
                return "" + CJIO.numToString(info.site) + "," + CJIO.numToString(info.gateway) + "," + CJIO.numToString(info.module) + "," + CJIO.numToString(info.program);
            }
            if(eqNode.isInCategory(256))
            {
                CoreHWDevice device = (CoreHWDevice)eqNode.findMyDevice();
                return "" + CJIO.numToString(device.getDeviceNumber()) + "," + CJIO.numToString(eqNode.getProgramNumber());
            } else
            {
                return getErrorMsg("ERROR", "Unknown CP type");
            }
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * In database-insert mode, a missing time becomes the escape text for epoch 0, so the insert
     * always has a timestamp. In display mode, a missing time is an error, and the user's system
     * date format is applied otherwise.
     */
    private String getRecordTime(Date recordTime, UserSession userSession)
    {
        if(dbInsertFormat)
        {
            if(recordTime == null)
                return BaseDB.toTSEscapeFormat(new Date(0L));
            else
                return BaseDB.toTSEscapeFormat(recordTime);
        }
        if(recordTime == null)
            return getErrorMsg("ERROR", "Not valid in this context.");
        else
            return userSession.getSystemDateFormat().format(recordTime);
    }

    /**
     * Checks run in order: the record must be BACnet, the event type must match unless it is -1,
     * values must be present and the path must be non-empty. A path with no '/' is read as a
     * direct child's value string; otherwise the whole expression is evaluated.
     */
    private String getNodeValue(int eventType, CoreEventRecord eventRecord, CoreNode eventValues, String strEvalPath)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_BACNET);
        if(eventType != -1 && eventType != eventRecord.getEventType())
            return getEventTypeError(eventRecord.getEventType(), eventType);
        if(eventValues == null)
            return getErrorMsg("UNKNOWN ALARM VALUES");
        if(strEvalPath.length() == 0)
            return getErrorMsg("FORMAT ERROR");
        try
        {
            if(strEvalPath.indexOf("/") == -1)
                return eventValues.getChild(strEvalPath).getValueString();
            else
                return eventValues.eval(strEvalPath);
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * Builds a path such as "out_of_range/status_flags/fault" from the event type and the code
     * name. For out_of_range only, "true" and "false" become "on" and "off". Other event types,
     * and error text, pass through unchanged.
     */
    private String getNodeStatusFlags(CoreEventRecord eventRecord, CoreNode nodeEventValues)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_BACNET);
        if(nodeEventValues == null)
            return getErrorMsg("UNKNOWN ALARM VALUES");
        String relativePath;
        switch(eventRecord.getEventType())
        {
        case 0:
            relativePath = "change_of_bitstring";
            break;

        case 1:
            relativePath = "change_of_state";
            break;

        case 2:
            relativePath = "change_of_value";
            break;

        case 3:
            relativePath = "command_failure";
            break;

        case 4:
            relativePath = "floating_limit";
            break;

        case 5:
            relativePath = "out_of_range";
            break;

        default:
            return getErrorMsg("WRONG ALARM TYPE");
        }
        relativePath = relativePath + "/status_flags/" + name;
        // Passes -1 because the switch above has already matched the event type.
        String strValue = getNodeValue(-1, eventRecord, nodeEventValues, relativePath);
        if(eventRecord.getEventType() == 5)
        {
            if(strValue.equalsIgnoreCase("true"))
                return "on";
            if(strValue.equalsIgnoreCase("false"))
                return "off";
        }
        return strValue;
    }

    /**
     * Only change_of_value events are accepted. A "changed_bits" child is preferred over
     * "changed_value". Missing values, or a node with neither child, both give UNKNOWN ALARM
     * VALUES.
     */
    private String getNewValue(CoreEventRecord eventRecord, CoreNode nodeEventValues, String strChildPath)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_BACNET);
        if(eventRecord.getEventType() != 2)
            return getEventTypeError(eventRecord.getEventType(), 2);
        if(nodeEventValues != null)
            try
            {
                CoreNode newValueNode = nodeEventValues.evalToNode(strChildPath);
                if(newValueNode.hasChild("changed_bits"))
                    return getBitStringValue(newValueNode.getExpectedChild("changed_bits"), "/*");
                if(newValueNode.hasChild("changed_value"))
                    return newValueNode.getExpectedChild("changed_value").getValueString();
            }
            catch(CoreExpressionException ex)
            {
                if(trace.general)
                    trace.error("Cannot evaluate expression " + strChildPath + " relative to " + nodeEventValues, ex);
                return getErrorMsg("ERROR", ex.getMessage());
            }
        return getErrorMsg("UNKNOWN ALARM VALUES");
    }

    private String getBitString(int eventType, CoreEventRecord eventRecord, CoreNode nodeEventValues, String strChildPath)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_BACNET);
        if(eventType != -1 && eventRecord.getEventType() != eventType)
            return getEventTypeError(eventRecord.getEventType(), eventType);
        if(nodeEventValues != null)
            return getBitStringValue(nodeEventValues, strChildPath);
        else
            return getErrorMsg("UNKNOWN ALARM VALUES");
    }

    /**
     * Concatenates every matched child's value string with no separators, in the order evalToNodes
     * returns them; children "1", "0", "1" give "101". No matches give an empty string.
     */
    private String getBitStringValue(CoreNode parent, String relativePath)
    {
        try
        {
            StringBuffer bitStringBuff = new StringBuffer();
            List bitChildren = parent.evalToNodes(relativePath);
            CoreNode child;
            // The update clause runs after the body assigns child, so each node's value is
            // appended once.
            for(Iterator it = bitChildren.iterator(); it.hasNext(); bitStringBuff.append(child.getValueString()))
                child = (CoreNode)it.next();

            return bitStringBuff.toString();
        }
        catch(CoreExpressionException ex)
        {
            if(trace.general)
                trace.error("getBitString() cannot evaluate expression :\"" + relativePath + "\": ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * The new_state node's value names which child holds the state. That child's value is then
     * looked up under the source's "state_text/". Non-empty state text is returned; otherwise the
     * key is returned. A CJException during this lookup falls back to the child value if it was
     * read, or else to the key. Both eventValues and alarmSource must be non-null.
     */
    private String getNewState(int eventType, CoreEventRecord eventRecord, CoreNode eventValues, String childPath, CoreNode alarmSource)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_BACNET);
        if(eventRecord.getEventType() != eventType)
            return getEventTypeError(eventRecord.getEventType(), eventType);
        if(eventValues != null && alarmSource != null)
            try
            {
                CoreNode newStateNode = eventValues.evalToNode(childPath);
                String key = newStateNode.getValueString();
                String value = null;
                try
                {
                    CoreNode newStateChild = newStateNode.getChild(key);
                    if(trace.verbose)
                        trace.info("Point node: " + alarmSource + ", Node Type: " + alarmSource.getNodeType() + " child BACnetPropertyStates type: " + newStateChild.getSort());
                    value = newStateChild.getValueString();
                    CoreNode stateTextChild = alarmSource.evalToNode("state_text/" + value);
                    String strValue = stateTextChild.getValueString();
                    if(strValue != null && strValue.length() > 0)
                        return strValue;
                    else
                        return key;
                }
                catch(CJException ex1)
                {
                    if(trace.general)
                        trace.error("Key value: " + key, ex1);
                    if(value != null)
                        return value;
                    else
                        return key;
                }
            }
            catch(CoreExpressionException ex)
            {
                if(trace.general)
                    trace.error("Cannot evaluate expression " + childPath + " relative to " + eventValues, ex);
                return getErrorMsg("ERROR", ex.getMessage());
            }
        return getErrorMsg("UNKNOWN ALARM VALUES");
    }

    /**
     * Only S2020 alert records are accepted. The option is a one-based slot from 1 to 10, turned
     * into a zero-based child name. For example, ":3" reads "2/boolean" and gives "ON" or "OFF"
     * for digital, or reads "2/real" and gives Float.toString of it, such as "21.5", for analog.
     */
    private String getLatchedDataValue(CoreEventRecord eventRecord, CoreNode eventValues, boolean isDigital)
    {
        if(eventRecord.getRecordType() != CoreEventRecord.TYPE_S2020_ALERT)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_S2020_ALERT);
        if(eventValues == null)
            return getErrorMsg("UNKNOWN ALARM VALUES");
        if(options.length() == 0)
            return getErrorMsg("FORMAT ERROR");
        int nPos;
        try
        {
            nPos = Integer.parseInt(options);
        }
        catch(NumberFormatException ex)
        {
            if(trace.general)
                trace.error("Exception: ", ex);
            return getErrorMsg("FORMAT ERROR");
        }
        if(nPos < 1 || nPos > 10)
            return getErrorMsg("OUT OF RANGE ERROR");
        // Child nodes are numbered from 0 while the option counts from 1.
        nPos--;
        String strEvalPath = Integer.toString(nPos);
        if(isDigital)
            try
            {
                strEvalPath = strEvalPath + "/boolean";
                if(((CoreBooleanNode)eventValues.evalToNode(strEvalPath)).getValue())
                    return "ON";
                else
                    return "OFF";
            }
            catch(CJException ex)
            {
                if(trace.general)
                    trace.error("Could not get boolean child node! Exception: ", ex);
                return getErrorMsg("ERROR", ex.getMessage());
            }
        try
        {
            strEvalPath = strEvalPath + "/real";
            float fValue = ((CoreRealNode)eventValues.evalToNode(strEvalPath)).getValue();
            return Float.toString(fValue);
        }
        catch(CJException ex)
        {
            if(trace.general)
                trace.error("Could not get real child node! Exception: ", ex);
            return getErrorMsg("ERROR", ex.getMessage());
        }
    }

    /**
     * strText is the code's option text. Any non-BACnet record is accepted. For bit records the
     * alert id comes from the record; otherwise it comes from the alarm source's binding, with
     * spaces replaced by underscores. The property key is "<alertId>.<text>", so id "Low Oil" with
     * option "desc" gives "Low_Oil.desc". Failures return text that embeds the literal
     * $FIELD_MESSAGE$.
     */
    private String resolveAlertFieldCode(String strText, CoreNode alarmSource, CoreEventRecord eventRecord)
    {
        if(eventRecord.getRecordType() == CoreEventRecord.TYPE_BACNET)
            return getRecordTypeError(eventRecord.getRecordType(), CoreEventRecord.TYPE_S2020_ALERT);
        if(alarmSource == null)
            return getErrorMsg("ERROR");
        String propertyName;
        if(eventRecord.getRecordType() == CoreEventRecord.TYPE_S2020_BIT)
        {
            String id = eventRecord.getAlertId();
            if(id == null)
                return "Error: Unresolved Field code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". Alert Id cannot be determined";
            propertyName = id + "." + strText;
        } else
        {
            if(alarmSource == null)
                return "Error: Unresolved field code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". Alarm source not found in database";
            String alertId = CMnetBindingUtility.getAlertId(alarmSource);
            if(alertId.indexOf(' ') != -1)
                alertId = alertId.replaceAll(" ", "_");
            if(trace.detail)
                trace.info("AlertId for " + alarmSource.getFullPath() + " is " + alertId);
            propertyName = alertId + "." + strText;
        }
        String propertyValue;
        try
        {
            // The return value is not used because the call updates the static table read on the
            // next line.
            getLatestAlertProperties();
            propertyValue = alertProperties.getProperty(propertyName);
            if(propertyValue != null)
                return propertyValue;
            else
                return "Error: Property \"" + propertyName + "\" not specified in cmnet_alert_text.properties for alarm \" $FIELD_MESSAGE$ \"";
        }
        catch(IOException e)
        {
            return "Error: Unresolved Field Code \"" + strText + "\" for alarm \"$FIELD_MESSAGE$\". " + e.getMessage();
        }
    }

    /**
     * Throws IOException when the file is missing from the system directory. The file is reloaded
     * only when its modification time is later than the stored load time.
     */
    static Properties getLatestAlertProperties()
        throws IOException
    {
        File propertiesFile = new File(Core.getSystemDirectory(), "cmnet_alert_text.properties");
        if(!propertiesFile.exists())
            throw new IOException("cmnet_alert_text.properties not found");
        if(propertiesFile.lastModified() > apLastModifiedTime)
        {
            InputStream is = null;
            try
            {
                // Reuses one Properties object, clearing it before loading. The load time is set
                // only after a successful load, so a failed load is retried on the next call.
                if(alertProperties == null)
                    alertProperties = new Properties();
                else
                    alertProperties.clear();
                is = new FileInputStream(propertiesFile);
                alertProperties.load(is);
                apLastModifiedTime = CJIO.currentTimeMillis();
            }
            finally
            {
                // Closes the stream whether or not the load succeeded.
                FileHelper.closeQuiet(is);
            }
        }
        return alertProperties;
    }

    /**
     * Joins every user_prefix value with commas and ends with a colon, so "HVAC" and "Crit" give
     * "HVAC,Crit:". A null source or an empty list gives an empty string.
     */
    private String getUserPrefix(CoreNode alarmSource, CoreEventRecord record)
    {
        try
        {
            StringBuffer buff = new StringBuffer();
            if(alarmSource != null)
            {
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
                List userPrefixes = EventConfigManager.getUserPrefixes(adapter);
                Iterator it = userPrefixes.iterator();
                do
                {
                    if(!it.hasNext())
                        break;
                    CoreNode node = (CoreNode)it.next();
                    buff.append(node.getChild("user_prefix").getValueString());
                    if(it.hasNext())
                        buff.append(',');
                    else
                        buff.append(':');
                } while(true);
            }
            return buff.toString();
        }
        catch(CJException e)
        {
            return getErrorMsg("ERROR", e.getMessage());
        }
    }

    /**
     * A to-state of 0 selects user_return_notes; any other to-state selects user_alarm_notes.
     * Empty notes are skipped. A newline follows any note that has more items after it, even if
     * those later items turn out empty.
     */
    private String getUserNotes(CoreNode alarmSource, CoreEventRecord record)
    {
        try
        {
            StringBuffer buff = new StringBuffer();
            if(alarmSource != null)
            {
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
                List userMessages = EventConfigManager.getUserMessages(adapter);
                String noteType;
                if(record.getToState() == 0)
                    noteType = "user_return_notes";
                else
                    noteType = "user_alarm_notes";
                String userDetail;
                for(Iterator it = userMessages.iterator(); it.hasNext(); )
                {
                    CoreNode node = (CoreNode)it.next();
                    userDetail = node.getChild(noteType).getValueString();
                    if(userDetail == null || userDetail.length() == 0)
                        continue;
                    buff.append(userDetail);
                    if(it.hasNext())
                        buff.append("\n");
                }

            }
            return buff.toString();
        }
        catch(CJException e)
        {
            return getErrorMsg("ERROR", e.getMessage());
        }
    }

    /**
     * A null source gives an empty string. A to-state of 0 selects the designer's return notes;
     * any other to-state selects the alarm notes.
     */
    private String getDesignerNotes(CoreNode alarmSource, CoreEventRecord record)
    {
        try
        {
            if(alarmSource == null)
                return "";
            EventAdapter adapter = EventAdapter.createAdapter(alarmSource.getSession(), record);
            if(record.getToState() == 0)
                return adapter.getDesignerReturnNotes();
            else
                return adapter.getDesignerAlarmNotes();
        }
        catch(CJException e)
        {
            return getErrorMsg("ERROR", e.getMessage());
        }
    }





}
