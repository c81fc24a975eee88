/*
 * Counts incoming events and trends in two accumulators, each bumped by one per call, and returns
 * both as the group's accumulators whatever showDevices says.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

public class ServerStatGroup extends BaseStatGroup {

    private StatAccumulator eventsInObservable = new StatAccumulator( "Events In" );
    private StatAccumulator trendsInObservable = new StatAccumulator( "Trends In" );

    public ServerStatGroup(String name) {
        super(name);
    }

    public List getAccumulators( boolean showDevices ) {
        List list = new ArrayList();
        list.add( eventsInObservable );
        list.add( trendsInObservable );
        return list;
    }


    public void addEvent() {
        eventsInObservable.updateValue( 1 );
    }

    public void addTrends() {
        trendsInObservable.updateValue( 1 );
    }


    /**
     * Zeroes both counters and publishes the zeros.
     */
    public void clearStatistics() {
        eventsInObservable.clear();
        trendsInObservable.clear();
    }

}
