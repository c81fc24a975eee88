/*
 * Status conditions that can be attached to a trend sample.
 */
package com.callazo.green.addonsupport.access.trend;

public enum TrendStatusFlag {
    ALARM, FAULT, OVERRIDDEN, OUT_OF_SERVICE
}
