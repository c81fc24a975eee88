package com.callazo.green.report.layout;

import com.callazo.green.common.CJException;

import java.util.HashMap;

/**
 Enumeration type class used to represent the possible formatting of the data for
 a particular report.
 */
public class FormatType {
    /**
     * A type-safe set of report format kinds. Instances are compared by identity, so the map keys
     * rely on there being one object per kind.
     */
    public static final FormatType FLAT_TREE = new FormatType(1);
    public static final FormatType GROUPED_TREE = new FormatType(2);
    public static final FormatType NESTED_TREE = new FormatType(3);
    public static final FormatType CUSTOM = new FormatType(4);
    public static final FormatType TREND_FLIPPER = new FormatType(5);


    /**
     * CUSTOM has no entry, so getFormatterClass() returns null for it.
     */
    private static HashMap formatterClassMap = new HashMap();

    static {
        formatterClassMap.put(FLAT_TREE,
                "com.callazo.green.web.reports.enhancedreporting.formatter.GenericFormatter");
        formatterClassMap.put(GROUPED_TREE,
                "com.callazo.green.web.reports.enhancedreporting.formatter.GroupedTreeFormatter");
        formatterClassMap.put(NESTED_TREE,
                "com.callazo.green.web.reports.enhancedreporting.formatter.NestedTreeFormatter");
        formatterClassMap.put(TREND_FLIPPER,
                "com.callazo.green.web.reports.enhancedreporting.formatter.TrendFlipperFormatter");
    }

    private int type;

    private FormatType(int type) {
        this.type = type;
    }

    /**
     * Returns the internal integer value used to represent this type.
     *
     * @return int an integer value representing this type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns an class name String depending on the internal value used to represent
     * this type
     *
     * @return String a formatter to assign based on the type of formatting
     */
    public String getFormatterClass() {
        return (String) formatterClassMap.get(this);
    }

    /**
     * Factory method used to look up the FormatType object matching the input String.
     *
     * @return FormatType the matching FormatType object
     */
    public static FormatType getFormatterClass(String formatType) throws CJException {
        // Matching ignores case. A null argument throws NullPointerException, not CJException.
        if (formatType.equalsIgnoreCase("flat_tree")) {
            return FLAT_TREE;
        }
        if (formatType.equalsIgnoreCase("grouped_tree")) {
            return GROUPED_TREE;
        }
        if (formatType.equalsIgnoreCase("nested_tree")) {
            return NESTED_TREE;
        }
        if (formatType.equalsIgnoreCase("custom")) {
            return CUSTOM;
        }
        if (formatType.equalsIgnoreCase("trend_flipper")) {
            return TREND_FLIPPER;
        }

        // Unknown names are rejected rather than given a default format.
        throw new CJException("Format type " + formatType + " is unknown for this report");
    }
}
