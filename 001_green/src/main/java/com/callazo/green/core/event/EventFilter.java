/*
 * Holds the criteria for selecting events: one comparison of a field id against a string value, a
 * location dbid with a geo-root flag, a view type and a list of alarm types. It also keeps
 * starting record, incident and to-do positions plus a time direction for incremental recall. It
 * only stores these values, and callers read them back through the getters.
 */
package com.callazo.green.core.event;

import java.util.ArrayList;
import java.util.List;

public class EventFilter {
    /**
     * Marks an absent or invalid comparison; it is not a public constant, but getOperation can
     * still return it.
     */
    private static final int NOP = -1;
    public static final int EQUAL = 0;
    public static final int NOTEQUAL = 1;
    public static final int LESSTHAN = 2;
    public static final int GREATERTHAN = 3;

    private int fieldID;
    private int operation;
    private String value;
    private int locationDbid;
    private boolean isOnGeoRoot;

    //CTOR
    public EventFilter(){
        // A filter built with no arguments compares nothing: its operation is NOP, its value is
        // null and its alarm-type list is empty.
        fieldID = 0;
        operation = NOP;
        value = null;

        // db-independent alarm types
        alarmTypes = new ArrayList<>();
    }
    public EventFilter(int fieldID, int operation, String value){
        this.fieldID = fieldID;
        // Operations outside EQUAL to GREATERTHAN become NOP, so 7 or -5 both store -1. Fields not
        // set here keep Java defaults, so alarmTypes stays null until setAlarmTypes is called.
        if (operation >= 0 && operation <= 3) {
            this.operation = operation;
        }
        else {
            this.operation = NOP;
        }
        this.value = value;
    }

    // Copy constructor
    public EventFilter(EventFilter filter) {
        fieldID = filter.fieldID;
        operation = filter.operation;
        value = filter.value;
        // The alarm-type list is shared, not copied, so changes made to its contents through one
        // filter are seen by the copy.
        alarmTypes = filter.alarmTypes;
        locationDbid = filter.locationDbid;
        isOnGeoRoot = filter.isOnGeoRoot;
        viewType = filter.viewType;
        startRecordId = filter.startRecordId;
        startIncidentId = filter.startIncidentId;
        startToDo = filter.startToDo;
        directionTimeIncreasing = filter.directionTimeIncreasing;
    }

    /**
     * Raw list; this class neither reads nor checks its elements.
     */
    private List alarmTypes;

    private int viewType;

    private long startRecordId;
    private long startIncidentId;
    private int startToDo;

    /**
     * Starts false for every constructor path; the copy constructor then overwrites it with the
     * source filter's value.
     */
    private boolean directionTimeIncreasing = false;

    public void setAlarmTypes(List alarmTypes)
    {
        this.alarmTypes = alarmTypes;
    }

    public void setLocationDbid(int locationDbid)
    {
        this.locationDbid = locationDbid;
    }

    public void setIsOnGeoRoot(boolean val)
    {
        this.isOnGeoRoot = val;
    }

    public void setViewType(int viewType)
    {
        this.viewType = viewType;
    }

    public List getAlarmTypes()
    {
        return alarmTypes;
    }

    public int getLocationDbid()
    {
        return locationDbid;
    }

    public boolean getIsOnGeoRoot()
    {
        return isOnGeoRoot;
    }

    public int getViewType()
    {
        return viewType;
    }


    /**
     * Applicable to core layer for incremental event recall
     * @param startRecordId
     */
    public void setStartRecordId(long startRecordId) {
        this.startRecordId = startRecordId;
    }

    public long getStartRecordId(){
        return startRecordId;
    }


    /**
     * Applicable to core for incremental recall of linked events
     * @param startIncidentId
     */
    public void setStartIncidentId(long startIncidentId) {
        this.startIncidentId = startIncidentId;
    }

    public long getStartIncidentId() {
        return startIncidentId;
    }

    /**
     * Applicable to core for incremental recall of events to do
     * @param startToDo
     */
    public void setStartToDo(int startToDo) {
        this.startToDo = startToDo;
    }

    public int getStartToDo() {
        return startToDo;
    }


    /**
     * Applicable to core for incremental recall
     * @param timeInceasing
     */
    public void setDirectionTimeIncreasing(boolean timeInceasing)
    {
        this.directionTimeIncreasing = timeInceasing;
    }
    /**
     * Applicable to core for incremental recall
     */
    public boolean isDirectionTimeIncreasing(){
        return this.directionTimeIncreasing;
    }

    // Accessor methods
    public int getFieldID(){
        return fieldID;
    }

    public int getOperation(){
        return operation;
    }

    public String getValue(){
        return value;
    }
}
