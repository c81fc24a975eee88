/*
 * Flags recording clamped, passing and init states of a slew.
 */
package com.callazo.green.gcp.executor.datatypes;

public class SlewFlags extends GQLAccessibleBase {

    public boolean clamped;
    public boolean passing;
    public boolean init;

}
