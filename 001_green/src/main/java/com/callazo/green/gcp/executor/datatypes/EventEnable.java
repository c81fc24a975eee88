/*
 * Flags enabling events on transitions to offnormal, fault and normal states.
 */
package com.callazo.green.gcp.executor.datatypes;

public class EventEnable extends GQLAccessibleBase {

    public  boolean to_offnormal;
    public  boolean to_fault;
    public  boolean to_normal;

}
