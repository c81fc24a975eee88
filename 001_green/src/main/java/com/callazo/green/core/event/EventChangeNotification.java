/*
 * Carries one changed event record to listeners with a change-type code, plus the ids of the
 * records before and after it, both 0 until a caller sets them.
 */
package com.callazo.green.core.event;

/**
 * Used to inform listeners of changes in the Events
 */
public class EventChangeNotification
{
    public static final int ADD = 0;
    public static final int DELETE = 1;
    public static final int FIELD_ACK = 2;
    /**
     * The code values skip 3; CLEAR is 4.
     */
    public static final int CLEAR = 4;
    
    public static final int DELETE_TO_NORMAL = 5;
    public static final int ADD_TO_NORMAL = 6;
    public static final int DELETE_ACK = 7;
    public static final int ADD_ACK = 8;

    
    
    
    public CoreEventRecord record;
    public int type;
    public long previousId; // previous record
    public long nextId; // next record
    public EventChangeNotification(CoreEventRecord record, int type)
    {
        this.record = record;
        this.type = type;
        previousId = 0;
        nextId = 0;
    }
}
