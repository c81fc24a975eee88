/*
 * Mutable holder for the parameters of one event request: a record and a record id, the operator,
 * system type, action time, location and category ids, a category list, a count, and two affect
 * flags. Each value is stored by its setter and returned as given, with no checks. The numeric
 * fields default to zero and the references to null, while both affect flags default to true.
 */
package com.callazo.green.core.event;

import com.callazo.green.core.data.Operator;

import java.util.List;

public class EventRequestContainer
{
    private CoreEventRecord record;
    /**
     * Held apart from the record field, so a request can name a record by id alone; the setters do
     * not keep the two in step.
     */
    private long recordID;
    private Operator operator;
    private int nSystemType;
    private long actionTime;
    private long locationDbid;
    /**
     * Exposed as the event categories; the caller's list is stored and returned without copying,
     * so later edits to it show through the getter.
     */
    private List alarmTypes;
    private long categoryDbid;
    private int eventCount;
    /**
     * Both start true, so a caller must clear one explicitly to limit the request to critical or
     * to non-critical events.
     */
    private boolean affectCritical = true;
    private boolean affectNonCritical = true;

    // accessors

    public CoreEventRecord getEventRecord()
    {
        return record;
    }

    public long getRecordID()
    {
        return recordID;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public int getSystemType()
    {
        return nSystemType;
    }

    public long getActionTime()
    {
        return actionTime;
    }

    public long getLocationDbid()
    {
        return locationDbid;
    }

    public long getCategoryDbid()
    {
        return categoryDbid;
    }

    public List getEventCategories()
    {
        return alarmTypes;
    }

    public int getEventCount()
    {
        return eventCount;
    }

    public boolean doesAffectCritical()
    {
    	return affectCritical;
    }
    
    public boolean doesAffectNonCritical()
    {
    	return affectNonCritical;
    }
    
    // setters

    public void setEventRecord( CoreEventRecord record )
    {
        this.record = record;
    }

    public void setRecordID( long recordID )
    {
        this.recordID = recordID;
    }


    public void setOperator( Operator operator )
    {
        this.operator = operator;
    }


    public void setSystemType( int nSystemType )
    {
        this.nSystemType = nSystemType;
    }

    public void setActionTime( long newActionTime )
    {
        this.actionTime = newActionTime;
    }

    public void setLocationDbid( long locationDbid )
    {
        this.locationDbid = locationDbid;
    }
    
    public void setCategoryDbid( long catDbid )
    {
        this.categoryDbid = catDbid;
    }

    public void setEventCategories( List cats )
    {
        this.alarmTypes = cats;         
    }

    public void setEventCount( int num )
    {
        this.eventCount = num;         
    }

    public void setAffectCritical( boolean affectCritical )
    {
    	this.affectCritical = affectCritical;
    }
    
    public void setAffectNonCritical( boolean affectNonCritical )
    {
    	this.affectNonCritical = affectNonCritical;
    }
}
