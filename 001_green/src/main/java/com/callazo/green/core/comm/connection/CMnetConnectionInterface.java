/*
 * Describes what the CMnet polling and event code needs from a connection: which gateways to poll,
 * how often, whether events and trends are on, the site, and (un)registration.
 */
package com.callazo.green.core.comm.connection;

import java.util.List;

public interface CMnetConnectionInterface
{
	public List findPollableGateways();

	public boolean isPollingContinuous();

	public int getPollingInterval();

	public boolean areEventsEnabled();

	public boolean areTrendsEnabled();

	public int getSite();

	public void registerForEventsAndTrends();

	public void unregisterForEventsAndTrends();
}
