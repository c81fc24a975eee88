package com.callazo.green.addonsupport.bacnet.data.datetime;

/**
 * How a time rule matches one field (hour, minute, second, hundredth): the given value or any value.
 */
public enum AnyRule {
    /**
     * Under ANY, matching and equality ignore the paired int.
     */
    SPECIFIC, ANY
}
