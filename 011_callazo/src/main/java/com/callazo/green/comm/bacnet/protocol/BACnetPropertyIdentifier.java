/*
 * Lists BACnet property identifiers, each with a protocol number, a data-type code and a display
 * text, and resolves a number back to its constant or its text. The data-type code is only stored
 * and returned through getDataType; several entries, such as ABSENTEE_LIMIT, carry -1. Lookup is a
 * linear scan in declaration order, so when two constants share a number the earlier one wins. In
 * this list only 0x00 is shared. Numbers not declared resolve to UNKNOWN or to a "?(n)" text.
 */
package com.callazo.green.comm.bacnet.protocol;

public enum BACnetPropertyIdentifier {
    // PROPERTY IDENTIFIER
    ABSENTEE_LIMIT(0xf4, -1, "absentee-limit"),
    ACCEPTED_MODES(0xaf, 9, "accepted-modes"),
    ACCESS_ALARM_EVENTS(0xf5, -1, "access-alarm-events"),
    ACCESS_DOORS(0xf6, -1, "access-doors"),
    ACCESS_EVENT(0xf7, 9, "access-event"),
    ACCESS_EVENT_AUTHENTICATION_FACTOR(0xf8, -1, "access-event-authentication-factor"),
    ACCESS_EVENT_CREDENTIAL(0xf9, -1, "access-event-credential"),
    ACCESS_EVENT_TAG(0x142, -1, "access-event-tag"),
    ACCESS_EVENT_TIME(0xfa, -1, "access-event-time"),
    ACCESS_TRANSACTION_EVENTS(0xfb, -1, "access-transaction-events"),
    ACCOMPANIMENT(0xfc, -1, "accompaniment"),
    ACCOMPANIMENT_TIME(0xfd, -1, "accompaniment-time"),
    ACK_REQUIRED(0x01, 8, "ack-required"),
    ACKED_TRANSITIONS(0x00, 8, "acked-transitions"),
    ACTION(0x02, -1, "action"),
    ACTION_TEXT(0x03, -1, "action-text"),
    ACTIVATION_TIME(0xfe, -1, "activation-time"),
    ACTIVE_AUTHENTICATION_POLICY(0xff, -1, "active-authentication-policy"),
    ACTIVE_COV_SUBSCRIPTIONS(0x98, -1, "active-cov-subscriptions"),
    ACTIVE_TEXT(0x04, 7, "active-text"),
    ACTIVE_VT_SESSIONS(0x05, -1, "active-vt-sessions"),
    ACTUAL_SHED_LEVEL(0xd4, 9, "actual-shed-level"),
    ADJUST_VALUE(0xb0, 4, "adjust-value"),
    ALARM_VALUE(0x06, 7, "alarm-value"),
    ALARM_VALUES(0x07, -1, "alarm-values"),
    ALIGN_INTERVALS(0xc1, 1, "align-intervals"),
    ALL(0x08, -1, "all"),
    /**
     * Shares 0x00 with ACKED_TRANSITIONS, which is declared earlier. So getEnum(0) returns
     * ACKED_TRANSITIONS and getText(0) returns "acked-transitions"; this constant is reachable
     * only by name, not by number.
     */
    ALL_WRITES_SUCCESSFUL(0x00, 255, "all-writes-successful"),
    APDU_SEGMENT_TIMEOUT(0x0a, 2, "apdu-segment-timeout"),
    APDU_TIMEOUT(0x0b, 2, "apdu-timeout"),
    APPLICATION_SOFTWARE_VERSION(0x0c, 7, "application-software-version"),
    ARCHIVE(0x0d, 1, "archive"),
    DAYLIGHT_SAVINGS_STATUS(0x18, 1, "daylight-savings-status"),
    DESCRIPTION(0x1c, 7, "dfescription"),
    EVENT_STATE(0x24, 9, "event-state"),
    FILE_ACCESS_METHOD(0x29, 9, "file-access-method"),
    FILE_SIZE(0x2a, 2, "file-size"),
    FIRMWARE_REVISION(0x2c, 7, "firmware-revision"),
    LOCAL_DATE(0x38, 10, "local-date"),
    LOCAL_TIME(0x39, 11, "local-time"),
    LOCATION(0x3a, 7, "location"),
    MAX_APDU_LENGTH_ACCEPTED(0x3e, 2, "max-apdu-length-accepted"),
    MAX_MASTER(0x40, 2, "max-master"),
    INFO_FRAMES(0x3f, 2, "info-frames"),

    MODEL_NAME(0x46, 7, "model-name"),
    NUMBER_OF_APDU_RETRIES(0x49, 2, "number-of-apdu-retries"),
    OBJECT_IDENTIFIER(0x4b, 12, "object-identifier"),
    OBJECT_NAME(0x4d, 7, "object-name"),

    OBJECT_TYPE(0x4f, 9, "object-type"),
    OBJECT_LIST(0x4C, 12, "object-list"),
    OUT_OF_SERVICE(0x51, 1, "out-of-service"),
    PRESENT_VALUE(0x55, 4, "present-value"),
    /**
     * Has its own number, 0x5b, but the same text "location" as LOCATION. getEnum tells the two
     * apart, but their toString output is identical.
     */
    PROGRAM_LOCATION(0x5b, 7, "location"),
    PROTOCOL_OBJECT_TYPES_SUPPORTED(0x60, 8, "protocol-object-types-supported"),
    PROTOCOL_SERVICES_SUPPORTED(0x61, 8, "protocol-services-supported"),
    PROTOCOL_VERSION(0x62, 2, "protocol-version"),
    RELIABILITY(0x67, 9, "reliability"),
    RELINQUISH_DEFAULT(0x68, 4, "relinquish-default"),
    RESOLUTION(0x6a, 4, "resolution"),
    SEGMENTATION_SUPPORTED(0x6b, 9, "segmentation-supported"),
    STATUS_FLAGS(0x6f, 8, "status-flags"),
    SYSTEM_STATUS(0x70, 9, "system-status"),
    TIME_DELAY(0x71, 2, "time-delay"),
    UNITS(0x75, 9, "units"),
    UPDATE_INTERVAL(0x76, 2, "update-interval"),
    UTC_OFFSET(0x77, 2, "utc-offset"),
    VENDOR_IDENTIFIER(0x78, 2, "vendor-identifier"),
    VENDOR_NAME(0x79, 7, "vendor-name"),
    PROTOCOL_REVISION(0x8b, 2, "protocol-revision"),

    RECORD_COUNT(0x8d, 2, "record-count"),
    TOTAL_RECORD_COUNT(0x91, 2, "total-record-count"),

    BACKUP_FAILURE_TIMEOUT(0x99, 2, "backup-failure-timeout"),
    DATABASE_REVISION(0x9b, 2, "database-revision"),
    MAX_SEGMENTS_ACCEPTED(0xa7, 2, "max-segments-accepted"),
    PROFILE_NAME(0xa8, 7, "profile-name"),

    ALC_LOADED_PROGRAMS(0x1030, 8, "alc-loaded-programs"),
    ALC_ACTIVE_PARAMETER_SET(0x1031, 2, "alc-active-parameter-set"),
    ALC_FILE_FREE_SIZE(0x1032, 2, "alc-file-free-size"),
    ALC_FILE_OVERHEAD_SIZE(0x1033, 2, "alc-file-overhead-size"),
    AUTO_IDENTITY_SCHEME(0x1035, 7, "auto-identity-scheme"),
    AUTO_IDENTITY_BASE(0x1036, 7, "auto-identity-base"),
    ACTIVE_LOCALE(0x1038, 2, "active-locale"),
    PRIMARY_MSTP_BAUD_RATE(0x1041, 2, "primary-mstp-baud-rate"),
    ALC_DEVICE_SERIAL_NUMBER(0x1039, 7, "ALC Device Serial Number"),


    NODE_SUBTYPE(0xCF, 7, "node-subtype"),
    NODE_TYPE(0xD0, 9, "node-type"),


    TIME_SYNC_RECIPIENTS(0x74, 6, "time-synchronization-recipients"),
    UTC_TIME_SYNC_RECIPIENTS(0xCE, 6, "utc-time-synchronization-recipients"),
    TIME_SYNC_INTERVAL(0xCC, 3, "time-synchronization-interval"),
    INTERVAL_OFFSET(0xc3, 2, "interval-offset"),

    /**
     * 9999 matches no other declared number, so UNKNOWN is getEnum's fallback. getEnum(9999) also
     * returns it directly, and getText(9999) gives "UNKNOWN" instead of "?(9999)".
     */
    UNKNOWN(9999, -1, "UNKNOWN");

    private int value;
    /**
     * Returned unchanged by getDataType; nothing in this enum interprets it.
     */
    private int datatype;
    private String name;

    BACnetPropertyIdentifier(int value, int datatype, String text){
        this.value = value;
        this.datatype = datatype;
        this.name = text;
    }

    final public int protocolValue(){
        return value;
    }

    final public int getDataType(){
        return datatype;
    }

    public String toString() {
        return name;
    }

    /**
     * Scans in declaration order and returns the first constant whose number matches, or UNKNOWN
     * when none does.
     */
    static public BACnetPropertyIdentifier getEnum(int propid){
        for(BACnetPropertyIdentifier pi : BACnetPropertyIdentifier.values()){
            if (pi.protocolValue() == propid)
                return pi;
        }
        return UNKNOWN;
    }

    /**
     * A separate scan rather than getEnum(propid).toString(), so a miss gives "?(n)", e.g.
     * "?(500)", instead of "UNKNOWN".
     */
    static public String getText(int propid){
        for(BACnetPropertyIdentifier pi : BACnetPropertyIdentifier.values()){
            if (pi.protocolValue() == propid)
                return pi.toString();
        }
        return "?(" + propid + ')';
    }

}
