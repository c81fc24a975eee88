/*
 * Status flags for alarm, fault, override and out-of-service conditions.
 */
package com.callazo.green.gcp.executor.datatypes;

public class StatusFlags extends GQLAccessibleBase {

    public  boolean in_alarm;
    public  boolean fault;
    public  boolean overridden;
    public  boolean out_of_service;

}
