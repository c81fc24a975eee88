package com.callazo.green.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stat group definitions for Broadcasts, Average Response and Retries.
 * 
 */


public class CMnetStatGroup extends BaseStatGroup {

	/**
	 * The total number of broadcast messages received by the device
	 */
	private StatAccumulator broadcastObservable = new StatAccumulator("Unsoliciated Received");

	/**
	 * The average response times.
	 */
	private StatAveAccumulator aveResponseObservable = new StatAveAccumulator("Ave Response");

	/**
	 * The total number of retries transmitted.
	 */
	private StatAccumulator retriesObservable = new StatAccumulator("Retries");

	/**
	 * The total number of confirmed request messages transmitted.
	 */
	private StatAccumulator confirmedRequestsObservable = new StatAccumulator("Conf Req");

	/**
	 * The total number of unconfirmed request messages transmitted.
	 */
	private StatAccumulator unconfirmedRequestsObservable = new StatAccumulator("UnConf Req");

	/**
	 * The total number of confirmed messages that will be discarded (erroneous response code or invalid)
	 */
	private StatAccumulator confirmedDroppedObservable = new StatAccumulator("Conf Dropped");

	/**
	 * Constructs a Stat Group using the given name.
	 * 
	 * @param name
	 *            the name of the group.
	 */
	public CMnetStatGroup(String name) {
		super(name);
	}

	/**
	 * Returns the accumulators of this group.
	 * 
	 * @see com.callazo.green.comm.BaseStatGroup#getAccumulators(boolean)
	 */
	@Override
	public List getAccumulators(boolean notused) {
		// Argument is ignored, so every accumulator is always returned in this fixed order.
		List list = new ArrayList();
		list.add(broadcastObservable);
		list.add(aveResponseObservable);
		list.add(retriesObservable);

		list.add(confirmedRequestsObservable);
		list.add(confirmedDroppedObservable);
		list.add(unconfirmedRequestsObservable);

		return list;
	}

	/**
	 * Updates the accumulator that measures dropped confirmed messages.
	 */
	public void confInDrop() {
		confirmedDroppedObservable.updateValue(1L);
	}

	/**
	 * Updates the accumulator that measures confirmed messages.
	 */
	public void confOut() {
		confirmedRequestsObservable.updateValue(1L);
	}

	/**
	 * Updates the accumulator that measures unconfirmed messages.
	 */
	public void unconfOut() {
		unconfirmedRequestsObservable.updateValue(1L);
	}

	/**
	 * Records a response time in the average response accumulator.
	 * 
	 * @param time
	 *            the number of milliseconds took to respond.
	 */
	public void responses(int time) {
		// Adds one sample of time to the running average.
		aveResponseObservable.updateValue(time, 1L);
	}

	/**
	 * Updates the accumulated number of retries attempted by the device.
	 */
	public void updateRetries() {
		retriesObservable.updateValue(1L);
	}

	/**
	 * Updates the accumulated number of broadcast messages received by the device.
	 */
	public void updateBroadcast() {
		broadcastObservable.updateValue(1L);
	}

	/**
	 * clear the stat data
	 */
	@Override
	public void clearStatistics() {

		// Resets every accumulator; a new one must be added here and in getAccumulators.
		broadcastObservable.clear();
		aveResponseObservable.clear();
		retriesObservable.clear();
		confirmedRequestsObservable.clear();
		unconfirmedRequestsObservable.clear();
		confirmedDroppedObservable.clear();
	}

}
