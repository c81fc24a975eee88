/*
 * Named pairs of display texts for two-state CCN values, each with a numeric code. Each constant
 * holds the text for the "1" state and the text for the "0" state, and getText picks one from a
 * raw value. findDiscreteText looks a code up among the constants listed in enums, and builds a
 * placeholder pair when the lookup throws CJDataValueException. The constructor passes the two
 * texts joined together to NumericConstant as the constant's name.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class CcnDiscreteTextTest
        extends NumericConstant {
    // 1 0
    public static final CcnDiscreteTextTest NUM_DISPLAY = new CcnDiscreteTextTest("1", "0", 0);

    public static final CcnDiscreteTextTest START_STOP = new CcnDiscreteTextTest("Start", "Stop", 1);

    public static final CcnDiscreteTextTest STOP_START = new CcnDiscreteTextTest("Stop", "Start", 2);

    public static final CcnDiscreteTextTest ENABLE_DISABLE = new CcnDiscreteTextTest("Enable", "Disable", 3);

    public static final CcnDiscreteTextTest DISABLE_ENABLE = new CcnDiscreteTextTest("Disable", "Enable", 4);

    public static final CcnDiscreteTextTest ON_OFF = new CcnDiscreteTextTest("On", "Off", 5);

    public static final CcnDiscreteTextTest OFF_ON = new CcnDiscreteTextTest("Off", "On", 6);

    public static final CcnDiscreteTextTest OPEN_CLOSE = new CcnDiscreteTextTest("Open", "Close", 7);

    public static final CcnDiscreteTextTest CLOSE_OPEN = new CcnDiscreteTextTest("Close", "Open", 8);

    public static final CcnDiscreteTextTest HIGH_LOW = new CcnDiscreteTextTest("High", "Low", 9);

    public static final CcnDiscreteTextTest LOW_HIGH = new CcnDiscreteTextTest("Low", "High", 10);

    public static final CcnDiscreteTextTest ALARM_NORMAL = new CcnDiscreteTextTest("Alarm", "Normal", 11);

    public static final CcnDiscreteTextTest NORMAL_ALARM = new CcnDiscreteTextTest("Normal", "Alarm", 12);

    public static final CcnDiscreteTextTest ENABLE_EMSTOP = new CcnDiscreteTextTest("Enable", "Emstop", 13);

    public static final CcnDiscreteTextTest EMSTOP_ENABLE = new CcnDiscreteTextTest("Emstop", "Enable", 14);

    public static final CcnDiscreteTextTest YES_NO = new CcnDiscreteTextTest("Yes", "No", 15);

    public static final CcnDiscreteTextTest NO_YES = new CcnDiscreteTextTest("No", "Yes", 16);

    public static final CcnDiscreteTextTest TRUE_FALSE = new CcnDiscreteTextTest("True", "False", 17);

    public static final CcnDiscreteTextTest FALSE_TRUE = new CcnDiscreteTextTest("False", "True", 18);

    public static final CcnDiscreteTextTest ANALOG_DISCRETE = new CcnDiscreteTextTest("Analog", "Discr", 19);

    public static final CcnDiscreteTextTest NONLINEAR_LINEAR = new CcnDiscreteTextTest("Nonlin", "Linear", 20);

    public static final CcnDiscreteTextTest ENERGY_FLOW = new CcnDiscreteTextTest("Energy", "Flow", 21);

    public static final CcnDiscreteTextTest INVERT_NORMAL = new CcnDiscreteTextTest("Invert", "Normal", 22);

    /**
     * Both texts are six spaces, so getText returns blanks for either state.
     */
    public static final CcnDiscreteTextTest BLANKS = new CcnDiscreteTextTest("      ", "      ", 23);

    public static final CcnDiscreteTextTest DIRTY_CLEAN = new CcnDiscreteTextTest("Dirty", "Clean", 24);

    public static final CcnDiscreteTextTest HEAT_COOL = new CcnDiscreteTextTest("Heat", "Cool", 25);

    /**
     * Codes jump here from 25 to 42, so from this constant on the code no longer equals the
     * constant's position in enums.
     */
    public static final CcnDiscreteTextTest UP_DOWN = new CcnDiscreteTextTest("Up", "Down", 42);

    public static final CcnDiscreteTextTest FAST_SLOW = new CcnDiscreteTextTest("Fast", "Slow", 43);

    public static final CcnDiscreteTextTest AUTO_MANUAL = new CcnDiscreteTextTest("Auto", "Manual", 44);

    public static final CcnDiscreteTextTest AUTO_ON = new CcnDiscreteTextTest("On", "Auto", 45);

    public static final CcnDiscreteTextTest BRINE_WATER = new CcnDiscreteTextTest("Brine", "Water", 46);

    public static final CcnDiscreteTextTest FULL_REDUCED = new CcnDiscreteTextTest("Full", "Reduce", 47);

    public static final CcnDiscreteTextTest CNN_LOCAL = new CcnDiscreteTextTest("CCN", "Local", 48);

    public static final CcnDiscreteTextTest PULSE_TONE = new CcnDiscreteTextTest("Tone", "Pulse", 49);

    public static final CcnDiscreteTextTest AND_OR = new CcnDiscreteTextTest("Or", "And", 50);

    public static final CcnDiscreteTextTest US_METRIC = new CcnDiscreteTextTest("Metric", "U.S.", 51);

    public static final CcnDiscreteTextTest SLAVE_MASTER = new CcnDiscreteTextTest("Slave", "Master", 52);

    /**
     * Only constants listed here can be returned by findDiscreteText; a constant left out of this
     * array is never found by code.
     */
    private static final CcnDiscreteTextTest[] enums = { NUM_DISPLAY, START_STOP, STOP_START,
            ENABLE_DISABLE, DISABLE_ENABLE,ON_OFF,OFF_ON,OPEN_CLOSE,CLOSE_OPEN,HIGH_LOW,LOW_HIGH,
            ALARM_NORMAL,NORMAL_ALARM,ENABLE_EMSTOP,EMSTOP_ENABLE,YES_NO,NO_YES,TRUE_FALSE,
            FALSE_TRUE,ANALOG_DISCRETE,NONLINEAR_LINEAR,ENERGY_FLOW,INVERT_NORMAL,BLANKS,
            DIRTY_CLEAN,HEAT_COOL,UP_DOWN,FAST_SLOW,AUTO_MANUAL,
            AUTO_ON,BRINE_WATER,FULL_REDUCED,CNN_LOCAL,PULSE_TONE,AND_OR,US_METRIC,SLAVE_MASTER};

    /**
     * Returned by getText for any value above zero.
     */
    String text1;

    /**
     * Returned by getText for zero or any negative value.
     */
    String text0;


    /**
     * The name given to NumericConstant is the two texts concatenated, e.g. "Start" and "Stop"
     * give "StartStop".
     */
    public CcnDiscreteTextTest(String text1, String text0, int value) {
        super(text1 + text0, value);
        this.text1 = text1;
        this.text0 = text0;
    }

    /**
     * Any positive value counts as the 1 state: START_STOP.getText(0) and getText(-3) give "Stop",
     * while getText(1) and getText(7) give "Start".
     */
    public String getText(int value) {
        if (value <= 0) {
            return text0;
        }
        return text1;
    }

    /**
     * Never returns null; an unknown code yields a fresh object rather than one of the shared
     * constants.
     */
    public static CcnDiscreteTextTest findDiscreteText(int index) {
        try {
            return (CcnDiscreteTextTest) findConstant(enums, index);
        } catch (CJDataValueException e) {
            // For example, code 30 gives texts "_30_1_" and "_30_0_" and value 30, and each call
            // builds a new instance.
            return new CcnDiscreteTextTest("_" + index + "_1_", "_" + index + "_0_", index);
        }
    }
}
