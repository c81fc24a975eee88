/*
 * Latched value with latch and reset stamps, which default to placeholder strings of asterisks.
 */
package com.callazo.green.gcp.executor.datatypes;

public class Hist2Log extends GQLAccessibleBase {

    public float latched_value;
    public String latched_time = "*:*:*:*";
    public String latched_date = "* * * *";
    public String reset_time = "*:*:*:*";
    public String reset_date = "* * * *";

}
