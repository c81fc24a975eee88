/*
 * Pairs a getter and setter for each time-sync setting: a UTC and a plain recipient list, the
 * interval, the align flag and the offset, alongside load. Interval and offset take a TimeUnit, so
 * each caller reads and writes them in the unit it names.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This interface defines the basic accessor and mutators for dealing with the Device's
 * time synchronization properties.
 */
public interface ITimeSyncAccessor
{
    public void load();

    public List<BACnetRecipient> getUTCTimeSynchronizationList();

    public void setUTCTimeSynchronizationList(List<BACnetRecipient> list);

    public List<BACnetRecipient> getTimeSynchronizationList();

    public void setTimeSynchronizationList(List<BACnetRecipient> newlist);

    public int getTimeSynchronizationInterval(TimeUnit tu);

    public void setTimeSynchronizationInterval(int newInterval, TimeUnit tu);

    public boolean getAlignInterval();

    public void setAlignInterval(boolean align);

    public int getIntervalOffset(TimeUnit tu);

    public void setIntervalOffset(int offset, TimeUnit tu);


}
