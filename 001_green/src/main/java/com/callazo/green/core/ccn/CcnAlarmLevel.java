/*
 * Defines the eight CCN alarm level constants and maps a level number to its constant by its
 * position in the enums array.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.Constant;

public class CcnAlarmLevel extends Constant
{
    public static final CcnAlarmLevel FIRE = new CcnAlarmLevel("fire0");
    public static final CcnAlarmLevel SECURITY = new CcnAlarmLevel("security1");
    public static final CcnAlarmLevel RESERVED1 = new CcnAlarmLevel("reserved2");
    public static final CcnAlarmLevel BOILER_FURNACE = new CcnAlarmLevel("boilerfurnace3");
    public static final CcnAlarmLevel CHILLER = new CcnAlarmLevel("chiller4");
    public static final CcnAlarmLevel AIR_HANDLER = new CcnAlarmLevel("airhandler5");
    public static final CcnAlarmLevel RESERVED2 = new CcnAlarmLevel("reserved6");
    public static final CcnAlarmLevel THERMOSTAT = new CcnAlarmLevel("thermostat7");
    
    /**
     * Array order defines the number lookup: index 0 is FIRE and index 7 is THERMOSTAT, matching
     * the digit that ends each text.
     */
    private static final CcnAlarmLevel[] enums = { FIRE, SECURITY, RESERVED1, BOILER_FURNACE, CHILLER, AIR_HANDLER, RESERVED2, THERMOSTAT };

    public CcnAlarmLevel(String text)
    {
        super(text);
    }

    public static CcnAlarmLevel getLevelByNum(int num) throws IndexOutOfBoundsException
    {
        // For example, getLevelByNum(4) returns CHILLER. Any number outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException, and instances made through the public constructor are
        // never returned here.
        return enums[num];
    }
}
