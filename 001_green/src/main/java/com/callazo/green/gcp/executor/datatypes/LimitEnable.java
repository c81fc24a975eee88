/*
 * Flags enabling the high and low limit checks.
 */
package com.callazo.green.gcp.executor.datatypes;

public class LimitEnable extends GQLAccessibleBase {

    public  boolean high_limit_enabled;
    public  boolean low_limit_enabled;

}
