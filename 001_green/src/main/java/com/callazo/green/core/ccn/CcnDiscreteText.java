/*
 * Defines the fixed catalogue of two-state display text pairs for CCN discrete points. Each pair
 * has a numeric code, a definition path under SET_DEF_PATH, and the texts shown for the set and
 * clear states. The constants are gathered in enums, which findDiscreteText searches by code
 * through NumericConstant.findConstant. A code with no match yields a fresh placeholder rather
 * than an exception. CcnFormat.getSetDefPath uses this lookup to turn a point's discrete code into
 * its path.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

public class CcnDiscreteText extends NumericConstant
{
	/**
	 * Prefix joined to each constant's short key; for example, ON_OFF's path is
	 * "/defs/ccn/cjc/datatypes/on_off".
	 */
	public final static String SET_DEF_PATH = "/defs/ccn/cjc/datatypes/";


	/**
	 * Codes run from 0 to 25 and then from 42 to 52, so from UP_DOWN onward a constant's code
	 * differs from its position in enums.
	 */
	public final static CcnDiscreteText NUM_DISPLAY = new CcnDiscreteText("num_display", "1", "0", 0);
	public final static CcnDiscreteText START_STOP = new CcnDiscreteText("start_stop", "Start", "Stop", 1);
	public final static CcnDiscreteText STOP_START = new CcnDiscreteText("stop_start", "Stop", "Start", 2);
	public final static CcnDiscreteText ENABLE_DISABLE = new CcnDiscreteText("enable_disable", "Enable", "Disable", 3);
	public final static CcnDiscreteText DISABLE_ENABLE = new CcnDiscreteText("disable_enable", "Disable", "Enable", 4);
	public final static CcnDiscreteText ON_OFF = new CcnDiscreteText("on_off", "On", "Off", 5);
	public final static CcnDiscreteText OFF_ON = new CcnDiscreteText("off_on", "Off", "On", 6);
	public final static CcnDiscreteText OPEN_CLOSE = new CcnDiscreteText("open_close", "Open", "Close", 7);
	public final static CcnDiscreteText CLOSE_OPEN = new CcnDiscreteText("close_open", "Close", "Open", 8);
	public final static CcnDiscreteText HIGH_LOW = new CcnDiscreteText("high_low", "High", "Low", 9);
	public final static CcnDiscreteText LOW_HIGH = new CcnDiscreteText("low_high", "Low", "High", 10);
	public final static CcnDiscreteText ALARM_NORMAL = new CcnDiscreteText("alarm_normal", "Alarm", "Normal", 11);
	public final static CcnDiscreteText NORMAL_ALARM = new CcnDiscreteText("normal_alarm", "Normal", "Alarm", 12);
	public final static CcnDiscreteText ENABLE_EMSTOP = new CcnDiscreteText("enable_emstop", "Enable", "Emstop", 13);
	public final static CcnDiscreteText EMSTOP_ENABLE = new CcnDiscreteText("emstop_enable", "Emstop", "Enable", 14);
	public final static CcnDiscreteText YES_NO = new CcnDiscreteText("yes_no", "Yes", "No", 15);
	public final static CcnDiscreteText NO_YES = new CcnDiscreteText("no_yes", "No", "Yes", 16);
	public final static CcnDiscreteText TRUE_FALSE = new CcnDiscreteText("true_false", "True", "False", 17);
	public final static CcnDiscreteText FALSE_TRUE = new CcnDiscreteText("false_true", "False", "True", 18);
	public final static CcnDiscreteText ANALOG_DISCRETE = new CcnDiscreteText("analog_discrete", "Analog", "Discr", 19);
	public final static CcnDiscreteText NONLINEAR_LINEAR = new CcnDiscreteText("nonlinear_linear", "Nonlin", "Linear", 20);
	public final static CcnDiscreteText ENERGY_FLOW = new CcnDiscreteText("energy_flow", "Energy", "Flow", 21);
	public final static CcnDiscreteText INVERT_NORMAL = new CcnDiscreteText("invert_normal", "Invert", "Normal", 22);
	/**
	 * Both texts are six spaces, so either state displays as blank padding.
	 */
	public final static CcnDiscreteText BLANKS = new CcnDiscreteText("blanks", "      ", "      ", 23);
	public final static CcnDiscreteText DIRTY_CLEAN = new CcnDiscreteText("dirty_clean", "Dirty", "Clean", 24);
	public final static CcnDiscreteText HEAT_COOL = new CcnDiscreteText("heat_cool", "Heat", "Cool", 25);
	public final static CcnDiscreteText UP_DOWN = new CcnDiscreteText("up_down", "Up", "Down", 42);
	public final static CcnDiscreteText FAST_SLOW = new CcnDiscreteText("fast_slow", "Fast", "Slow", 43);
    public final static CcnDiscreteText AUTO_MANUAL = new CcnDiscreteText("auto_manual", "Auto", "Manual", 44);
	public final static CcnDiscreteText ON_AUTO = new CcnDiscreteText("on_auto", "On", "Auto", 45);
	public final static CcnDiscreteText BRINE_WATER = new CcnDiscreteText("brine_water", "Brine", "Water", 46);
	public final static CcnDiscreteText FULL_REDUCE = new CcnDiscreteText("full_reduce", "Full", "Reduce", 47);
	public final static CcnDiscreteText CNN_LOCAL = new CcnDiscreteText("cnn_local", "CCN", "Local", 48);
    public final static CcnDiscreteText TONE_PULSE = new CcnDiscreteText("tone_pulse", "Tone", "Pulse", 49);
	public final static CcnDiscreteText OR_AND = new CcnDiscreteText("or_and", "Or", "And", 50);
	public final static CcnDiscreteText METRIC_US = new CcnDiscreteText("metric_us", "Metric", "U.S.", 51);
	public final static CcnDiscreteText SLAVE_MASTER = new CcnDiscreteText("slave_master", "Slave", "Master", 52);

	/**
	 * This is the table findDiscreteText searches, so a new constant must also be listed here to
	 * be found by its code.
	 */
	private final static CcnDiscreteText[] enums = {
		NUM_DISPLAY,
        START_STOP,
        STOP_START,
        ENABLE_DISABLE,
        DISABLE_ENABLE,
        ON_OFF,
        OFF_ON,
        OPEN_CLOSE,
        CLOSE_OPEN,
        HIGH_LOW,
        LOW_HIGH,
        ALARM_NORMAL,
        NORMAL_ALARM,
        ENABLE_EMSTOP,
        EMSTOP_ENABLE,
        YES_NO,
        NO_YES,
        TRUE_FALSE,
        FALSE_TRUE,
        ANALOG_DISCRETE,
        NONLINEAR_LINEAR,
        ENERGY_FLOW,
        INVERT_NORMAL,
        BLANKS,
        DIRTY_CLEAN,
        HEAT_COOL,
        UP_DOWN,
        FAST_SLOW,
        AUTO_MANUAL,
        ON_AUTO,
        BRINE_WATER,
        FULL_REDUCE,
        CNN_LOCAL,
        TONE_PULSE,
        OR_AND,
        METRIC_US,
        SLAVE_MASTER
	};

	/**
	 * Full definition path: SET_DEF_PATH plus the short key given to the constructor.
	 */
	private String gqlExp;
	/**
	 * text1 is shown for a state value above zero, and text0 for zero or below.
	 */
	private String text1;
	private String text0;

	/**
	 * Private, so the only instances are the constants above and the placeholders built by
	 * findDiscreteText. The name handed to NumericConstant is the two texts joined, e.g. "OnOff"
	 * for ON_OFF.
	 */
	private CcnDiscreteText(String gqlExp, String text1, String text0, int value) {
		super(text1 + text0, value);
		this.gqlExp = SET_DEF_PATH + gqlExp;
		this.text1 = text1;
		this.text0 = text0;
	}

	/**
	 * Any value above zero picks text1 and zero or below picks text0. For example,
	 * ON_OFF.getText(1) and getText(7) give "On", while getText(0) and getText(-1) give "Off".
	 */
	public String getText(int value) {
		return (value <= 0) ? text0 : text1;
	}

	public String getGqlExpression() {
		return gqlExp;
	}


	/**
	 * If code 30 finds no match, the result is a new placeholder with path
	 * "/defs/ccn/cjc/datatypes/unknown_30" and texts "unknown_30_1" and "unknown_30_0". It is not
	 * stored in enums, so each failed lookup builds another object.
	 */
	static public CcnDiscreteText findDiscreteText(int index) throws CJDataValueException
	{
		try
		{
            return (CcnDiscreteText)findConstant(enums, index);
		}
		catch(CJDataValueException e)
		{
			// Unknown code: build a placeholder text pair instead of failing
			return new CcnDiscreteText("unknown_" + index, "unknown_" + index + "_1", "unknown_" + index + "_0", index);
		}
	}
}
