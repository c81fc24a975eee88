/*
 * Holds the parameters of one event algorithm, selected by choice, and converts them to and from
 * the tagged wire form. Both encodeProperty and decodeProperty wrap the chosen variant in opening
 * and closing tags numbered by choice.ordinal(). decodeProperty picks the variant by indexing
 * EventTypeValues.values() with the tag it finds, so the enum's constant order must match the tag
 * numbers. Variants share a few fields, with the float limits and deadband reused for the
 * unsigned, signed and double ranges. evaluate applies the parameters to a monitored value to pick
 * the next event state.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;

import java.util.ArrayList;
import java.util.List;

public class BACnetEventParameter {


    /**
     * Defaults to OUT_OF_RANGE. decodeProperty overwrites it only when the incoming tag lies
     * inside the enum's range, and setEventType changes it without clearing fields left by the
     * previous variant.
     */
    EventTypeValues choice = EventTypeValues.OUT_OF_RANGE;
    /**
     * Shared by most variants. BUFFER_READY and ACCESS_EVENT neither write nor read it, so
     * decoding those leaves its previous value.
     */
    int time_delay = 0;
    /**
     * Shared by COMMAND_FAILURE, FLOATING_LIMIT, CHANGE_OF_LIFE_SAFETY and ACCESS_EVENT. It starts
     * null, and encoding then writes an empty enclosing tag pair in its place.
     */
    BACnetDeviceObjectPropertyReference dopr;
    /**
     * Upper limit shared by the out-of-range, floating-limit and unsigned-range variants. The
     * integer variants truncate it with an int cast when encoding, so 49.7 is written as 49.
     */
    float high_diff_limit = 0;
    /**
     * Second list of the life-safety variant, written under tag 2 after listOfLSAlarms under tag
     * 1.
     */
    List<Integer> listOfAlarmValues = new ArrayList<Integer>();   // LifeSafety-Type
    /**
     * Shared by FLOATING_LIMIT and the float, double, signed and unsigned out-of-range forms;
     * evaluate uses it as hysteresis inside both limits.
     */
    float deadband = 0;
    /**
     * Lower limit, shared and cast in the same way as high_diff_limit.
     */
    float low_diff_limit = 0;

//    LifeSafety-Type ::= SEQUENCE {
//    time-delay                      [0] Unsigned,
//    lifeSafetyAlarmValues           [1] SEQUENCE OF LifeSafetyState,
//    alarmValues                     [2] SEQUENCE OF LifeSafetyState,
//    mode-property-reference         [3] DeviceObjectPropertyReference
//}

    List<Integer> listOfLSAlarms = new ArrayList<Integer>();                // LifeSafety-Type
    int notification_threshold = 0;           // BufferReady-Type
    int previous_notify_count = 0;            // BufferReady-Type
    /**
     * For CHANGE_OF_STATE, states whose values make evaluate report OFFNORMAL; encodeProperty
     * writes an empty list when this is null.
     */
    List<BACnetPropertyStates> listOfValues = new ArrayList<BACnetPropertyStates>();    // ChangeOfState-Type
    /**
     * Each entry is one bit-string value for CHANGE_OF_BITSTRING, written in list order under tag
     * 2.
     */
    List<boolean[]> listOfBitValues = new ArrayList<boolean[]>();             // ChangeOfBitstring-Type
    List<Integer> listOfAccessEvents = new ArrayList<Integer>();             // AccessEvent-Type
    /**
     * Shared by CHANGE_OF_BITSTRING and by the bitmask criterion of CHANGE_OF_VALUE; it starts as
     * an empty array until set or decoded.
     */
    boolean[] bitmask = new boolean[0];
    /**
     * Decoding sets this from the tag inside tag 1 of CHANGE_OF_VALUE: tag 0 gives 0, and anything
     * else is read as the increment and gives 1.
     */
    int cov_criteria_choice = 0;   // 0 bitmask, 1 value
    /**
     * Used only when cov_criteria_choice is not 0.
     */
    float ref_property_inc = 0;
    List<String> listOfCharString = new ArrayList<String>();    // ChangeOfCharacterstring-Type

    //BACnetEventParameter ::= CHOICE {
    // CHANGE-OF-BITSTRING (0) Change-Of-Bitstring-Type,
    // CHANGE-OF-STATE (1) Change-Of-State-Type,
    // CHANGE-OF-VALUE (2) Change-Of-Value-Type,
    // COMMAND-FAILURE (3) Command-Failure-Type,
    // FLOATING-LIMIT (4) Floating-Limit-Type,
    // OUT-OF-RANGE (5) Out-Of-Range-Type,
    // COMPLEX-EVENT-TYPE (Not Used) [6],
    // CHANGE-OF-LIFE-SAFETY (8) Life-Safety-Type,
    // EXTENDED (Not Used) [9],
    // BUFFER-READY (10) Buffer-Ready-Type,
    // UNSIGNED-RANGE (11) Unsigned-Range-Type,
    // FUTURE (12) Not Used,
    // ACCESS-EVENT [13] Access Event-Type,
    // DOUBLE-OUT-OF-RANGE (14) Double Out-of-Range Type,
    //SIGNED-OUT-OF-RANGE (15) Signed Out-of-Range Type,
    //UNSIGNED-OUT-OF-RANGE (16) Unsigned Out-of-Range Type,
    //CHANGE-OF-CHARACTERSTRING (17) Change-Of-CharacterString-Type,
    //CHANGE-OF-STATUS-FLAGS (18) Change-Of-Status-Flags-Type

    private boolean[] status_flags = {false, false, false, false};  // CHANGE-OF-STATUS-FLAGS (18) Change-Of-Status-Flags-Type

    /**
     * Writes the variant matching choice between the opening and closing tags. COMPLEX_EVENT_TYPE,
     * DEPRECATED_7, EXTENDED and FUTURE_12 have no case here, so they produce only the empty tag
     * pair.
     */
    public void encodeProperty(ASNBuffer buf) throws CommException {
        // first item MUST always be the enclosing open tag, with the choice value
        buf.encodeOpen(choice.ordinal());
        switch (choice) {
            case CHANGE_OF_BITSTRING:   // Change-Of-Bitstring-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeBitString(1, bitmask);
                buf.encodeOpen(2);
                for (boolean[] val : listOfBitValues) {
                    buf.encodeBitString(-1, val);
                }
                buf.encodeClose(2);
                break;
            case CHANGE_OF_STATE:    // Change-Of-State-Type ::= SEQUENCE {

                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
                // A null list is written as an empty enclosing pair instead of being skipped, so
                // the reader still finds tag 1.
                if (listOfValues != null) {
                    for (BACnetPropertyStates bps : listOfValues) {
                        bps.encodeProperty(buf);
                    }
                }
                buf.encodeClose(1);
                break;
            case CHANGE_OF_VALUE:   // Change-Of-Value-Type ::= SEQUENCE {

                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
                if (cov_criteria_choice == 0) {
                    buf.encodeBitString(0, bitmask);
                } else {
                    buf.encodeReal(1, ref_property_inc);
                }
                buf.encodeClose(1);
                break;
            case COMMAND_FAILURE: // Command-Failure-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
                if (dopr != null) {
                    dopr.encodeProperty(buf);
                }
                buf.encodeClose(1);
                break;
            case FLOATING_LIMIT:// Floating-Limit-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
                if (dopr != null) {
                    dopr.encodeProperty(buf);
                }
                buf.encodeClose(1);
                // The limits and deadband follow the reference's closing tag at tags 2 to 4, one
                // higher than the same values in OUT_OF_RANGE.
                buf.encodeReal(2, low_diff_limit);
                buf.encodeReal(3, high_diff_limit);
                buf.encodeReal(4, deadband);
                break;
            case OUT_OF_RANGE: // Out-Of-Range-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeReal(1, low_diff_limit);
                buf.encodeReal(2, high_diff_limit);
                buf.encodeReal(3, deadband);
                break;
            case CHANGE_OF_LIFE_SAFETY: //LifeSafety-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
                if (listOfLSAlarms != null) {
                    for (Integer state : listOfLSAlarms) {
                        buf.encodeEnumerated(-1, state);
                    }
                }
                buf.encodeClose(1);
                buf.encodeOpen(2);
                if (listOfAlarmValues != null) {
                    for (Integer state : listOfAlarmValues) {
                        buf.encodeEnumerated(-1, state);
                    }
                }
                buf.encodeClose(2);
                buf.encodeOpen(3);
                if (dopr != null) {
                    dopr.encodeProperty(buf);
                }
                buf.encodeClose(3);
                break;
            case BUFFER_READY: // Buffer-Ready-Type ::= SEQUENCE {
                // This variant writes no time delay; its two counters take tags 0 and 1.
                buf.encodeUnsigned(0, notification_threshold);
                buf.encodeUnsigned(1, previous_notify_count);
                break;
            case UNSIGNED_RANGE: //Unsigned-Range-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                // The int cast truncates the float limits toward zero, so 12.9 is written as 12.
                buf.encodeUnsigned(1, (int) low_diff_limit);
                buf.encodeUnsigned(2, (int) high_diff_limit);
                break;
            case ACCESS_EVENT:
                // ACCESS_EVENT has no time delay; the event list and the reference take tags 0 and
                // 1.
                buf.encodeOpen(0);
                if (listOfAccessEvents != null) {
                    for (Integer accessEvent : listOfAccessEvents) {
                        buf.encodeEnumerated(-1, accessEvent);
                    }
                }
                buf.encodeClose(0);
                buf.encodeOpen(1);
                if (dopr != null) {
                    dopr.encodeProperty(buf);
                }
                buf.encodeClose(1);
                break;
            case DOUBLE_OUT_OF_RANGE:
                buf.encodeUnsigned(0, time_delay);
                buf.encodeDouble(1, low_diff_limit);
                buf.encodeDouble(2, high_diff_limit);
                buf.encodeDouble(3, deadband);
                break;
            case SIGNED_OUT_OF_RANGE:
                buf.encodeUnsigned(0, time_delay);
                // The limits go out as signed integers while the deadband goes out unsigned,
                // matching how decodeProperty reads them back.
                buf.encodeInteger(1, (int) low_diff_limit);
                buf.encodeInteger(2, (int) high_diff_limit);
                buf.encodeUnsigned(3, (int) deadband);
                break;
            case UNSIGNED_OUT_OF_RANGE:
                buf.encodeUnsigned(0, time_delay);
                buf.encodeUnsigned(1, (int) low_diff_limit);
                buf.encodeUnsigned(2, (int) high_diff_limit);
                buf.encodeUnsigned(3, (int) deadband);
                break;
            case CHANGE_OF_CHARACTERSTRING:  // Change-Of-CharacterString-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeOpen(1);
//changeValues
                if (listOfCharString != null) {
                    for (String str : listOfCharString) {
                        // Each string is written with the ANSI_X34 character set, whatever set it
                        // arrived in.
                        buf.encodeCharacterString(-1, str, (byte) BACnet.ANSI_X34);
                    }
                }
                buf.encodeClose(1);
                break;
            case CHANGE_OF_STATUS_FLAGS:  // Change-Of-Status-Flags-Type ::= SEQUENCE {
                buf.encodeUnsigned(0, time_delay);
                buf.encodeBitString(1, status_flags);
                break;
        }
        // last item MUST always be enclosing close tag, with the choice value.
        buf.encodeClose(choice.ordinal());
    }

    public void decodeProperty(ASNBuffer buf) throws CommException {
        // The tag number read here chooses the variant. A number outside EventTypeValues is
        // skipped with skipContext, and the method returns with every field, choice included,
        // unchanged.
        int selection = buf.getContext();
        EventTypeValues[] eventTypes = EventTypeValues.values();
        if (selection < 0 || selection >= eventTypes.length) {
            // event type not known here, skip over it like the unused types
            buf.skipContext(selection);
            return;
        }
        choice = eventTypes[selection];
        // Consumes the enclosing opening tag numbered by the variant; the matching close is
        // consumed after the switch.
        buf.decodeOpen(choice.ordinal());
        switch (choice) {
            case CHANGE_OF_BITSTRING:  // CHANGE-OF-BITSTRING (0) Change-Of-Bitstring-Type ,
                // --CHANGE-OF-BITSTRING-- (0) Change-Of-Bitstring-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                bitmask = buf.decodeBitStringAsBoolArray(1);
                // Each list is replaced with a new one before reading, so decoding never appends
                // to values left by an earlier decode.
                listOfBitValues = new ArrayList<boolean[]>();
                buf.decodeOpen(2);
                // Bit-string values are read one after another until closing tag 2 appears.
                while (!buf.isClose(2)) {
                    boolean bitvalues[] = buf.decodeBitStringAsBoolArray(-1);
                    listOfBitValues.add(bitvalues);
                }
                buf.decodeClose(2);
                break;
            case CHANGE_OF_STATE:    // CHANGE-OF-STATE (1) Change-Of-State-Type ,
                // --CHANGE-OF-STATE-- (1) Change-Of-State-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                buf.decodeOpen(1);
                listOfValues = new ArrayList<BACnetPropertyStates>();
                // Reads property states until closing tag 1 or the end of the buffer, whichever
                // comes first; an empty pair gives an empty list.
                while (!buf.isClose(1) && buf.hasMore()) {
                    //BACnetPropertyStates
                    BACnetPropertyStates state = new BACnetPropertyStates();
                    state.decodeProperty(buf);
                    listOfValues.add(state);
                }
                buf.decodeClose(1);
                break;
            case CHANGE_OF_VALUE:   // CHANGE-OF-VALUE (2) Change-Of-Value-Type ,
                // --CHANGE-OF-VALUE-- (2) Change-Of-Value-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                buf.decodeOpen(1);
                // The criterion is chosen by peeking at the next tag: tag 0 means the bitmask,
                // otherwise the increment under tag 1 is expected.
                if (buf.isContext(0)) {
                    cov_criteria_choice = 0;
                    bitmask = buf.decodeBitStringAsBoolArray(0);
                } else {
                    cov_criteria_choice = 1;
                    ref_property_inc = buf.decodeReal(1);
                }
                buf.decodeClose(1);
                break;
            case COMMAND_FAILURE: // COMMAND-FAILURE (3) Command-Failure-Type ,
                // --COMMAND-FAILURE-- (3) Command-Failure-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                buf.decodeOpen(1);
                // A fresh reference is made on each decode, so an optional index or device id from
                // an earlier decode is not carried over.
                dopr = new BACnetDeviceObjectPropertyReference();
                dopr.decodeProperty(buf);
                buf.decodeClose(1);
                break;
            case FLOATING_LIMIT:// FLOATING-LIMIT (4) Floating-Limit-Type ,
                // --FLOATING-LIMIT-- (4) Floating-Limit-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                buf.decodeOpen(1);
                dopr = new BACnetDeviceObjectPropertyReference();
                dopr.decodeProperty(buf);
                buf.decodeClose(1);
                low_diff_limit = buf.decodeReal(2);
                high_diff_limit = buf.decodeReal(3);
                deadband = buf.decodeReal(4);
                break;
            case OUT_OF_RANGE: // OUT-OF-RANGE (5) Out-Of-Range-Type ,
                time_delay = buf.decodeUnsigned(0);
                low_diff_limit = buf.decodeReal(1);
                high_diff_limit = buf.decodeReal(2);
                deadband = buf.decodeReal(3);
                break;
            case COMPLEX_EVENT_TYPE: // COMPLEX-EVENT-TYPE [6] Not Used ,
                // The contents of unused types are skipped, and the closing tag after the switch
                // is still read.
                buf.skipContext(EventTypeValues.COMPLEX_EVENT_TYPE.ordinal());
                break;
            case DEPRECATED_7: // DEPRECATED-7 Not Used ,
                buf.skipContext(EventTypeValues.DEPRECATED_7.ordinal());
                break;
            case CHANGE_OF_LIFE_SAFETY: //CHANGE-OF-LIFE-SAFETY (8) Life-Safety-Type ,
//        --CHANGE-OF-LIFE-SAFETY -- (8) Life-Safety-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                listOfLSAlarms = new ArrayList<Integer>();
                listOfAlarmValues = new ArrayList<Integer>();
                buf.decodeOpen(1);
                // Life-safety states and alarm values go into separate lists, each read up to its
                // own closing tag or the end of the buffer.
                while (!buf.isClose(1) && buf.hasMore()) {
                    int value = buf.decodeEnumerated(-1);
                    listOfLSAlarms.add(value);
                }
                buf.decodeClose(1);
                buf.decodeOpen(2);
                while (!buf.isClose(2) && buf.hasMore()) {
                    int value = buf.decodeEnumerated(-1);
                    listOfAlarmValues.add(value);
                }
                buf.decodeClose(2);
                buf.decodeOpen(3);
                dopr = new BACnetDeviceObjectPropertyReference();
                dopr.decodeProperty(buf);
                buf.decodeClose(3);
                break;
            case EXTENDED: // EXTENDED (9) Extended-Event-Type ::= SEQUENCE { --to be defined by vendor
                buf.skipContext(9);
                break;
            case BUFFER_READY:  // BUFFER-READY (10) BufferReady-Type ::= SEQUENCE {
                notification_threshold = buf.decodeUnsigned(0);
                previous_notify_count = buf.decodeUnsigned(1);
                break;
            case UNSIGNED_RANGE: //UNSIGNED-RANGE (11) Unsigned-Range-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                // The unsigned values are stored in float fields. Integers up to 16777216 are
                // exact, and larger ones round to a nearby float, so 16777217 is stored as
                // 16777216.
                low_diff_limit = buf.decodeUnsigned(1);
                high_diff_limit = buf.decodeUnsigned(2);
                break;
            case FUTURE_12:
                buf.skipContext(12);
                break;
            case ACCESS_EVENT:  //  ACCESS-EVENT (13) Access-Event-Type ::= SEQUENCE {
                listOfAccessEvents = new ArrayList<Integer>();
                buf.decodeOpen(0);
                // Access events are read until closing tag 0, then the reference is read inside
                // tag 1.
                while (!buf.isClose(0) && buf.hasMore()) {
                    int value = buf.decodeEnumerated(-1);
                    listOfAccessEvents.add(value);
                }
                buf.decodeClose(0);
                dopr = new BACnetDeviceObjectPropertyReference();
                buf.decodeOpen(1);
                dopr.decodeProperty(buf);
                buf.decodeClose(1);
                break;
            case DOUBLE_OUT_OF_RANGE:   //DOUBLE-OUT-OF-RANGE (14) Double-Out-of-Range-Type ,
                // --DOUBLE-OUT-OF-RANGE-- (14) Double-Out-of-Range-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                // The double read from the wire is narrowed to float, so any precision beyond
                // float is rounded away.
                low_diff_limit = (float) buf.decodeDouble(1);
                high_diff_limit = (float) buf.decodeDouble(2);
                deadband = (float) buf.decodeDouble(3);
                break;
            case SIGNED_OUT_OF_RANGE: // SIGNED-OUT-OF-RANGE (15) Signed-Out-of-Range-Type ,
                // --SIGNED-OUT-OF-RANGE-- (15) Signed-Out-of-Range-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                low_diff_limit = buf.decodeInteger(1);
                high_diff_limit = buf.decodeInteger(2);
                // The deadband is read as unsigned while both limits are signed, mirroring the
                // encoder.
                deadband = buf.decodeUnsigned(3);
                break;
            case UNSIGNED_OUT_OF_RANGE: //UNSIGNED-OUT-OF-RANGE (16) Unsigned-Out-Of-Range-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                low_diff_limit = buf.decodeUnsigned(1);
                high_diff_limit = buf.decodeUnsigned(2);
                deadband = buf.decodeUnsigned(3);
                break;
            case CHANGE_OF_CHARACTERSTRING: // CHANGE-OF-CHARACTERSTRING (17) Change-Of-CharacterString-Type,
                // --CHANGE-OF-CHARACTERSTRING-- (17) Change-Of-CharacterString-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                listOfCharString = new ArrayList<String>();
                buf.decodeOpen(1);
                while (!buf.isClose(1) && buf.hasMore()) {
                    String str = buf.decodeCharacterString(-1);
                    listOfCharString.add(str);
                }
                buf.decodeClose(1);
                break;
            case CHANGE_OF_STATUS_FLAGS:    //CHANGE-OF-STATUS-FLAGS (18) Change-Of-Status-Flags-Type,
                // --CHANGE-OF-STATUS-FLAGS-- (18) Change-Of-Status-Flags-Type ::= SEQUENCE {
                time_delay = buf.decodeUnsigned(0);
                status_flags = buf.decodeBitStringAsBoolArray(1);
                break;
        }
        // Consumes the closing tag numbered by the variant, pairing with the decodeOpen before the
        // switch.
        buf.decodeClose(choice.ordinal());
    }

    /**
     * Maps a monitored value and the current event state to the next state for three variants; any
     * other choice yields FAULT. Because value is cast directly, it must be an Integer for
     * CHANGE_OF_STATE and a Double for OUT_OF_RANGE, and a Float or Long there throws
     * ClassCastException.
     */
    public EventStateValues evaluate(Object value, EventStateValues currentState) {
        // Here is where we compare the value to the limits, etc. and decide to return the requested enum state value
        int intval;
        double fval;
        switch (choice) {
            case CHANGE_OF_STATE:
                intval = (Integer) value;
                // Any listed state whose value equals the input makes the result OFFNORMAL; an
                // empty list always gives NORMAL.
                for (BACnetPropertyStates states : listOfValues) {
                    if (states.getValue() == intval) {
                        return EventStateValues.OFFNORMAL;
                    }
                }
                return EventStateValues.NORMAL;

            case COMMAND_FAILURE:
                return EventStateValues.NORMAL;     // todo: hardwired to ALWAYS normal

            case OUT_OF_RANGE:
                fval = (Double) value;
                // Worked example with low 10, high 50 and deadband 2: 9 gives LOW_LIMIT, 51 gives
                // HIGH_LIMIT and 30 gives NORMAL. Values of 10 to 12 or 48 to 50 keep
                // currentState, so a limit state clears only once the value is back past the
                // deadband.
                if (fval < low_diff_limit)
                    return EventStateValues.LOW_LIMIT;
                if (fval > high_diff_limit)
                    return EventStateValues.HIGH_LIMIT;
                if (fval > low_diff_limit + deadband && fval < high_diff_limit - deadband)
                    return EventStateValues.NORMAL;            // confirmed normal
                return currentState;                // still high or low
        }
        return EventStateValues.FAULT;    // for other types not implemented yet
    }

    public int getTimeDelay() {
        return time_delay;
    }

    /**
     * Returns the shared lower limit whichever variant set it, including values decoded from the
     * integer and double forms.
     */
    public float getLowLimit() {
        return low_diff_limit;
    }

    public float getHighLimit() {
        return high_diff_limit;
    }

    public void setTimeDelay(int timedelay) {
        time_delay = timedelay;
    }

    /**
     * Changes only the variant; fields of the previous variant remain and are reused if the new
     * variant shares them.
     */
    public void setEventType(EventTypeValues val) {
        choice = val;
    }

    /**
     * The list is stored by reference, so later changes made by the caller show up in the next
     * encoding.
     */
    public void setListOfAlarmValues(List vals) {
        listOfAlarmValues = vals;
    }

    /**
     * Stored by reference; encodeProperty and evaluate iterate the elements as
     * BACnetPropertyStates.
     */
    public void setListOfValues(List vals) {
        listOfValues = vals;
    }


}
