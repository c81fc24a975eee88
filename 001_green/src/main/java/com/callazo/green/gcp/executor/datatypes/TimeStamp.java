/*
 * Timestamp holding a choice byte, time, sequence and date-time struct.
 */
package com.callazo.green.gcp.executor.datatypes;

public class TimeStamp extends GQLAccessibleBase {
    
    public  byte choice;
    public  int time;
    public  int sequence;
    DateTime date_time = new DateTime();

}
