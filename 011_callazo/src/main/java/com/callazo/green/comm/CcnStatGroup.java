/*
 * Counts communication events in six accumulators held by this group. Callers bump each counter
 * through one-line methods, getAccumulators hands the counters out in a fixed order, and
 * clearStatistics clears all six.
 */
package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stat group definitions for CCN communications.
 * 
 */


public class CcnStatGroup extends BaseStatGroup {

	private StatAccumulator incomingObservable = new StatAccumulator("Packets Received");
	private StatAccumulator broadcastObservable = new StatAccumulator("Broadcasts Received");
	private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");
	private StatAccumulator retriesObservable = new StatAccumulator("Retries");
	private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");
	private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

	public CcnStatGroup(String name) {
		super(name);
	}

	@Override
	public List getAccumulators(boolean all) {
		List list = new ArrayList();
		// The packets-received counter is listed only when all is true, so with false the list has
		// five entries, starting at broadcasts.
		if (all) {
			list.add(incomingObservable);
		}
		list.add(broadcastObservable);
		list.add(aveResponseObservable);
		list.add(retriesObservable);
		list.add(confirmedRequestsObservable);
		list.add(confirmedDroppedObservable);

		return list;
	}

	public void confInDrop() {
		confirmedDroppedObservable.updateValue(1L);
	}

	public void confOut() {
		confirmedRequestsObservable.updateValue(1L);
	}

	/**
	 * Passes the time together with a count of 1 for each response recorded.
	 */
	public void responses(int time) {
		aveResponseObservable.updateValue(time, 1L);
	}

	public void updateRetries() {
		retriesObservable.updateValue(1L);
	}

	/**
	 * size is not used: each call adds exactly 1 to the packets-received count, whatever the
	 * packet size.
	 */
	public void addIn(int size) {
		incomingObservable.updateValue(1L);
	}

	public void updateBroadcast() {
		broadcastObservable.updateValue(1L);
	}

	@Override
	public void clearStatistics() {

		incomingObservable.clear();
		broadcastObservable.clear();
		aveResponseObservable.clear();
		retriesObservable.clear();
		confirmedRequestsObservable.clear();
		confirmedDroppedObservable.clear();
	}
}
