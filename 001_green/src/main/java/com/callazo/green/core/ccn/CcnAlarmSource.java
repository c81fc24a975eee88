/*
 * Maps the numeric alarm-source codes carried by CCN alarms to named constants, by their position
 * in a fixed lookup array. The eight constants are declared in code order, so code 0 gives
 * FIRESAFETY and code 7 gives RETURNTONORMAL.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.Constant;

@SuppressWarnings({"EnumeratedConstantNamingConvention"})
public class CcnAlarmSource extends Constant
{
    public static final CcnAlarmSource FIRESAFETY = new CcnAlarmSource("firesafety0");
    public static final CcnAlarmSource CRITICAL = new CcnAlarmSource("critical1");
    public static final CcnAlarmSource SERVICE = new CcnAlarmSource("service2");
    public static final CcnAlarmSource RESERVED1 = new CcnAlarmSource("reserved3");
    public static final CcnAlarmSource MAINTENANCE = new CcnAlarmSource("maintenance4");
    public static final CcnAlarmSource RESERVED2 = new CcnAlarmSource("reserved5");
    public static final CcnAlarmSource CONTROLLOOP = new CcnAlarmSource("controlloopproblem6");
    public static final CcnAlarmSource RETURNTONORMAL = new CcnAlarmSource("returntonormal7");

    // Array position is the source code, so reordering these entries changes which constant every
    // code maps to.
    private static final CcnAlarmSource[] sourcesByNum =
            new CcnAlarmSource[]{
                    FIRESAFETY,
                    CRITICAL,
                    SERVICE,
                    RESERVED1,
                    MAINTENANCE,
                    RESERVED2,
                    CONTROLLOOP,
                    RETURNTONORMAL,
            };


    public CcnAlarmSource(final String name)
    {
        super(name);
    }

    // Indexes the array directly without a range check: a negative code or one above 7 throws
    // ArrayIndexOutOfBoundsException, a subclass of the declared IndexOutOfBoundsException.
    public static CcnAlarmSource getSourceByNum(final int sourceNum) throws IndexOutOfBoundsException
    {
        return sourcesByNum[sourceNum];
    }

}
