/*
 * Base for statistics groups that rolls up every accumulator of a subclass on a minute timer and
 * an hour timer. The constructor schedules two timed events. Each event calls
 * getAccumulators(true) and then re-arms itself, so close must be called to unschedule them.
 */
package com.callazo.green.comm;

import com.callazo.green.common.TimedEvent;

import java.util.Iterator;

public abstract class BaseStatGroup implements IStatGroup
{
    private String name;

    public BaseStatGroup(String name)
    {
        this.name = name;
        // Field initializers run before this body, so both timed events already exist when they
        // are scheduled here.
        OneMinuteEvent.schedule(60);
        OneHourEvent.schedule(3600);
    }

    public void close()
    {
        OneMinuteEvent.unschedule();
        OneHourEvent.unschedule();
    }

    public String getName()
    {
        return name;
    }

    private TimedEvent OneMinuteEvent = new TimedEvent() {
        public void run()
        {
            Iterator iter = getAccumulators(true).iterator();
            while (iter.hasNext())
            {
                // Every accumulator returned by the subclass must implement
                // IStatAccumulatorUpdater, or this cast fails.
                IStatAccumulatorUpdater stat = (IStatAccumulatorUpdater) iter.next();
                stat.updateMinuteValue();
            }
            reschedule(60);
        }

        public String getName()
        {
            return "MinAcc " + name;
        }
    };

    private TimedEvent OneHourEvent = new TimedEvent() {
        public void run()
        {
            Iterator iter = getAccumulators(true).iterator();
            while (iter.hasNext())
            {
                IStatAccumulatorUpdater stat = (IStatAccumulatorUpdater) iter.next();
                stat.updateHourValue();
            }
            reschedule(3600);
        }

        public String getName()
        {
            return "HourAcc " + name;
        }
    };
}
