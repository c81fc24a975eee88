/*
 * Fixed set of rule kinds, each pairing a display value handed to Constant with a short type id.
 * fromString looks a kind up by display value through Constant.findConstant over the enums array.
 * fromId scans the same array for an exact id match. getProtocol returns 524288 for INTEROP and
 * 256 for every other kind.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class RuleType extends Constant {
    private String typeId;

    public static RuleType POLLSTER = new RuleType("Tot/Min/Max/Avg", "pollster");
    public static RuleType NETPOINT = new RuleType("Network Point", "netpoint");
    public static RuleType NETPOINT_PRIMARY = new RuleType("Network Input 2 - Primary", "netpoint_primary");
    public static RuleType NETPOINT_SECONDARY = new RuleType("Network Input 2 - Secondary", "netpoint_secondary");
    public static RuleType INTEROP = new RuleType("InterOp", "interop");
    public static RuleType AIRFLOW = new RuleType("T&B Airflow", "airflow");

    private RuleType(String val, String typeId) {
        super(val);
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    /**
     * Static initializers run in textual order, so this array must stay below the constants or its
     * entries would be null. Its order differs from declaration order, and getRuleTypes hands out
     * this same array rather than a copy.
     */
    private static final RuleType[] enums = {
            NETPOINT,
            POLLSTER,
            INTEROP,
            NETPOINT_PRIMARY,
            NETPOINT_SECONDARY,
            AIRFLOW,
    };

    public static RuleType fromString(String val) throws CJDataValueException {
        return (RuleType) findConstant(enums, val);
    }

    /**
     * The scan compares typeId against idVal with equals. An unknown or null id matches nothing
     * and ends in CJDataValueException.
     */
    public static RuleType fromId(String idVal) throws CJDataValueException {
        for (int i = 0; i < enums.length; i++) {
            if (enums[i].typeId.equals(idVal)) {
                return enums[i];
            }
        }

        throw new CJDataValueException("Unknown Rule ID \"" + idVal + "\"");
    }

    public static RuleType[] getRuleTypes() {
        return enums;
    }

    public int getProtocol() {
        if (this == RuleType.INTEROP) {
            return 524288;
        }

        return 256;
    }
}
