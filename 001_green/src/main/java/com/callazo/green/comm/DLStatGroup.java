package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * A Datalink Level Statistics Collector
 */
public class DLStatGroup extends BaseStatGroup {
    // Datalink
    private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
    private StatAccumulator outgoingObservable = new StatAccumulator("Packets Sent");
    private StatAccumulator bytesOutgoingObservable = new StatAccumulator("Bytes Sent");
    private StatAccumulator bytesIncomingObservable = new StatAccumulator("Bytes Received");
    private StatAccumulator rawbytesOutgoingObservable = new StatAccumulator("Raw Bytes Sent");
    private StatAccumulator rawbytesIncomingObservable = new StatAccumulator("Raw Bytes Received");
    /**
     * Stays null until the constructor builds it with the final max load.
     */
    private StatLoadAccumulator currentLoadObservable = null;


    private int maxLoad = 38400;

    /**
     * A max load of 0 falls back to 38400, so the load accumulator never gets a zero limit.
     */
    public DLStatGroup(String name, int maxLoad) {
        super(name);

        this.maxLoad = maxLoad;
        if (this.maxLoad == 0)
            this.maxLoad = 38400;

        currentLoadObservable = new StatLoadAccumulator("Percent Max Load", this.maxLoad);
    }

    public int getMaxLoad() {
        return maxLoad;
    }


    /**
     * A full report adds the decoded byte counts; both forms include raw bytes, packet counts and
     * load.
     */
    public List getAccumulators(boolean fullReport) {
        List list = new ArrayList();
        if (fullReport) {
            list.add(rawbytesIncomingObservable);
            list.add(rawbytesOutgoingObservable);
            list.add(bytesIncomingObservable);
            list.add(bytesOutgoingObservable);
        } else {
            list.add(rawbytesIncomingObservable);
            list.add(rawbytesOutgoingObservable);
        }
        list.add(incomingObservable);
        list.add(outgoingObservable);
        if (currentLoadObservable != null)
            list.add(currentLoadObservable);
        return list;
    }


    /**
     * Counts packets and bytes after framing; the load figure is fed only by the raw updates.
     */
    public void addIn(int length) {
        incomingObservable.updateValue(1);
        bytesIncomingObservable.updateValue(length);
    }

    public void addOut(int length) {
        outgoingObservable.updateValue(1);
        bytesOutgoingObservable.updateValue(length);
    }

    /**
     * Update the raw packet in data size.  This is raw data which comes in
     * over a channel, raw incoming data.
     *
     * @param length number of bytes to update
     */
    public void updateRawIn(int length) {
        rawbytesIncomingObservable.updateValue(length);
        // Incoming and outgoing raw bytes both count toward the same load percentage.
        if (currentLoadObservable != null)
            currentLoadObservable.updateValue(length);
    }

    /**
     * Update the raw packet out data size.  This is the raw data which goes
     * out over a channel.  Raw data out.
     *
     * @param length number of bytes to update
     */
    public void updateRawOut(int length) {
        rawbytesOutgoingObservable.updateValue(length);
        if (currentLoadObservable != null)
            currentLoadObservable.updateValue(length);
    }


    /**
     * Calls clear on the load accumulator with no null check; the constructor always sets it.
     */
    public void clearStatistics() {
        incomingObservable.clear();
        outgoingObservable.clear();
        bytesIncomingObservable.clear();
        bytesOutgoingObservable.clear();
        rawbytesIncomingObservable.clear();
        rawbytesOutgoingObservable.clear();
        currentLoadObservable.clear();
    }
}
