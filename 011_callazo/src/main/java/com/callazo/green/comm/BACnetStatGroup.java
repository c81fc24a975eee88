/*
 * Counts BACnet traffic events in named accumulators. Each event method adds one to its own
 * counter, except responses, which feeds a time into an averaging accumulator. getAccumulators
 * hands these counters to the base group's minute and hour roll-ups, and clearStatistics resets
 * all eight.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

public class BACnetStatGroup extends BaseStatGroup
{
    private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
    private StatAccumulator outgoingObservable = new StatAccumulator("Packets Sent");
    private StatAccumulator broadcastObservable = new StatAccumulator("Broadcasts Received");
    private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");
    private StatAccumulator retriesObservable = new StatAccumulator("Retries");
    private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");
    private StatAccumulator unconfirmedRequestsObservable = new StatAccumulator("UnConf Req");
    private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

    public BACnetStatGroup(String name)
    {
        super(name);
    }

    /**
     * With all false, the raw packet in and out counters are left out, so the caller gets only the
     * six protocol-level counters. The base group always passes true, so all eight are rolled up.
     */
    public List getAccumulators(boolean all)
    {
        List list = new ArrayList();

        if(all)
        {
            list.add(incomingObservable);
            list.add(outgoingObservable);
        }

        list.add(broadcastObservable);
        list.add(aveResponseObservable);
        list.add(retriesObservable);
        list.add(confirmedRequestsObservable);
        list.add(confirmedDroppedObservable);
        list.add(unconfirmedRequestsObservable);

        return list;
    }

    public void confInDrop()
    {
        confirmedDroppedObservable.updateValue(1L);
    }
    public void confOut()
    {
        confirmedRequestsObservable.updateValue(1L);
    }
    public void unconfOut()
    {
        unconfirmedRequestsObservable.updateValue(1L);
    }
    /**
     * The time is recorded together with a count of 1, so each call adds one response sample to
     * the average.
     */
    public void responses(int time)
    {
        aveResponseObservable.updateValue(time,1L);
    }
    public void updateRetries()
    {
        retriesObservable.updateValue(1L);
    }
    /**
     * The size argument is not used; only the packet count grows by one, the same as in addOut.
     */
    public void addIn(int size)
    {
        incomingObservable.updateValue(1L);
    }
    public void addOut(int size)
    {
        outgoingObservable.updateValue(1L);
    }
    public void updateBroadcast()
    {
        broadcastObservable.updateValue(1L);
    }
	public void clearStatistics()
	{
        incomingObservable.clear();
        outgoingObservable.clear();
        broadcastObservable.clear();
        aveResponseObservable.clear();
        retriesObservable.clear();
        confirmedRequestsObservable.clear();
        unconfirmedRequestsObservable.clear();
        confirmedDroppedObservable.clear();
    }
}
