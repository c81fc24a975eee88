/*
 * Flags for three event transitions (to offnormal, fault, normal), read and written by field name.
 */
package com.callazo.green.gcp.executor.datatypes;

public class AckedTransitions extends GQLAccessibleBase {

    public  boolean to_offnormal;
    public  boolean to_fault;
    public  boolean to_normal;

}
