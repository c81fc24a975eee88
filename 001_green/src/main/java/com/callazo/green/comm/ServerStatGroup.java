/*
 * Keeps two counters for a server, events in and trends in. Each call raises its counter by one,
 * and both counters are handed out as a list of accumulators for reporting.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

public class ServerStatGroup extends BaseStatGroup
{
    private StatAccumulator eventsInObservable = new StatAccumulator("Events In");
    private StatAccumulator trendsInObservable = new StatAccumulator("Trends In");

    public ServerStatGroup(String name)
    {
        super(name);
    }

    /**
     * The flag argument is ignored. A new list is built on each call, with events first and trends
     * second.
     */
    public List getAccumulators(boolean notused)
    {
        List list = new ArrayList();
        list.add(eventsInObservable);
        list.add(trendsInObservable);
        return list;
    }

    public void addEvent()
    {
        eventsInObservable.updateValue(1);
    }

    public void addTrends()
    {
        trendsInObservable.updateValue(1);
    }

    public void clearStatistics()
    {
        eventsInObservable.clear();
        trendsInObservable.clear();
    }
}
