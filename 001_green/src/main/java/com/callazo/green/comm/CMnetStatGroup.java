/*
 * Collects CMnet traffic counts in six accumulators, one per event kind. Each update method adds
 * one event to its accumulator, or one timed sample in the case of responses. getAccumulators
 * hands the accumulators out in a fixed order for reporting, and clearStatistics resets all six.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * CMnet communications statistics.
 */
public class CMnetStatGroup extends BaseStatGroup {
    private StatAccumulator broadcastObservable = new StatAccumulator("Unsoliciated Received");
    private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");
    private StatAccumulator retriesObservable = new StatAccumulator("Retries");
    private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");
    private StatAccumulator unconfirmedRequestsObservable = new StatAccumulator("UnConf Req");
    private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

    public CMnetStatGroup(String name) {
        super(name);
    }

    /**
     * The flag is ignored, so every report gets the same six accumulators. The list puts dropped
     * confirmed requests before unconfirmed requests, which differs from the field order.
     */
    public List getAccumulators(boolean notused) {
        List list = new ArrayList();
        list.add(broadcastObservable);
        list.add(aveResponseObservable);
        list.add(retriesObservable);
        list.add(confirmedRequestsObservable);
        list.add(confirmedDroppedObservable);
        list.add(unconfirmedRequestsObservable);
        return list;
    }

    public void confInDrop(){
        confirmedDroppedObservable.updateValue(1);
    }

    public void confOut(){
        confirmedRequestsObservable.updateValue(1);
    }

    public void unconfOut(){
        unconfirmedRequestsObservable.updateValue(1);
    }

    /**
     * Passes the time with a count of 1, so each call records one response sample.
     */
    public void responses(int time){
        aveResponseObservable.updateValue(time, 1);
    }

    public void updateRetries(){
        retriesObservable.updateValue(1);
    }

    public void updateBroadcast(){
        broadcastObservable.updateValue(1);
    }

    public void clearStatistics() {
        broadcastObservable.clear();
        aveResponseObservable.clear();
        retriesObservable.clear();
        confirmedRequestsObservable.clear();
        unconfirmedRequestsObservable.clear();
        confirmedDroppedObservable.clear();
    }
}
