/*
 * Gives each statistics group a name and two repeating timers that roll its accumulators into
 * per-minute and per-hour values. Each timer walks getAccumulators(true), calls the matching
 * update on every entry, then reschedules itself. It keeps firing that way until close unschedules
 * both.
 */
package com.callazo.green.comm;

import com.callazo.green.common.TimedEvent;

import java.util.Iterator;

public abstract class BaseStatGroup
  implements IStatGroup
{
  private String name;

  private TimedEvent OneMinuteEvent =  new TimedEvent()
  {
    public void run()
    {
      for ( Iterator iter = getAccumulators( true ).iterator(); iter.hasNext(); )
      {
        IStatAccumulatorUpdater stat = (IStatAccumulatorUpdater)iter.next();
        stat.updateMinuteValue();
      }
      reschedule( 60 );
    }
    public String getName()
    {
      return "MinAcc " + name;
    }
  };


   private TimedEvent OneHourEvent =  new TimedEvent()
  {
    public void run()
    {
      for ( Iterator iter = getAccumulators( true ).iterator(); iter.hasNext(); )
      {
        IStatAccumulatorUpdater stat = (IStatAccumulatorUpdater)iter.next();
        stat.updateHourValue();
      }
      reschedule( 3600 );
    }
    public String getName()
    {
      return "HourAcc " + name;
    }
  };

  public BaseStatGroup(String name)
  {
    this.name = name;
    // Both timers start as soon as the group is built, with delays of 60 and 3600. Every entry a
    // subclass returns must be an IStatAccumulatorUpdater, or the cast in run fails.
    OneMinuteEvent.schedule( 60 );
    OneHourEvent.schedule( 3600 );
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


}
