/*
 * Maps BACnet object-type numbers to display names and short symbols, in both directions. Each
 * constant stores its protocol number twice: as an int, which every lookup here uses, and as a
 * short, which getObjectType returns. The two are equal for every constant declared. Lookups scan
 * values() in declaration order and stop at the first match. A miss falls back to UNKNOWN, a
 * "?(n)" text, the number itself or -1, depending on the method.
 */
package com.callazo.green.comm.bacnet.protocol;

public enum BACnetObjectsSupported {
    // OBJECT_TYPE VALUES
    UNKNOWN(-1, (short)-1,"Unknown", "UKN"),
    ANALOG_INPUT(0x0, (short)0x00, "Analog Input", "AI"),
    ANALOG_OUTPUT(0x1, (short)0x01, "Analog Output", "AO"),
    ANALOG_VALUE(0x2, (short)0x02, "Analog Value", "AV"),
    BINARY_INPUT(0x3, (short)0x03, "Binary Input", "BI"),
    BINARY_OUTPUT(0x4, (short)0x04, "Binary Output", "BO"),
    BINARY_VALUE(0x5, (short)0x05, "Binary Value", "BV"),
    CALENDAR(0x6, (short)0x06, "Calendar", "CAL"),
    COMMAND(0x7, (short)0x07, "Command", "CMD"),
    DEVICE(0x8, (short)0x08, "Device", "DEV"),
    EVENT_ENROLLMENT(0x9, (short)0x09, "Event Enrollment", "EE"),
    FILE(0x0A, (short)0x0A, "File", "FILE"),
    GROUP(0x0B, (short)0x0B, "Group", "GRP"),
    LOOP(0x0C, (short)0x0C, "Loop", "LOOP"),
    MULISTATE_INPUT(0x0D, (short)0x0D, "Multi-State Input", "MSI"),
    MULITSTATE_OUTPUT(0x0E, (short)0x0E, "Multi-State Output", "MSO"),
    NOTIFICATION_CLASS(0x0F, (short)0x0F, "Notification Class", "NC"),
    PROGRAM(0x10, (short)0x10, "Program", "PRG"),
    SCHEDULE(0x11, (short)0x11, "Schedule", "SCH"),
    AVERAGING(0x12, (short)0x12, "Averaging", "AVG"),
    MULTISTATE_VALUE(0x13, (short)0x13, "Multi-State Value", "MSV"),
    TREND_LOG(0x14, (short)0x14, "Trend Log", "TRN"),
    LIFE_SAFETY_POINT(0x15, (short)0x15, "Life Safety Point", "LSP"),
    LIFE_SAFETY_ZONE(0x16, (short)0x16, "Life Safety Zone", "LSZ"),
    ACCUMULATOR(0x17, (short)0x17, "Accumulator", "ACC"),
    PULSE_CONVERTER(0x18, (short)0x18, "Pulse Converter", "PUL"),
    EVENT_LOG(0x19, (short)0x19, "Event Log", "EL"),
    GLOBAL_GROUP(0x1A, (short)0x1A, "Global Group", "GGRP"),
    TREND_LOG_MULTIPLE(0x1B, (short)0x1B, "Trend Log Multiple", "TLM"),
    LOAD_CONTROL(0x1C, (short)0x1C, "Load Control", "LC"),
    STRUCTURED_VIEW(0x1D, (short)0x1D, "Structured View", "STV"),
    ACCESS_DOOR(0x1E, (short)0x1E, "Access Door", "ACD"),
    UNKNOWN_31(0x1F, (short)0x1F, "Unknown_31", "U31"),
    ACCESS_CREDENTIAL(0x20, (short)0x20, "Access Credential", "AC"),
    ACCESS_POINT(0x21, (short)0x21, "Access Point", "AP"),
    ACCESS_RIGHTS(0x22, (short)0x22, "Access Rights", "AR"),
    ACCESS_USER(0x23, (short)0x23, "Access User", "AU"),
    ACCESS_ZONE(0x24, (short)0x24, "Access Zone", "AZ"),
    CREDENTIAL_DATA_INPUT(0x25, (short)0x25, "Credential Data Input", "CDI"),
    NETWORK_SECURITY(0x26, (short)0x26, "Network Security", "NS"),
    BITSTRING_VALUE(0x27, (short)0x27, "Bitstring Value","BSV"),
    CHARACTERSTRING_VALUE(0x28, (short)0x28, "Character String Value","CSV"),
    DATE_PATTERN_VALUE(0x29, (short)0x29, "Date Pattern Value","DPV"),
    DATE_VALUE(0x2A, (short)0x2A, "Date Value","DV"),
    DATETIME_PATTERN_VALUE(0x2B, (short)0x2B, "Datetime Pattern Value","DTPV"),
    DATETIME_VALUE(0x2C, (short)0x2C, "Datetime Value","DTV"),
    INTEGER_VALUE(0x2D, (short)0x2D, "Integer Value","IV"),
    LARGE_ANALOG_VALUE(0x2E, (short)0x2E, "Large Analog Value","LAV"),
    OCTETSTRING_VALUE(0x2F, (short)0x2F, "Octetstring Value","OSV"),
    POSITIVE_INTEGER_VALUE(0x30, (short)0x30, "Positive Integer Value","PIV"),
    TIME_PATTERN_VALUE(0x31, (short)0x31, "Time Pattern Value","TPV"),
    TIME_VALUE(0x32, (short)0x32, "Time Value","TV"),


    /**
     * Constants from 0x300 up lie outside the contiguous 0x00 to 0x32 run. The short cast keeps
     * them unchanged, since 0x304 fits within a short.
     */
    BTB(0x300, (short)0x300, "AirFlow", "BTB"),
    BTB_PD(0x301, (short)0x301, "AirFlow PD", "BTB_PD"),
    BYPASS(0x302, (short)0x302, "Bypass", "BYPASS_PD"),
    COLLECTOR(0x303, (short)0x303, "Collector", "COLLECTOR"),
    PROVIDER(0x304, (short)0x304, "Provider", "PROVIDER"),
    ;

    /**
     * value is the key for every static lookup below; objectType is only exposed through
     * getObjectType.
     */
    private int value;
    private short objectType;
    private String name;
    /**
     * fromSymbolToInt matches sname ignoring case and returns the first hit, so symbols must stay
     * distinct regardless of case for each one to be reachable.
     */
    private String sname;

    BACnetObjectsSupported(int value, short objectType, String text, String shortName){
        this.value = value;
        this.objectType = objectType;
        this.name = text;
        this.sname = shortName;
    }

    final public int protocolValue(){
        return value;
    }

    final public short getObjectType(){
        return objectType;
    }

    public String getShortName() {
        return sname;
    }

    /**
     * Returns the long display name, which getText relies on.
     */
    public String toString() {
        return name;
    }

    /**
     * Linear scan in declaration order. An undeclared number such as 0x33 yields UNKNOWN. So does
     * -1, because UNKNOWN itself carries -1.
     */
    static public BACnetObjectsSupported getEnum(int objType){
        for(BACnetObjectsSupported ot : BACnetObjectsSupported.values()){
            if (ot.protocolValue() == objType)
                return ot;
        }
        return UNKNOWN;
    }

    /**
     * A miss gives a placeholder rather than UNKNOWN's name: getText(0x33) returns "?(51)", while
     * getText(-1) matches UNKNOWN and returns "Unknown".
     */
    static public String getText(int objType){
        for(BACnetObjectsSupported ot : BACnetObjectsSupported.values()){
            if (ot.protocolValue() == objType)
                return ot.toString();
        }
        return "?(" + objType + ')';
    }

    /**
     * A miss returns the decimal number as text, e.g. getSymbol(999) gives "999", which
     * fromSymbolToInt parses back to 999.
     */
    static public String getSymbol(int objType)
    {
        for(BACnetObjectsSupported ot : BACnetObjectsSupported.values()){
            if (ot.protocolValue() == objType)
                return ot.getShortName();
        }
        return "" + objType;
    }

    /**
     * Inverse of getSymbol. Symbols match ignoring case, so "ai" gives 0. Failing that, the text
     * is parsed as a decimal: "999" gives 999 and "xyz" gives -1. "UKN" also gives -1, the same as
     * unparseable input. A null argument matches no symbol and parseInt rejects it, so it also
     * ends at -1.
     */
    static public int fromSymbolToInt(String str)
    {
        for(BACnetObjectsSupported ot : BACnetObjectsSupported.values()){
            if (ot.getShortName().equalsIgnoreCase(str))
                return ot.protocolValue();
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
