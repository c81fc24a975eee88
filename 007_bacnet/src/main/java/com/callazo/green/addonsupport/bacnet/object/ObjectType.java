package com.callazo.green.addonsupport.bacnet.object;

/**
 * The BACnet object types, with their numbers from the standard (the same numbers as the BACnet
 * stack's BACnet.ObjectType constants).
 */
public enum ObjectType {
    /**
     * Numbers are explicit, not ordinals, and run 0 to 30 without gaps. forNumber relies on each
     * number being unique.
     */
    ANALOG_INPUT(0), ANALOG_OUTPUT(1), ANALOG_VALUE(2), BINARY_INPUT(3), BINARY_OUTPUT(4), BINARY_VALUE(5),
    CALENDAR(6), COMMAND(7), DEVICE(8), EVENT_ENROLLMENT(9), FILE(10), GROUP(11), LOOP(12),
    MULTI_STATE_INPUT(13), MULTI_STATE_OUTPUT(14), NOTIFICATION_CLASS(15), PROGRAM(16), SCHEDULE(17),
    AVERAGING(18), MULTI_STATE_VALUE(19), TREND_LOG(20), LIFE_SAFETY_POINT(21), LIFE_SAFETY_ZONE(22),
    ACCUMULATOR(23), PULSE_CONVERTER(24), EVENT_LOG(25), GLOBAL_GROUP(26), TREND_LOG_MULTIPLE(27),
    LOAD_CONTROL(28), STRUCTURED_VIEW(29), ACCESS_DOOR(30);

    private final int number;

    ObjectType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** The type with the number; IllegalArgumentException when no type has it. */
    public static ObjectType forNumber(int number) throws IllegalArgumentException {
        // A linear search over the constants; a number with no constant throws.
        for (ObjectType t : values())
            if (t.number == number)
                return t;
        throw new IllegalArgumentException("No BACnet object type " + number);
    }
}
