/*
 * Describes one event view: a type fixed at construction, a sort order chosen from that type, and
 * a filter set afterwards.
 */
package com.callazo.green.core.event;

import com.callazo.green.core.database.EventDB;

public class EventView
{
    public static final int NUMBER_OF_COUNTS = 6;

    private int type;
    private int[] sortOrder;
    private EventFilter filter;

    public EventFilter getFilter()
    {
        return filter;
    }

    public int getType()
    {
        return type;
    }

    public int[] getSortOrder()
    {
        return sortOrder;
    }

    public EventView(int viewType)
    {
        type = viewType;

        // sort order depends on the view type; other types leave it unset
        if( type == EventDB.VIEW_ALL_DATE )
        {
            int[] so = {CoreEventRecord.RECORD_ID};
            sortOrder = so;
        }
        else if( type == EventDB.VIEW_TO_DO )
        {
            int[] so = {CoreEventRecord.TODO_SORT,CoreEventRecord.RECORD_ID};
            sortOrder = so;
        }
        else if( type == EventDB.VIEW_INCIDENT )
        {
            int[] so = {CoreEventRecord.INCIDENT_START_RECORD_ID,CoreEventRecord.RECORD_ID};
            sortOrder = so;
        }
    }

    public void setFilter( EventFilter newFilter )
    {
        filter = newFilter;
    }

}
