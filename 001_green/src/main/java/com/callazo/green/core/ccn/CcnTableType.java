/*
 * Maps numeric CCN table type codes onto a small fixed set of named category constants. Several
 * codes can share one category, which callers then test by identity.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class CcnTableType extends Constant
{
    public static final CcnTableType STATUS_DISPLAY = new CcnTableType("status_display");
    public static final CcnTableType USER_CONFIG = new CcnTableType("user_config");
    public static final CcnTableType MAINTENANCE = new CcnTableType("maintenance");
    public static final CcnTableType SERVICE_CONFIG = new CcnTableType("service_config");
    public static final CcnTableType SETPOINT = new CcnTableType("setpoint");
    public static final CcnTableType ALARM_HISTORY = new CcnTableType("alarm_history");
    public static final CcnTableType TIME_SCHEDULES = new CcnTableType("time_schedules");

    /**
     * Several codes share a category, so 16 and 20 both give USER_CONFIG. Any code not listed
     * throws with the code in hex, so 25 produces "Unknown table type: 0x19". CcnTable's
     * needsMakeFresh and hasStatusAndForceColumns catch this and fall back to their own defaults.
     */
    public static CcnTableType findTableType(int num) throws CJDataValueException
    {
        switch(num)
        {
            case 16: //user config
                return USER_CONFIG;
            case 20: //user config
                return USER_CONFIG;
            case 17: //status display
                return STATUS_DISPLAY;
            case 18: //maintenance
                return MAINTENANCE;
            case 21: //maintenance
                return MAINTENANCE;
            case 19: //service config
                return SERVICE_CONFIG;
            case 22: //service config
                return SERVICE_CONFIG;
            case 23: //setpoint
                return SETPOINT;
            case 24: //setpoint
                return SETPOINT;
            case 67: //alarm history
                return ALARM_HISTORY;
            case 1556: //time schedules
                return TIME_SCHEDULES;
            default:
                throw new CJDataValueException("Unknown table type: 0x"+Integer.toHexString(num));
        }
    }

    /**
     * Private, so the constants above are the only instances and callers can compare them with ==.
     */
    private CcnTableType(String stringForm)
    {
        super(stringForm);
    }
}
