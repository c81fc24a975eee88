/*
 * Lists BACnet object types, each with a numeric code, a display name and a short symbol, and lets
 * callers convert between these forms. Each static lookup scans values() in order and returns the
 * first match, so a lookup costs one pass over the constants. When nothing matches, getEnum
 * returns UNKNOWN, getText returns "?(n)", getSymbol returns the number as text, and
 * fromSymbolToInt parses the text as an integer or returns -1.
 */
package com.callazo.green.comm.bacnet.protocol;

public enum BACnetObjectsSupported
{
    /**
     * Its code of -1 makes getEnum(-1) return UNKNOWN and fromSymbolToInt("UKN") return -1, the
     * same result as a failed parse.
     */
    UNKNOWN(-1, (short) -1, "Unknown", "UKN"),
    ANALOG_INPUT(0, (short) 0, "Analog Input", "AI"),
    ANALOG_OUTPUT(1, (short) 1, "Analog Output", "AO"),
    ANALOG_VALUE(2, (short) 2, "Analog Value", "AV"),
    BINARY_INPUT(3, (short) 3, "Binary Input", "BI"),
    BINARY_OUTPUT(4, (short) 4, "Binary Output", "BO"),
    BINARY_VALUE(5, (short) 5, "Binary Value", "BV"),
    CALENDAR(6, (short) 6, "Calendar", "CAL"),
    COMMAND(7, (short) 7, "Command", "CMD"),
    DEVICE(8, (short) 8, "Device", "DEV"),
    EVENT_ENROLLMENT(9, (short) 9, "Event Enrollment", "EE"),
    FILE(10, (short) 10, "File", "FILE"),
    GROUP(11, (short) 11, "Group", "GRP"),
    LOOP(12, (short) 12, "Loop", "LOOP"),
    MULISTATE_INPUT(13, (short) 13, "Multi-State Input", "MSI"),
    MULITSTATE_OUTPUT(14, (short) 14, "Multi-State Output", "MSO"),
    NOTIFICATION_CLASS(15, (short) 15, "Notification Class", "NC"),
    PROGRAM(16, (short) 16, "Program", "PRG"),
    SCHEDULE(17, (short) 17, "Schedule", "SCH"),
    AVERAGING(18, (short) 18, "Averaging", "AVG"),
    MULTISTATE_VALUE(19, (short) 19, "Multi-State Value", "MSV"),
    TREND_LOG(20, (short) 20, "Trend Log", "TRN"),
    LIFE_SAFETY_POINT(21, (short) 21, "Life Safety Point", "LSP"),
    LIFE_SAFETY_ZONE(22, (short) 22, "Life Safety Zone", "LSZ"),
    ACCUMULATOR(23, (short) 23, "Accumulator", "ACC"),
    PULSE_CONVERTER(24, (short) 24, "Pulse Converter", "PUL"),
    EVENT_LOG(25, (short) 25, "Event Log", "EL"),
    GLOBAL_GROUP(26, (short) 26, "Global Group", "GGRP"),
    TREND_LOG_MULTIPLE(27, (short) 27, "Trend Log Multiple", "TLM"),
    LOAD_CONTROL(28, (short) 28, "Load Control", "LC"),
    STRUCTURED_VIEW(29, (short) 29, "Structured View", "STV"),
    ACCESS_DOOR(30, (short) 30, "Access Door", "ACD"),
    UNKNOWN_31(31, (short) 31, "Unknown_31", "U31"),
    ACCESS_CREDENTIAL(32, (short) 32, "Access Credential", "AC"),
    ACCESS_POINT(33, (short) 33, "Access Point", "AP"),
    ACCESS_RIGHTS(34, (short) 34, "Access Rights", "AR"),
    ACCESS_USER(35, (short) 35, "Access User", "AU"),
    ACCESS_ZONE(36, (short) 36, "Access Zone", "AZ"),
    CREDENTIAL_DATA_INPUT(37, (short) 37, "Credential Data Input", "CDI"),
    NETWORK_SECURITY(38, (short) 38, "Network Security", "NS"),
    BITSTRING_VALUE(39, (short) 39, "Bitstring Value", "BSV"),
    CHARACTERSTRING_VALUE(40, (short) 40, "Character String Value", "CSV"),
    DATE_PATTERN_VALUE(41, (short) 41, "Date Pattern Value", "DPV"),
    DATE_VALUE(42, (short) 42, "Date Value", "DV"),
    DATETIME_PATTERN_VALUE(43, (short) 43, "Datetime Pattern Value", "DTPV"),
    DATETIME_VALUE(44, (short) 44, "Datetime Value", "DTV"),
    INTEGER_VALUE(45, (short) 45, "Integer Value", "IV"),
    LARGE_ANALOG_VALUE(46, (short) 46, "Large Analog Value", "LAV"),
    OCTETSTRING_VALUE(47, (short) 47, "Octetstring Value", "OSV"),
    POSITIVE_INTEGER_VALUE(48, (short) 48, "Positive Integer Value", "PIV"),
    TIME_PATTERN_VALUE(49, (short) 49, "Time Pattern Value", "TPV"),
    TIME_VALUE(50, (short) 50, "Time Value", "TV"),
    /**
     * These codes lie past the 0 to 50 run, so getEnum, getText and getSymbol still find them only
     * by their exact values.
     */
    BTB(768, (short) 768, "AirFlow", "BTB"),
    BTB_PD(769, (short) 769, "AirFlow PD", "BTB_PD"),
    BYPASS(770, (short) 770, "Bypass", "BYPASS_PD"),
    COLLECTOR(771, (short) 771, "Collector", "COLLECTOR"),
    PROVIDER(772, (short) 772, "Provider", "PROVIDER"),
    TABLE(773, (short) 773, "Table", "TABLE");

    /**
     * In every constant, value and objectType hold the same number; lookups compare against value
     * through protocolValue, and getObjectType returns the short copy.
     */
    private int value;
    private short objectType;
    private String name;
    private String sname;

    private BACnetObjectsSupported(int v, short c, String text, String shortName)
    {
        value = v;
        objectType = c;
        name = text;
        sname = shortName;
    }

    public int protocolValue()
    {
        return value;
    }

    public short getObjectType()
    {
        return objectType;
    }

    public String getShortName()
    {
        return sname;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Returns UNKNOWN for any code not listed, for example 51 or 700.
     */
    public static BACnetObjectsSupported getEnum(int objType)
    {
        for (BACnetObjectsSupported ot : BACnetObjectsSupported.values())
        {
            if (ot.protocolValue() == objType)
                return ot;
        }
        return UNKNOWN;
    }

    /**
     * For example, 2 gives "Analog Value" and 51 gives "?(51)".
     */
    public static String getText(int objType)
    {
        for (BACnetObjectsSupported ot : BACnetObjectsSupported.values())
        {
            if (ot.protocolValue() == objType)
                return ot.toString();
        }
        return "?(" + objType + ")";
    }

    /**
     * Returns short string representation for object type.
     *
     * @param objType protocol object type value
     * @return display string for short name of object type
     */
    public static String getSymbol(int objType)
    {
        // For example, 8 gives "DEV" and 51 gives "51".
        for (BACnetObjectsSupported ot : BACnetObjectsSupported.values())
        {
            if (ot.protocolValue() == objType)
                return ot.getShortName();
        }
        return "" + objType;
    }

    /**
     * Compares the symbols without regard to case, so "ai" gives 0. Text that matches no symbol is
     * parsed as a number, so "768" gives 768 and "999" gives 999, even though no constant has the
     * code 999.
     */
    public static int fromSymbolToInt(String str)
    {
        for (BACnetObjectsSupported ot : BACnetObjectsSupported.values())
        {
            if (ot.getShortName().equalsIgnoreCase(str))
                return ot.protocolValue();
        }
        // allow user to specify objType just as an int
        try
        {
            // Text that is not a number, or a null argument, makes parseInt throw
            // NumberFormatException, which gives -1.
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
