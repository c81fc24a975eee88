/*
 * Date and time kept as two integers, reachable by field name.
 */
package com.callazo.green.gcp.executor.datatypes;

public class DateTime extends GQLAccessibleBase {
    public int date;
    public int time;
}
