/*
 * Collects CCN traffic counts in six accumulators that callers bump one event at a time.
 * getAccumulators hands them out for reporting, and clearStatistics resets every one of them.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

public class CcnStatGroup extends BaseStatGroup {

    private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
    private StatAccumulator broadcastObservable = new StatAccumulator("Broadcasts Received");
    private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");
    private StatAccumulator retriesObservable = new StatAccumulator("Retries");
    private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");
    private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

    public CcnStatGroup(String name){
        super(name);
    }

    /**
     * A full report puts the received-packet count first, giving six accumulators. Otherwise that
     * count is left out and the other five follow in the same order.
     */
    public List getAccumulators(boolean fullReport) {
        List list = new ArrayList();
        if (fullReport) {
            list.add(incomingObservable);
        }
        list.add(broadcastObservable);
        list.add(aveResponseObservable);
        list.add(retriesObservable);
        list.add(confirmedRequestsObservable);
        list.add(confirmedDroppedObservable);
        return list;
    }

    public void confInDrop(){
        confirmedDroppedObservable.updateValue(1);
    }

    public void confOut(){
        confirmedRequestsObservable.updateValue(1);
    }

    /**
     * Records one sample of the given time, passed with a count of 1.
     */
    public void responses(int time){
        aveResponseObservable.updateValue(time, 1);
    }

    public void updateRetries(){
        retriesObservable.updateValue(1);
    }

    /**
     * Adds one per received packet, and the count is the same whatever size is given.
     */
    public void addIn(int size){
        incomingObservable.updateValue(1);
    }

    public void updateBroadcast(){
        broadcastObservable.updateValue(1);
    }

    /**
     * Clears all six, including the received-packet count that a short report leaves out, so both
     * kinds of report restart from zero.
     */
    public void clearStatistics() {
        incomingObservable.clear();
        broadcastObservable.clear();
        aveResponseObservable.clear();
        retriesObservable.clear();
        confirmedRequestsObservable.clear();
        confirmedDroppedObservable.clear();
    }
}
