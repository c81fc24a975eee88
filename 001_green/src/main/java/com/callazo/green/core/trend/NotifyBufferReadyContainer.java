/*
 * Carries one buffer-ready notification for a device object, in one of two shapes chosen by the
 * constructor. The integer constructor marks a new-style notification holding property id, array
 * index and current and previous notification numbers. The other two constructors leave it
 * old-style, holding either a details string or current and previous notification times. The
 * producing connection can be attached afterwards, and equals uses the style flag to pick which
 * fields to compare.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.comm.connection.Connection;

import java.util.Date;

/**
 * This class represents a Trend log buffer collect event
 *
 */
public class NotifyBufferReadyContainer
{
    private String DeviceId;
    private String ObjectId;

    /*Original properties for old style message*/
    private Date currentNotificationTime;
    private Date prevNotificationTime;

    /* New Notification Type */
    private boolean newStyleNotification;

    /*Properties for new style message*/
    private int currentNotification;
    private int prevNotification;
    private int propertyId;
    private int index;

    /**
     * Set only by the details constructor, and never compared by equals.
     */
    private String details;

    /*Reference back to the connection that created the object*/
    private Connection conn;

    public NotifyBufferReadyContainer(String deviceid, String objectid, int propertyId,
                                      int index, int currentNotification, int prevNotification)
    {
        this.DeviceId = deviceid;
        this.ObjectId = objectid;
        this.propertyId = propertyId;
        this.index = index;
        this.currentNotification = currentNotification;
        this.prevNotification = prevNotification;
        newStyleNotification = true;
    }

    /**
     * Both times stay null here, so two such objects for the same device and object compare equal
     * whatever their details.
     */
    public NotifyBufferReadyContainer(String deviceid, String objectid, String details)
    {
        this.DeviceId = deviceid;
        this.ObjectId = objectid;
        this.details = details;
        newStyleNotification = false;
        currentNotificationTime = null;
        prevNotificationTime = null;
    }

    public NotifyBufferReadyContainer(String deviceid, String objectid, Date currentNotificationTime, Date prevNotificationTime)
    {
        this.DeviceId = deviceid;
        this.ObjectId = objectid;
        this.currentNotificationTime = currentNotificationTime;
        this.prevNotificationTime = prevNotificationTime;
        newStyleNotification = false;
    }

    /*Postconditions: The Connection will be assigned to this object.*/
    void setConnection(Connection aConn)
    {    
        // Package-private, so only code in this package can attach the connection after
        // construction.
        conn = aConn;
    }

    Connection getConnection()
    {
        return conn;
    }
    
    public Date getCurrentNotificationTime()
    {
        return currentNotificationTime;
    }

    public Date getPrevNotificationTime()
    {
        return prevNotificationTime;
    }

    public String getDeviceID()
    {
        return DeviceId;
    }

    public String getObjectID()
    {
        return ObjectId;
    }


    public int getPropertyId()
    {
        return propertyId;
    }

    public int getIndex()
    {
        return index;
    }

    public int getCurrentNotification()
    {
        return currentNotification;
    }

    public int getPrevNotification()
    {
        return prevNotification;
    }

    public String getDetails()
    {
        return details;
    }

    @Override
    public boolean equals(Object thatObject)
    {
        NotifyBufferReadyContainer that = (NotifyBufferReadyContainer)thatObject;

        // Notifications of different styles never compare equal.
        if(newStyleNotification != that.newStyleNotification)
            return false;

        if(newStyleNotification)
        {
            // New style is equal only when device, object, both notification numbers, property id
            // and index all match.
            if(DeviceId.equals(that.getDeviceID()) && ObjectId.equals(that.getObjectID()))
            if(getCurrentNotification() == that.getCurrentNotification() &&
               getPrevNotification() == that.getPrevNotification() &&
               this.propertyId == that.getPropertyId() &&
               this.index == that.getIndex())
                return true;
        }
        else
        {
            // Old style needs device and object to match, then the times must be null together or
            // equal together; equal current times with one previous time null gives false.
            if(DeviceId.equals(that.DeviceId) && ObjectId.equals(that.ObjectId))
            {
                if(getCurrentNotificationTime() == null && that.getCurrentNotificationTime() == null)
                {
                    if(getPrevNotificationTime() == null && that.getPrevNotificationTime() == null)
                        return true;
                }
                else if(getCurrentNotificationTime() != null && that.getCurrentNotificationTime() != null)
                {
                    // compareTo == 0 compares the millisecond instants, not object identity.
                    if(getCurrentNotificationTime().compareTo(that.getCurrentNotificationTime()) == 0)
                    {
                        if(getPrevNotificationTime() != null && that.getPrevNotificationTime() != null)
                        {
                            if(getPrevNotificationTime().compareTo(that.getPrevNotificationTime()) == 0)
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
