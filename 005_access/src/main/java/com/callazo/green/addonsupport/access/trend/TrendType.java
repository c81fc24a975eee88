/*
 * Kinds of trend log entries, from data samples to logging, communication and failure events.
 */
package com.callazo.green.addonsupport.access.trend;

public enum TrendType {
    DATA, LOG_ENABLED, LOG_DISABLED, HISTORIAN_ENABLED, HISTORIAN_DISABLED, TREND_SOURCE_CHANGED,
    MANUAL_SAVE_START, MANUAL_SAVE_END, FAILURE, TIMESYNC, GATEWAY_DOWN, COMMUNICATIONS_DOWN,
    DEAD, UNKNOWN_VALUE, DATATYPE_MISMATCH
}
